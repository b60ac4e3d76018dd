/*
 * Receives a request's plain-text reply with the tag it was queued under.
 */
package co.com.privavo.entaxi.network.listener;

public interface OnMessageReceivedListener {

    void onMessageReceived(String message, String tag);
}

/*
 * Receives a failed request's Volley error with the caller's tag.
 */
package co.com.privavo.entaxi.network.listener;

import com.android.volley.VolleyError;

public interface OnErrorMessageListener {

    void onErrorMessage(VolleyError error, String tag);
}

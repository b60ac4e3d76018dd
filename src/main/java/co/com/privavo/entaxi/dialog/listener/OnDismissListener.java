/*
 * Callback for a closed dialog, with a tag identifying which dialog closed.
 */
package co.com.privavo.entaxi.dialog.listener;

import android.content.DialogInterface;

public interface OnDismissListener {

    void onDismiss(DialogInterface dialog, String tag);
}

/*
 * Receives a dialog's negative-button press and the identifier of that button.
 */
package co.com.privavo.entaxi.dialog.listener;

import android.content.DialogInterface;

public interface OnNegativeClickListener {

    void onNegativeClick(DialogInterface dialog, int which);
}

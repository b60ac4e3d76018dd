/*
 * Receives a positive-button press; the varargs overload also carries texts the dialog collected.
 */
package co.com.privavo.entaxi.dialog.listener;

import android.content.DialogInterface;

public interface OnPositiveClickListener {

    void onPositiveClick(DialogInterface dialog, int which);
    void onPositiveClick(DialogInterface dialog, int which, String... strings);
}

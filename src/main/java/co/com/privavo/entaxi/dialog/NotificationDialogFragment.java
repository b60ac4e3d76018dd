/*
 * Shows a one-button message whose title, body and button label all come from the arguments
 * Bundle. When it closes, it reports to an OnDismissListener along with the fragment's tag, so one
 * listener can tell several such dialogs apart. setContext supplies the context and the listener;
 * after the system recreates the fragment, the activity fills both roles.
 */
package co.com.privavo.entaxi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import co.com.privavo.entaxi.dialog.listener.OnDismissListener;

public class NotificationDialogFragment extends DialogFragment {

    private Context context;
    private String title;
    private String body;
    private String button;
    private OnDismissListener listener;

    public void setContext(Context context, OnDismissListener listener){
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = this.getArguments();

        if( arguments != null ){
            title =  arguments.getString("tittle");
            body =  arguments.getString("info");
            button =  arguments.getString("button");
        }

        // Restored by the system after its activity was recreated: the activity takes its callbacks
        if( context == null )
            setContext(getActivity(), (OnDismissListener) getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title)
                .setMessage(body);

        // The handler does nothing itself: pressing the button dismisses the dialog, and that
        // dismissal reaches onDismiss below, which notifies the listener.
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismiss(dialog, this.getTag());
    }
}

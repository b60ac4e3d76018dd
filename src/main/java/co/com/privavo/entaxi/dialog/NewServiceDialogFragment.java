/*
 * Builds the confirmation dialog for an incoming service: it reads the service text and the
 * neighbourhood from the arguments Bundle, composes an AlertDialog, and sends its Aceptar and
 * Cancelar presses to the stored listeners. Callers supply the context and the three listeners
 * through setContext before the dialog is created. When the system recreates the fragment, the
 * hosting activity takes all four roles and must implement the three interfaces, or the casts
 * throw ClassCastException.
 */
package co.com.privavo.entaxi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import co.com.privavo.entaxi.dialog.listener.OnDismissListener;
import co.com.privavo.entaxi.dialog.listener.OnNegativeClickListener;
import co.com.privavo.entaxi.dialog.listener.OnPositiveClickListener;

public class NewServiceDialogFragment extends DialogFragment {

    /**
     * Used only to build the dialog; a null value marks a fragment that was restored without a
     * call to setContext.
     */
    Context context;
    OnPositiveClickListener positiveClickListener;
    OnNegativeClickListener negativeClickListener;
    OnDismissListener dismissListener;

    public void setContext(Context context, OnPositiveClickListener positiveClickListener, OnNegativeClickListener negativeClickListener, OnDismissListener dismissListener){
        this.context = context;
        this.positiveClickListener = positiveClickListener;
        this.negativeClickListener = negativeClickListener;
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are optional; without them both texts stay empty and the dialog shows only its
        // title.
        Bundle params = this.getArguments();

        String info = "";
        String sector = "";

        if( params != null ){
            info = params.getString("info servicio");
            sector = params.getString("barrio");
        }

        // Restored by the system after its activity was recreated: the activity takes its callbacks
        if (context == null)
            setContext(getActivity(), (OnPositiveClickListener) getActivity(), (OnNegativeClickListener) getActivity(), (OnDismissListener) getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // getString returns null when "barrio" is absent, hence the null check. With sector
        // "Centro", the message is info, a line break, then "Barrio: Centro"; with an empty or
        // missing sector, only info is shown.
        if( sector != null && sector.length() > 0 ){
            builder.setTitle("Nuevo Servicio")
                    .setMessage(info + "\nBarrio: " + sector);
        } else {
            builder.setTitle("Nuevo Servicio")
                    .setMessage(info);
        }

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                positiveClickListener.onPositiveClick(dialog, which);
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                negativeClickListener.onNegativeClick(dialog, which);
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for a button press and for a cancel alike, after the base class has finished
        // dismissing; the empty string takes the place of a fragment tag.
        dismissListener.onDismiss(dialog, "");
    }
}

/*
 * Asks the user to complete a location and a neighbourhood. The dialog inflates a layout with two
 * text fields, pre-fills the location from the "ubicacion" argument, and on Aceptar passes both
 * texts to the positive listener; Cancelar goes to the negative one. Both listeners come only from
 * setListener, which must be called before either button is pressed.
 */
package co.com.privavo.entaxi.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.listener.OnNegativeClickListener;
import co.com.privavo.entaxi.dialog.listener.OnPositiveClickListener;

public class TextInputDialogFragment extends DialogFragment {

    OnPositiveClickListener positive;
    OnNegativeClickListener negative;

    public void setListener(OnPositiveClickListener positive, OnNegativeClickListener negative){
        this.positive = positive;
        this.negative = negative;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();

        String location = "";

        Bundle arguments = this.getArguments();

        if( arguments != null ){
            // getString returns null for a missing key, and setText with null leaves the field
            // empty.
            location = arguments.getString("ubicacion");
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated without a parent; setView below hands the view to the dialog, which lays it
        // out.
        View view = inflater.inflate(R.layout.dialog_input_text, null);

        final EditText vLocation = (EditText) view.findViewById(R.id.input_dialog_location);
        vLocation.setText(location);
        final EditText vSector = (EditText) view.findViewById(R.id.input_dialog_sector);


        builder.setView(view);

        builder.setTitle("Completar Información")
               .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                        // The varargs overload gets the location text first and the sector text
                        // second, both read at the moment of the click. Either may be an empty
                        // string if the user left the field blank.
                        positive.onPositiveClick(dialog, which, vLocation.getText().toString(), vSector.getText().toString());
                   }
               })
               .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                        negative.onNegativeClick(dialog, which);
                   }
               });
        return builder.create();
    }
}

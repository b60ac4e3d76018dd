/*
 * Lets the user choose a whole number from 1 to 30 and reports the choice once, when the dialog
 * closes, rather than on each change. onCreateDialog builds the dialog from the "tittle" and
 * "button" arguments and keeps the NumberPicker in a field. onDismiss then reads that field and
 * calls the OnValueChangeListener. setContext provides the context and the listeners; after the
 * system recreates the fragment, the activity takes their place.
 */
package co.com.privavo.entaxi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.listener.OnDismissListener;

public class TimePickerDialogFragment extends DialogFragment {

    private Context context;
    private String title;
    private String button;
    private OnDismissListener dismiss;
    private OnValueChangeListener listener;
    /**
     * Shared between onCreateDialog and onDismiss, so onDismiss relies on the dialog having been
     * created first.
     */
    private NumberPicker picker;

    public void setContext(Context context, OnDismissListener dismiss, OnValueChangeListener listener){
        this.context = context;
        this.dismiss = dismiss;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = this.getArguments();

        if( arguments != null ){
            title =  arguments.getString("tittle");
            button =  arguments.getString("button");
        }

        // Restored by the system after its activity was recreated: the activity takes its callbacks
        if( context == null )
            setContext(getActivity(), (OnDismissListener) getActivity(), (OnValueChangeListener) getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_time_picker, null);

        picker = (NumberPicker) view.findViewById(R.id.numberpicker);
        picker.setMinValue(1);
        picker.setMaxValue(30);
        builder.setView(view);

        builder.setTitle(title)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


        return builder.create();
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every dismissal, including a cancel by the back key, so the current value is
        // reported either way. The old-value argument is always 1, the picker's minimum. For
        // example, leaving the picker at 12 calls onValueChange(picker, 1, 12).
        listener.onValueChange(picker, 1, picker.getValue());
    }
}

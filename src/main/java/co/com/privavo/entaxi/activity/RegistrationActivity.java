/*
 * Collects a new passenger's name, last name, phone, email and password, checks them on the
 * device, and sends them to the registration endpoint through the shared Volley queue. A click
 * goes ahead only when the terms box is ticked and attemptRegister accepts every field.
 * attemptRegister also copies the field text into the String fields that the request map and later
 * saveData read. The activity is both the success and the error listener. A reply other than "-1"
 * is treated as the new user id, stored with the entered details, and the passenger main screen
 * replaces this one, while "-1" or a network error hides the spinner and shows a toast so the form
 * can be retried.
 */
package co.com.privavo.entaxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends Activity implements OnMessageReceivedListener, OnErrorMessageListener{
    /**
     * Tag handed to the queue with the register request; this activity sends only that one
     * request, so the callbacks here never inspect the tag.
     */
    private final String REGISTERTAG = "registertag";
    private View progress;
    private Button register;
    private EditText vName, vLastname, vCel, vEmail, vPassword, vPasswordDos;
    /**
     * Snapshot of the input text taken by attemptRegister; saveData reads these after the server
     * replies, so they must be filled before the request is queued.
     */
    private String name, lastname, cel, email, password, passwordDos;
    /**
     * Mirrors the terms check box through its change listener and starts false, so a fresh screen
     * refuses to register until the box is ticked.
     */
    private boolean termCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        progress = findViewById(R.id.progressbar_register);
        vName = (EditText) findViewById(R.id.input_name);
        vLastname = (EditText) findViewById(R.id.input_lastname);
        vCel = (EditText) findViewById(R.id.input_cel);
        vEmail = (EditText) findViewById(R.id.input_email);
        vPassword = (EditText) findViewById(R.id.input_password);
        vPasswordDos = (EditText) findViewById(R.id.input_password_dos);

        //Register OnClick Listener ////////////////////////////////////////////////////////////////
        register = (Button) findViewById(R.id.button_register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms come first: an unticked box shows the toast and skips validation entirely,
                // so field errors only appear once the terms are accepted.
                if (!termCheck) Toast.makeText(
                        RegistrationActivity.this,
                        getString(R.string.accept_temrs),
                        Toast.LENGTH_LONG).show();
                else {
                    // attemptRegister has already switched to the spinner when it returns true, so
                    // the form is hidden before the request is queued.
                    if (attemptRegister()) {
                        // Keys are the server's parameter names; passwordDos is only checked on
                        // the device and is not sent.
                        Map<String, String> data = new HashMap<>();
                        data.put("nombre", name);
                        data.put("apellido", lastname);
                        data.put("celular", cel);
                        data.put("correo", email);
                        data.put("contrasena", password);
                        VolleySingleton.getInstance(RegistrationActivity.this).addToRequestQueue(
                                RegistrationActivity.this,
                                RegistrationActivity.this,
                                ServerData.REGISTER,
                                data,
                                REGISTERTAG);
                    }
                }
            }
        });

        //Terms Link Text View OnClick Listener //////////////////////////////////////////////////////
        TextView vTerms = (TextView) findViewById(R.id.link_terms);
        vTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });
        //Terms Link Check Box OnClick Listener //////////////////////////////////////////////////////
        CheckBox terms = (CheckBox) findViewById(R.id.checkBox_terms);
        terms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termCheck = isChecked;
            }
        });
    }

    /**
     * Clears old errors, reads all six fields and runs every check instead of stopping at the
     * first failure, so each bad field gets its own message. Each failing check overwrites
     * focusView, so focus lands on the last failing field in form order; for example, an empty
     * name plus a four-letter password focuses the password field. On success it shows the
     * progress view and returns true.
     */
    private boolean attemptRegister(){
        boolean itsOk = true;
        // Errors from a previous attempt are wiped first so that a field which is now correct does
        // not keep its old message.
        vName.setError(null);
        vLastname.setError(null);
        vCel.setError(null);
        vEmail.setError(null);
        vPassword.setError(null);
        vPasswordDos.setError(null);

        name = vName.getText().toString();
        lastname = vLastname.getText().toString();
        cel = vCel.getText().toString();
        email = vEmail.getText().toString();
        password = vPassword.getText().toString();
        passwordDos = vPasswordDos.getText().toString();
        View focusView = null;

        //Name
        if (TextUtils.isEmpty(name)){
            vName.setError(getString(R.string.error_required));
            focusView = vName;
            itsOk = false;
        }
        //Lastname
        if (TextUtils.isEmpty(lastname)){
            vLastname.setError(getString(R.string.error_required));
            focusView = vLastname;
            itsOk = false;
        }
        //Cel Number
        if (TextUtils.isEmpty(cel)){
            vCel.setError(getString(R.string.error_required));
            focusView = vCel;
            itsOk = false;
        }
        //Email
        if (TextUtils.isEmpty(email)){
            vEmail.setError(getString(R.string.error_required));
            focusView = vEmail;
            itsOk = false;
        } else if (!isEmailValid(email)){
            vEmail.setError(getString(R.string.error_email_invalid));
            focusView = vEmail;
            itsOk = false;
        }
        //Password
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)){
            vPassword.setError(getString(R.string.error_password_invalid));
            focusView = vPassword;
            itsOk = false;
        }
        //Password Dos
        if (TextUtils.isEmpty(passwordDos) || !password.equals(passwordDos)){
            vPasswordDos.setError(getString(R.string.error_password_nosimilar));
            focusView = vPasswordDos;
            itsOk = false;
        }
        // focusView is non-null here whenever itsOk is false, because every failing branch assigns
        // both.
        if (!itsOk) focusView.requestFocus();
        else showProgress(true);
        return itsOk;
    }

    /**
     * Stores the server-issued id together with the details read by attemptRegister; the password
     * is not part of the saved data.
     */
    private void saveData(String idUsuario){
        Map<String, String> data = new HashMap<>();
        data.put("id", idUsuario);
        data.put("nombre", name);
        data.put("apellido", lastname);
        data.put("celular", cel);
        data.put("correo", email);
        AppData.saveData(this, data);
    }

    @Override
    public void onMessageReceived(String message, String tag) {
        // The reply body is the new user id, with "-1" reserved for a refused registration; any
        // other text is saved as the id.
        if (!message.equals("-1")) {
            saveData(message);
            startActivity(new Intent(this, PassengerMainActivity.class));
            // finish removes the registration screen, so Back from the main screen does not return
            // to the form.
            finish();
        }
        else {
            Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
            showProgress(false);
        }
    }

    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        showProgress(false);
        // NoConnectionError gets its own message; every other Volley failure shows the generic
        // server error.
        if (error instanceof NoConnectionError)
            Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
        else Toast.makeText(this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
    }

    /**
     * Swaps the form wrapper and the spinner so that exactly one of them is visible; true hides
     * the form and shows the spinner.
     */
    private void showProgress(final boolean show) {
        View wrapper = findViewById(R.id.wrapper_register);
        wrapper.setVisibility(show ? View.GONE : View.VISIBLE);
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Only requires an "@" somewhere in the text, so "a@" passes and "user.example.com" fails.
     */
    private boolean isEmailValid(String email){
        return email.contains("@");
    }

    private boolean isPasswordValid(String password){
        // Needs at least five characters: "abcd" is rejected and "abcde" is accepted.
        return password.length() > 4;
    }
}

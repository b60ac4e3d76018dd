/*
 * Checks that both login fields are filled, then posts them through the shared Volley queue and
 * handles the answer in this activity's two listener callbacks. A reply that parses as a JSON
 * object is copied key by key into AppData, and its driver flag picks the next screen. Any other
 * reply counts as a failed login. showProgress swaps the form and the spinner, so each path that
 * ends without leaving the screen has to show the form again.
 */
package co.com.privavo.entaxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: posts the e-mail and password, stores the user that the server returns and opens
 * the driver's or the passenger's main screen.
 */
public class LoginActivity extends Activity implements OnMessageReceivedListener, OnErrorMessageListener {
    /**
     * Sent with the request and handed back to both callbacks; this screen sends one kind of
     * request, so neither callback checks it.
     */
    private final String LOGINTAG = "logintag";
    private View progress;
    private EditText vEmail, vPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progress = findViewById(R.id.progress_login);
        vEmail = (EditText) findViewById(R.id.input_email);
        vPassword = (EditText) findViewById(R.id.input_password);

        Button login = (Button) findViewById(R.id.button_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = vEmail.getText().toString();
                String password = vPassword.getText().toString();
                // Both errors are set on every click, so a field fixed since the last attempt
                // loses its old error, because null clears it.
                vEmail.setError(TextUtils.isEmpty(email) ? getString(R.string.error_required) : null);
                vPassword.setError(TextUtils.isEmpty(password) ? getString(R.string.error_required) : null);
                // The request goes out only when both fields are filled; with an empty field the
                // form stays as it is and no spinner appears.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    // The spinner replaces the form until one of the two callbacks runs.
                    showProgress(true);
                    Map<String, String> data = new HashMap<>();
                    data.put(AppData.EMAIL, email);
                    data.put(AppData.PASSWORD, password);
                    VolleySingleton.getInstance(LoginActivity.this).addToRequestQueue(
                            LoginActivity.this, LoginActivity.this, ServerData.LOGIN, data, LOGINTAG);
                }
            }
        });

        findViewById(R.id.link_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
            }
        });
        findViewById(R.id.link_recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RecoverPasswordActivity.class));
            }
        });
    }

    @Override
    public void onMessageReceived(String message, String tag) {
        // The server answers "-1" on a wrong e-mail or password, else the user as JSON.
        try {
            JSONObject json = new JSONObject(message);
            Map<String, String> data = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns each value into text, so a JSON boolean true is stored as
                // "true", which the driver check below compares against.
                data.put(key, json.getString(key));
            }
            AppData.saveData(this, data);
            // Anything but exactly "true" opens the passenger screen, for example a missing key,
            // "false" or "1".
            boolean isDriver = "true".equals(data.get(AppData.DRIVER));
            startActivity(new Intent(this, isDriver ? DriverMainActivity.class : PassengerMainActivity.class));
            // Finishing removes the login screen, so Back from the main screen does not return
            // here.
            finish();
        } catch (JSONException e) {
            // The "-1" reply lands here: new JSONObject("-1") throws because that text is not an
            // object. The form is then shown again for another try.
            Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
            showProgress(false);
        }
    }

    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        showProgress(false);
        // NoConnectionError means the server could not be reached; every other Volley failure,
        // such as a timeout or an error status, gets the generic server message.
        if (error instanceof NoConnectionError)
            Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
        else Toast.makeText(this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
    }

    private void showProgress(final boolean show) {
        // The wrapper is looked up on each call, and it and the spinner are always set to opposite
        // states.
        View wrapper = findViewById(R.id.wrapper_login);
        wrapper.setVisibility(show ? View.GONE : View.VISIBLE);
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}

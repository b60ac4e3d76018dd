/*
 * Asks the server to start password recovery for an email address typed by the user. A click sends
 * the address tagged RECOVERTAG and hides the form behind a progress view. The reply arrives in
 * onMessageReceived: a reply of "1" shows a confirmation and leaves the screen, while any other
 * reply marks the input with an error.
 */
package co.com.privavo.entaxi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class RecoverPasswordActivity extends Activity 
	implements View.OnClickListener, OnMessageReceivedListener, OnErrorMessageListener{

	
	private View progress;
	private View wrapper;
	private EditText recoverInput;
	/*
	 * Etiquetas para el request volley
	 */
	private final String RECOVERTAG = "recovertag";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_password);
		/*
		 * obtener views
		 */
		progress = findViewById(R.id.progress_recover);
		wrapper = findViewById(R.id.wrapper_recover);
		recoverInput = (EditText) findViewById(R.id.input_mail_recover);
		Button recover = (Button) findViewById(R.id.button_recover);
		recover.setOnClickListener(this);
	}

	@Override
	public void onMessageReceived(String message, String tag) {
		// Replies carrying any other tag are ignored and leave the progress view showing.
		if(tag.equals(RECOVERTAG)){
			showProgress(false);
			if(message.equals("1")){
				Toast.makeText(this, getString(R.string.text_recover_password), Toast.LENGTH_LONG).show();
				onBackPressed();
			}else{
				recoverInput.setError(getString(R.string.error_recover_password));
			}
		}
	}
	
	/*
	 * Ocurrio un error durante la peticion
	 */
	@Override
	public void onErrorMessage(VolleyError error, String tag) {
	    // Network and server errors only bring the form back; no message is shown.
	    showProgress(false);
	}
	
	private void showProgress(final boolean show) {
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
		wrapper.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		Map<String, String> params = new HashMap<String, String>();
		// The typed text is sent as it stands, even when empty, and only the server's reply
		// decides whether it is accepted.
		params.put("correo", recoverInput.getText().toString());
		/*
		 * Agregar a la cola de volley
		 */
		VolleySingleton.getInstance(this)
			.addToRequestQueue(this, this, ServerData.RECOVER_PASSWORD, params, RECOVERTAG);
		showProgress(true);
	}

}

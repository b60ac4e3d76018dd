/*
 * Shows the signed-in passenger's name, email and phone, and lets the email and phone be edited
 * and saved. Values cached by AppData fill the screen first, then a server request tagged
 * GETDATATAG refreshes them, and the save button sends the edited fields tagged SETDATATAG. Both
 * replies come back through onMessageReceived, which tells them apart by tag. Each request hides
 * the form behind a progress view until a reply or an error arrives. The fullName, email and cel
 * fields are the shared state that updateUI copies onto the views.
 */
package co.com.privavo.entaxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity implements OnMessageReceivedListener, OnErrorMessageListener{

	/*
	 * Etiquetas para los request a volley
	 */
	private static String GETDATATAG = "getdatatag";
	private static String SETDATATAG = "setdatatag";
	/*
	 * id del pasajero
	 */
	private String idPassenger;
	/*
	 * datos del pasajero
	 */
	private String fullName;
	private String email;
	private String cel;
	/*
	 * campos de la vista
	 */
	private TextView vName;
	private EditText vMail;
	private EditText vCel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		/*
		 * configurar actionBar
		 */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		/*
		 * obtener datos de la aplicacion
		 */
		Map data = AppData.getData(this);
		// Each key is read with toString, so the stored map must hold all five keys before this
		// screen opens.
		idPassenger = data.get("id").toString();
		String name = data.get("nombre").toString(); 
		String lastname = data.get("apellido").toString(); 
		fullName = name + " " + lastname;
		email = data.get("correo").toString();
		cel = data.get("celular").toString();
		/*
		 * inicializar campos
		 */
		vName = (TextView) findViewById(R.id.text_name_profile);
		vMail = (EditText) findViewById(R.id.input_mail_profile);
		vCel = (EditText) findViewById(R.id.input_cel_profile);
		/*
		 * actualizar campos
		 */
		updateUI();
		// The refresh is requested after the views already hold the cached values, so if the
		// request fails the form still reappears filled in.
		getData();
		/*
		 * configurar boton para guardar los datos del pasajero
		 */
		Button button = (Button) findViewById(R.id.button_save_profile);
		button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	setData();
		    }
		});
		
	}
	/**
	 * obtener datos del pasajero
	 */
	private void getData(){
		showProgress(true);
		Map<String, String> data = new HashMap<String, String>();
		data.put("idpasajero", idPassenger);
		
		VolleySingleton.getInstance(this)
			.addToRequestQueue(this, this, ServerData.GET_PASSENGER_DATA, data, GETDATATAG);
	}
	/**
	 * Guardar datos nuevos del pasajero
	 */
	private void setData(){
		showProgress(true);
		// The fields take the typed values before the server answers, so a failed save leaves them
		// holding the unsaved text while AppData keeps the old values.
		email = vMail.getText().toString();
		cel = vCel.getText().toString();
		
		Map<String, String> data = new HashMap<String, String>();
		data.put("idpasajero", idPassenger);
		data.put("correo", email);
		data.put("celular", cel);
		VolleySingleton.getInstance(this)
			.addToRequestQueue(this, this, ServerData.SET_PASSENGER_DATA, data, SETDATATAG);
	}
	private void updateUI(){
		vName.setText(fullName);
		vMail.setText(email);
		vCel.setText(cel);
	}
	
	@Override
	public void onMessageReceived(String message, String tag) {
		if(tag.equals(GETDATATAG)){
			showProgress(false);
			// A reply of "0" means no data and the form keeps what it shows; a reply that is not
			// valid JSON is likewise ignored.
			if(!message.equals("0")){
				try {
					JSONObject json = new JSONObject(message);
					String name = json.getString("nombre");
					String lastName = json.getString("apellido");
					fullName = name + " " +lastName;
					email = json.getString("correo");
					cel = json.getString("celular");
					updateUI();
				} catch (JSONException e) {
				}
			}
		}else if(tag.equals(SETDATATAG)){
			showProgress(false);
			// Only a reply of "1" counts as saved, and only then are the new email and phone
			// written to AppData, which fills this screen the next time it opens.
			if(message.equals("1")){
				AppData.setData(this, "correo", email);
				AppData.setData(this, "celular", cel);
				Toast.makeText(this, "Datos actualizado correctamente", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, "Los datos no se pudieron actualizar", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	@Override
	public void onErrorMessage(VolleyError error, String tag) {
		// Errors from either request end the progress state; the tag is not checked.
		showProgress(false);
		if (error instanceof NoConnectionError)
			Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public Intent getSupportParentActivityIntent() {
		// Pressing up runs the same back navigation as the back key before the parent intent is
		// returned.
		onBackPressed();
		return super.getSupportParentActivityIntent();
	}
	
	/**
	 * The progress view and the form wrapper are shown in turn, one visible and the other gone.
	 */
	private void showProgress(final boolean show) {
		View progress = findViewById(R.id.progress_profile);
		progress.setVisibility(show ? View.VISIBLE : View.GONE);

		View wrapper = findViewById(R.id.wrapper_profile);
		wrapper.setVisibility(show ? View.GONE : View.VISIBLE);
	}

}

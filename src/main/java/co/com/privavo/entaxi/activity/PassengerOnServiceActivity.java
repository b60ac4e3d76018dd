package co.com.privavo.entaxi.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.NotificationDialogFragment;
import co.com.privavo.entaxi.dialog.listener.OnDismissListener;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import com.facebook.Session;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerOnServiceActivity extends ActionBarActivity 
	implements OnMapReadyCallback, OnDismissListener, OnMessageReceivedListener, OnErrorMessageListener{
	
	private final int NOTIFICATION_ID = 1;
	private final String DRIVERDATATAG = "driverdatatag";
	private final String CANCELSERVICETAG = "cancelservicetag";
	private final String FINDSERVICETAG = "findservicetag";
	/*
	 * etiquetas para responder al callback del dialogo
	 */
	private final String ONCANCELDIALOG = "canceldialog";
	private final String ONFINISHDIALOG = "finishdialog";
	
	private final int DELAY = 6000; //intervalo de peticiones de posicion del taxista
	private final int DELAY_DOS = 10000; //intervalo de peticiones del tiempo de llegada
	private boolean isInBackground = false; //para notificaciones a cuando la activity esta en background
	
	/*
	 * hadnler para realizar peticiones constantes a la posicion de taxista
	 */
	private Handler handler;
	private Runnable runnable;
	private Handler handlerTemp; //handle para el tiempo de llegada colocado por el taxista
	private Runnable runnableTemp;
	/*
	 * manejo del mapa
	 */
	private GoogleMap map;
	private double latitude;
	private double longitude;
	/*
	 * datos del taxista
	 */
	private String name;
	private String lastname;
	private String placas;
	private String cel;
	/*
	 * datos de la activity
	 */
	private TextView vDriverName;
	private TextView vTimer; //para mostrar el tiempo de llegada colocado por el taxista
	private TextView vPlacas;
	private TextView vCel;
	private RatingBar rating; //para mostrar el puntaje del taxista
	/*
	 * datos enviados a la activity
	 */
	private String idService;
	private String idDriver;
	private String timer; //tiempo de llegada colocado por el taxista

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passenger_on_service);
		isInBackground = false;
		/*
		 * obtener el id del taxista y id de su movimiento
		 */
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	idService = extras.getString("idservicio");
        	idDriver = extras.getString("idtaxista");
        }
        /*
		 * obtiene la informacion personal del taxista
		 */
		getDriverData();
		/*
		 * configurar el mapa
		 */
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		/*
		 * campos de informacion del taxista
		 */
		vDriverName = (TextView) findViewById(R.id.text_driver_name);
		vPlacas = (TextView) findViewById(R.id.text_placas);
		vCel = (TextView) findViewById(R.id.text_cel);
		vTimer = (TextView) findViewById(R.id.text_time);
		rating = (RatingBar) findViewById(R.id.ratingBar);
		/*
		 * configurao el boton para cancelar el servicio
		 */
		Button cancelService = (Button) findViewById(R.id.button_cancel_service_final);
		cancelService.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Map<String, String> data = new HashMap<String, String>();
		    	data.put("idservicio", idService);
		        VolleySingleton.getInstance(PassengerOnServiceActivity.this)
		        	.addToRequestQueue(PassengerOnServiceActivity.this, 
	        			PassengerOnServiceActivity.this, 
	        			ServerData.CANCEL_SERVICE_PASSENGER, 
	        			data, CANCELSERVICETAG);
		    }
		});
		/*
		 * configurar para pedir la posicion del taxista de manera continua
		 */
		handler = new Handler();
	    runnable = new Runnable() {
	        @Override
	        public void run() {
	        	/*
	        	 * obtiene la informacion de posicion del taxista
	        	 */
	        	getDriverData();
	        	handler.postDelayed(this, DELAY);
	        }
	    };
	    handler.postDelayed(runnable, DELAY);
	    /*
	     * configurar para preguntar por el tiepo de llegada las veces que sea necesario hasta que se reciban
	     */
	    handlerTemp = new Handler();
	    runnableTemp = new Runnable() {
	        @Override
	        public void run() {
	        	/*
	        	 * pregunta por el tiempo de llegada del taxista
	        	 */
	        	getServicesData();
	        	handlerTemp.postDelayed(runnableTemp, DELAY_DOS);
	        }
	    };
	    handlerTemp.postDelayed(runnableTemp, DELAY_DOS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isInBackground = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isInBackground = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopHandler();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopHandler();
	}
	
	private void getDriverData(){
		Map<String, String> data = new HashMap<String, String>();
		data.put("idtaxista", idDriver);
		data.put("idservicio", idService);
		VolleySingleton.getInstance(this)
			.addToRequestQueue(this, this, ServerData.GET_DRIVER_DATA, data, DRIVERDATATAG);
	}
	
	private void getServicesData(){
		Map<String, String> data = new HashMap<String, String>();
		data.put("idservicio", idService);
		
		VolleySingleton.getInstance(this)
			.addToRequestQueue(this, this, ServerData.FIND_SERVICE, data, FINDSERVICETAG);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		setCameraPosition();
	}

	@Override
	public void onMessageReceived(String message, String tag) {
		if(tag.equals(DRIVERDATATAG)){
			if(message.equals("1")){//servicio finalizado
				stopHandler();//ya no realiza peticiones
				/*
				 * crear notifcacion o dialogo segun el caso
				 */
				if(isInBackground){
					createNotification("Ya lleg\u00f3", 
							"El taxista ha llegado al destino",
							PassengerOnServiceActivity.class);
				}else{
					createDialog("Alerta", "El taxista ha llegado",
							"Aceptar", ONFINISHDIALOG);
				}
				/*
				 * reproducir sonido
				 */
				MediaPlayer player = MediaPlayer.create(this, R.raw.sound_service);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}else if(message.equals("0")){//servicio cancelado
				stopHandler();//ya no realiza peticiones
				/*
				 * crear notifcacion o dialogo segun el caso
				 */
				if(isInBackground){
					createNotification("Servicio Cancelado", 
							"El taxista ha cancelado el servicio",
							PassengerOnServiceActivity.class);
				}else{
					createDialog("Alerta", "El servicio fue cancelado",
							"Volver", ONCANCELDIALOG);
				}
			}else{//servicio en curso
				try {
					JSONObject json = new JSONObject(message);
					/*
					 * obtiene la posicion inicial del taxista
					 */
					latitude = Double.parseDouble(json.getString("latitud"));
					longitude = Double.parseDouble(json.getString("longitud"));
					/*
					 * obtiene la informacion del taxistas
					 */
					if(name == null || lastname == null){
						name = json.getString("nombre");
						lastname = json.getString("apellido");
						placas = json.getString("placa");
						cel = json.getString("celular");
						String ratingStr = json.getString("calificacion");
						vDriverName.setText(getString(R.string.taxi_driver)+": "+name+" "+lastname);
						vPlacas.setText(getString(R.string.text_placas)+" "+placas);
						vCel.setText(getString(R.string.text_cel)+" "+cel);
						rating.setRating(Float.parseFloat(ratingStr));
					}
					setCameraPosition();
				} catch (JSONException e) {
				}
			}
		}else if(tag.equals(FINDSERVICETAG)){
			if(!message.equals("0")){
				try {
					JSONObject json = new JSONObject(message);
					timer = json.getString("tiempo");
					if(timer!=null && timer.length()>0){
						vTimer.setText("Tiempo: "+timer+" min");
						vTimer.setVisibility(View.VISIBLE);
						handlerTemp.removeCallbacks(runnableTemp);
					}
				} catch (JSONException e) {
				}
				
			}
		}else if(tag.equals(CANCELSERVICETAG)){
			if(message.equals("1")){
				onBackPressed();
				finish();
			}
		}
	}
	/*
	 * Ocurrio un error durante la peticion
	 */
	@Override
	public void onErrorMessage(VolleyError error, String tag) {
		if (error instanceof NoConnectionError) {// no hay conexion a internet
	        Toast.makeText(this, getString(R.string.error_no_connection),
					Toast.LENGTH_LONG).show();
	    } else { //error del servidor
	    	Toast.makeText(this, getString(R.string.error_server),
					Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * mueve la camara a la ultima posicion del taxista
	 */
	private void setCameraPosition(){
		//el mapa aun no esta listo
		if(map == null){
			return;
		}
		LatLng location = new LatLng(latitude, longitude);
		//markers
		map.clear();
		map.addMarker(new MarkerOptions().position(location)
				.icon(BitmapDescriptorFactory.
						fromResource(R.drawable.driver_mark)));
		//camara
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
	}
	/**
	 * crear un dialogo
	 */
	private void createDialog(String title, String info, String button, String tag){
		Bundle arguments = new Bundle();
		arguments.putString("tittle", title);
		arguments.putString("info", info);
		arguments.putString("button", button);
		NotificationDialogFragment dialog = new NotificationDialogFragment();
		dialog.setContext(this, this);
		dialog.setArguments(arguments);
		dialog.show(getFragmentManager(), tag);
	}
	/**
	 * crear una notificacion
	 */
	private void createNotification(String title, String text,
			Class<?> activity) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
				.setContentTitle(title).setContentText(text);

		Intent intentResult = new Intent(this, activity).putExtras(getIntent());
		intentResult.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// para que funcione hacia atras
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(activity);
		stackBuilder.addNextIntent(intentResult);
		PendingIntent resultPending = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPending);

		NotificationManager notificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
	
	@Override
	public void onDismiss(DialogInterface dialog, String tag) {
		if(tag.equals(ONCANCELDIALOG)){
			onBackPressed();
		}else if(tag.equals(ONFINISHDIALOG)){
			Intent intent = new Intent(this, PassengerFinishActivity.class);
			intent.putExtra("idtaxista", idDriver);
			intent.putExtra("nombre", name);
			intent.putExtra("apellido", lastname);
			intent.putExtra("placa", placas);
			intent.putExtra("celular", cel);
			startActivity(intent);
			finish();
		}
	}
	
	private void stopHandler(){
		handler.removeCallbacks(runnable);
		handlerTemp.removeCallbacks(runnableTemp);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_passenger, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_profile:
			startActivity(new Intent(this, ProfileActivity.class));
			break;
		case R.id.action_logout:
			AppData.cleanData(this);
			/*
			 * Cerrar sesion de facebook
			 */
			Session session = Session.getActiveSession();
			if (session != null) { //sesion de facebook activa
				session.closeAndClearTokenInformation();	
			} 
			onBackPressed();
			break;
		case R.id.action_info:
			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
		
	}
	
}

/*
 * Lets a passenger choose a pickup point on a map and send a taxi request to the server. Once the
 * map is ready, a location client centers the camera on the last known position; each later camera
 * move reverse-geocodes the center on a background task, and the result fills the address field
 * and the city. The request button opens an input dialog only when the geocoded city normalizes to
 * "popayan". That dialog's positive click posts the shared coordinates and the typed references
 * through Volley, and the reply opens the standby screen or reports that no drivers are available.
 */
package co.com.privavo.entaxi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.NotificationDialogFragment;
import co.com.privavo.entaxi.dialog.TextInputDialogFragment;
import co.com.privavo.entaxi.dialog.listener.OnDismissListener;
import co.com.privavo.entaxi.dialog.listener.OnNegativeClickListener;
import co.com.privavo.entaxi.dialog.listener.OnPositiveClickListener;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PassengerMainActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, GoogleMap.OnCameraChangeListener,
        OnMessageReceivedListener, OnErrorMessageListener, OnDismissListener, OnPositiveClickListener,
        OnNegativeClickListener {

    /**
     * Built only after the map is ready, so it stays null if the map never loads; onDestroy checks
     * for that.
     */
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap map;
    /**
     * Center of the map. It is written by onConnected and onCameraChange and read when the request
     * is sent, so the server gets whatever point the camera last settled on.
     */
    private double latitude;
    private double longitude;
    private EditText vAddress;
    private String locationStr;
    private Geocoder geocoder;
    /**
     * Locality from the last successful geocode; it stays null until one succeeds, and then the
     * request button only shows the availability alert.
     */
    private String city;
    private List<Address> addresses;
    private String[] listMenu;
    private DrawerLayout drawerLayout;
    private ListView listView;
    private ActionBarDrawerToggle menuIcon;
    /**
     * Tag sent with the service request; the callbacks here receive it but do not branch on it.
     */
    private final String REQUESTSERVICETAG = "requesteservice";

    /**
     * Carga la configuración del layout, el mapa, el botón para solicitar un servicio, el menú hamburguesa
     * y las Actionbar
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_main);
        // Only shows the GPS dialog when the GPS provider is off; the screen keeps loading either
        // way.
        statusLocationCheck();

        //Configuración del mapa
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The rest of the location setup waits for onMapReady, which builds the location client.
        mapFragment.getMapAsync(this);

        //Referencia a la dirección marcada en el centro del mapa
        vAddress = (EditText) findViewById(R.id.input_direction);

        //Botón para solicitar un servicio
        ImageButton button = (ImageButton) findViewById(R.id.button_request_service);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Normalizes on each click because city may have changed with the last camera
                // move; for example "Popayán" becomes "popayan" and matches.
                city = normalizeCity(city);
                Toast.makeText(PassengerMainActivity.this,"Ciudad: "+ city, Toast.LENGTH_LONG).show();
                if (city!=null) {
                    if (city.equals("popayan")) {
                        createInputDialog();
                    } else {
                        createDialog("Alerta", "enTaxi solo está disponible en Popayán por el momento", "Volver", "");
                    }
                }else{
                    createDialog("Alerta", "enTaxi solo está disponible en Popayán por el momento", "Volver", "");
                }

            }
        });

        //Configuración del geocoder
        geocoder = new Geocoder(this, Locale.getDefault());

        //Configuración del menú hamburguesa
        listMenu = getResources().getStringArray(R.array.menu_items);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        listView = (ListView) findViewById(R.id.left_drawer);

        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.row_menu, listMenu));

        //Rutas de cada item del menu hamburguesa
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Position 2 has no case, so clicking that item does nothing and leaves the drawer
                // open.
                switch(position){
                    case 0:
                        startActivity(new Intent(PassengerMainActivity.this, ProfileActivity.class));
                        drawerLayout.closeDrawer(listView);
                        break;
                    case 1:
                        Intent intent = new Intent(PassengerMainActivity.this, HistoryActivity.class);
                        intent.putExtra("taxista", false);
                        startActivity(intent);
                        drawerLayout.closeDrawer(listView);
                        break;
                    case 3:
                        // Logout clears the stored app data and any open Facebook session, then
                        // leaves this screen through the back action.
                        AppData.cleanData(PassengerMainActivity.this);
                        Session fbSession = Session.getActiveSession();
                        if(fbSession!=null) {
                            fbSession.closeAndClearTokenInformation();
                        }
                        onBackPressed();
                    default:
                        break;
                }
            }
        });

        // The toggle ties the drawer's open and close state to the action bar's home icon;
        // onPostCreate and onConfigurationChanged keep it in step.
        menuIcon = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.error_login, R.string.error_login);
        drawerLayout.setDrawerListener(menuIcon);

        //Configuración de las ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Lowercases the name and replaces only "á" with "a"; other accented letters are left as they
     * are. A null input returns null so the click handler can show the alert instead.
     */
    private String normalizeCity(String cadena){
        //Sin ciudad detectada todavía
        if (cadena == null) {
            return null;
        }
        String mod = cadena.toLowerCase();
        mod = mod.replace("á", "a");
        return mod;
    }

    /**
     * Capturador de los mensajes enviados por el servidor para que a dónde funciones específicas y rutee
     * la información en relación con el mensaje recibido.
     */
    @Override
    public void onMessageReceived(String message, String tag) {
        // The server answers "0" when no driver is available. Any other string is taken as the new
        // service id and handed to the standby screen under "idservicio".
        if (message.equals("0")) {
            Toast.makeText(PassengerMainActivity.this, getString(R.string.error_nodrivers), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(PassengerMainActivity.this, StandbyActivity.class);
            intent.putExtra("idservicio", message);
            startActivity(intent);
        }
    }

    /**
     * Muestra al usuario un mensaje que le hace saber que existe un problema de conexión después de que
     * la solicitud al servidor no se complete.
     */
    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        // A NoConnectionError means the device could not reach the server, so it gets its own
        // message; every other Volley error is reported as a server problem.
        if (error instanceof NoConnectionError) {
            Toast.makeText(PassengerMainActivity.this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(PassengerMainActivity.this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Provee la memoria necesaria al objeto Google Map y sus funciones además de habilitar el botón que centra
     * el mapa en la ubicación del usuario
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map before the client is built, so onConnected can always use it.
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        buildGoogleApiClient();
    }

    /**
     * Crea un nuevo objeto Google Api Client
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The fused provider may have no cached fix, for example right after GPS is turned on, and
        // then this returns null.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
            setMapPosition();
        } else {
            // With no fix the camera is not moved, but the listener is still registered, so the
            // address follows the user panning by hand.
            map.setOnCameraChangeListener(this);
        }
    }

    /**
     * Suspension and failure are not handled; the map stays wherever it is and is still driven by
     * camera changes.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Actualiza la dirección cuando el centro de la vista del mapa es sometido a cambios. El geocoder
     * consulta la red fuera del hilo de la interfaz, en orden
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
        // Geocoding makes a blocking network call, so it runs in doInBackground. The coordinates
        // are passed as varargs, arriving as position[0] and position[1], so each task uses the
        // values from its own camera move.
        new AsyncTask<Double, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Double... position) {
                try {
                    // At most one result is requested; only its first address line and locality
                    // are used.
                    return geocoder.getFromLocation(position[0], position[1], 1);
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                    // On an I/O failure null is returned; onPostExecute then leaves the field and
                    // city as they were.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> found) {
                // This runs on the UI thread, so the view and the shared fields are updated only
                // here and never from the background thread.
                addresses = found;
                if (addresses != null && addresses.size() > 0) {
                    locationStr = addresses.get(0).getAddressLine(0);
                    city = addresses.get(0).getLocality();
                    if (locationStr.contains("-")) {
                        // Cuts the line at the first dash and also drops the character just before
                        // it. For example, "Carrera 9 - 12" has its dash at index 10, so
                        // substring(0, 9) gives "Carrera 9".
                        locationStr = locationStr.substring(0, locationStr.indexOf("-") - 1);
                    }
                    vAddress.setText(locationStr);
                }
            }
        }.execute(latitude, longitude);
    }

    /**
     * Configura el Google Map con las coordenadas obtenidas y el zoom deseado
     */
    private void setMapPosition() {
        LatLng location = new LatLng(latitude, longitude);
        // Runs only after a real fix, so the blue dot and the my-location button start working
        // once there is a position.
        map.setMyLocationEnabled(true);
        // Zoom level 17 frames the pickup point at street scale.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        // The listener is registered after the move, so every later camera change re-geocodes the
        // center.
        map.setOnCameraChangeListener(this);
    }

    /**
     * Captura el estado del GPS del dispositivo
     * @return activo si el GPS del dispositivo está activado
     */
    public boolean statusLocationCheck(){
        // Only the GPS provider is checked; network location being on does not count as active.
        boolean activo = true;
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
        {
            buildAlertMessageNoGps();
            activo = false;
        }
        return activo;
    }

    /**
     * Construye y muestra el Dialog que informa el mensaje de error sobre el estado desactivado del GPS
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_no_location))
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Usada si hay un objeto Dialog con el listener OnPositiveClickListener() creado
     */
    @Override
    public void onPositiveClick(DialogInterface dialog, int whichButton) {
    }
    /**
     * Usada para hacer una solicitud al servidor si hay un objeto Dialog con el listener OnPositiveClickListener() creado
     */
    @Override
    public void onPositiveClick(DialogInterface dialog, int whichButton, String... value) {
        // Builds the form sent to the request endpoint. It uses the current map center, the stored
        // passenger id and the values from the input dialog.
        Map<String, String> params = new HashMap<>();
        params.put("latitud", Double.toString(latitude));
        params.put("longitud", Double.toString(longitude));
        params.put("idpasajero", AppData.getId(this));
        // The dialog must pass at least two values, the location first and the neighborhood
        // second; with fewer, this throws ArrayIndexOutOfBoundsException.
        params.put("ubicacion", value[0]);
        params.put("barrio", value[1]);
        // This activity is both the success and the error listener, so the reply comes back to
        // onMessageReceived or onErrorMessage.
        VolleySingleton.getInstance(this).addToRequestQueue(this, this, ServerData.REQUEST_SERVICE, params, REQUESTSERVICETAG);
    }

    /**
     * Usada si hay un objeto Dialog con el listener OnNegativeClickListener() creado
     */
    @Override
    public void onNegativeClick(DialogInterface dialog, int whichButton) {

    }

    /**
     * Usada si hay un objeto Dialog con el listener OnDismissListener() creado
     */
    @Override
    public void onDismiss(DialogInterface dialog, String s) {
    }

    /**
     * Crea un NotificationDialogFragment con algunos atributos asignados
     * @param title título del Dialog
     * @param info cuerpo del dialog
     * @param buttons etiqueta del botón
     * @param tag identificador
     */
    private void createDialog(String title, String info, String buttons, String tag){
        // The key spellings here, including "tittle", are the contract with the dialog's argument
        // reader, so both sides must change together.
        Bundle arguments = new Bundle();
        arguments.putString("tittle", title);
        arguments.putString("info", info);
        arguments.putString("button", buttons);
        NotificationDialogFragment nDialog = new NotificationDialogFragment();
        // Registers this activity for the dialog's callbacks; the dismiss and button callbacks
        // here are empty, so the alert only informs.
        nDialog.setContext(this, this);
        nDialog.setArguments(arguments);
        nDialog.show(getFragmentManager(), tag);
    }

    /**
     * Crea el Dialog para pedir las referencias sobre la dirección y que cargue por defecto la dirección
     * obtenida por geocoder
     */
    private void createInputDialog(){
        Bundle arguments = new Bundle();
        // Prefills the location with the text now in the address field, which the user may have
        // edited after the last geocode.
        arguments.putString("ubicacion", vAddress.getText().toString());
        TextInputDialogFragment dialog = new TextInputDialogFragment();
        // Its positive click returns the entered values to the varargs onPositiveClick, which
        // sends the request.
        dialog.setListener(this, this);
        dialog.setArguments(arguments);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only a client that was built, since the map may never have become ready.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after the restored state is applied, so it shows whether the
        // drawer is open or closed.
        menuIcon.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        menuIcon.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The drawer toggle is checked first, so a tap on the home icon opens or closes the drawer
        // before any menu id is compared.
        if (menuIcon.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (id) {
                case R.id.action_profile:
                    startActivity(new Intent(PassengerMainActivity.this, ProfileActivity.class));
                    result = true;
                    break;
                case R.id.action_history:
                    Intent intent = new Intent(PassengerMainActivity.this, HistoryActivity.class);
                    intent.putExtra("taxista", false);
                    startActivity(intent);
                    result = true;
                    break;

                case R.id.action_logout:
                    AppData.cleanData(this);
                    Session fbSession = Session.getActiveSession();
                    if (fbSession != null) {
                        fbSession.closeAndClearTokenInformation();
                    }
                    // Same logout steps as the drawer's item 3: clear stored data, close any
                    // Facebook session and go back.
                    onBackPressed();
                    result = true;
                    break;
                case R.id.action_info:
                    // The info item is consumed without any action.
                    result = true;
                    break;
                default:
                    // Unknown ids go to the default handling of the superclass.
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

}

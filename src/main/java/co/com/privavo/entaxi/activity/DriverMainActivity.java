/*
 * Runs the driver's home screen: while the driver is marked available, fused location fixes are
 * posted to the server, and any reply to such a post may carry a new service request. Such a
 * request stops tracking, stores its id, address and sector in fields, plays a sound, and shows a
 * dialog in the foreground or a notification in the background. Accepting posts an accept request;
 * a reply of "1" opens a time picker, and the time the picker reports is posted, after which the
 * on-service screen opens. Every server call goes through the shared Volley queue with a tag
 * constant, and onMessageReceived and onErrorMessage branch on that tag. The isAvailable flag and
 * a connected client together gate every start of location updates.
 */
package co.com.privavo.entaxi.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.NewServiceDialogFragment;
import co.com.privavo.entaxi.dialog.TimePickerDialogFragment;
import co.com.privavo.entaxi.dialog.listener.OnDismissListener;
import co.com.privavo.entaxi.dialog.listener.OnNegativeClickListener;
import co.com.privavo.entaxi.dialog.listener.OnPositiveClickListener;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity for driver app
 */
public class DriverMainActivity extends ActionBarActivity implements
        OnMessageReceivedListener, OnErrorMessageListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        OnPositiveClickListener, OnNegativeClickListener, OnDismissListener,
        NumberPicker.OnValueChangeListener {

    /**
     * Drawer toggle behind the home icon; it must be synced in onPostCreate and fed configuration
     * changes and option taps to stay consistent with the drawer.
     */
    private ActionBarDrawerToggle menuIcon;
    private ListView listView;
    private DrawerLayout drawerLayout;
    private String[] listMenu;
    /**
     * Holds "-1" until a position reply brings a request; it is then read by the accept and timer
     * posts and passed to the on-service screen.
     */
    private String idService;
    private String idDriver;
    private String name;
    private String lastname;
    /**
     * Full address text from the request; the dialog and the notification show only the part
     * before its first "-".
     */
    private String serviceLocation;
    private String serviceSector;
    private TextView noServices;
    private ToggleButton toggle;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private double longitude;
    private double latitude;
    /**
     * True between onStop and onResume; decides whether a new request is shown as a notification
     * or as a dialog.
     */
    private boolean isInBackground;
    /**
     * Mirrors the toggle; while false, startLocationUpdates does nothing even if the client is
     * connected.
     */
    private boolean isAvailable;

    /**
     * A fixed id means a newer request notification replaces the previous one instead of adding
     * another.
     */
    private final int NOTIFICATION_ID = 1;

    /**
     * Each request is queued with one of these tags and replies are dispatched by string equality
     * on them, so the values must stay distinct.
     */
    private final String SETPOSTAG = "setpostag";
    private final String ACCEPTSERVICETAG = "acceptservietag";
    private final String ISAVAILABLETAG = "isavailabletag";
    private final String DECLINESERVICETAG = "declineservicetag";
    private final String SETTIMERTAG = "settimertag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_main);

        // Initial state matches the toggle being checked below: foreground, available, no service
        // yet.
        isInBackground = false;
        isAvailable = true;
        idService = "-1";

        //Get stored data
        Map data = AppData.getData(DriverMainActivity.this);
        // Values come from the stored map and are cast to String, so each key must have been
        // stored as a string or be absent.
        idDriver = (String)data.get("id");
        name = (String)data.get("nombre");
        lastname = (String)data.get("apellido");
        String noServicesStr = (String)data.get("nrCarreras");

        //Set driver name
        TextView vName = (TextView)findViewById(R.id.text_driver_name);
        // The name is shown only when both parts are stored; otherwise the layout's own text
        // stays.
        if(name != null && lastname != null) {
            vName.setText(name + " " + lastname);
        }

        //Set no of requested services
        noServices = (TextView)findViewById(R.id.text_number_services);
        if(noServices != null)
            noServices.setText("No. carreras: " + noServicesStr);

        //Establish the operation of the button to make the driver available
        toggle = (ToggleButton)findViewById(R.id.toggleButton);
        // Checked before the listener is attached, so this initial state does not trigger a server
        // post.
        toggle.setChecked(true);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on user taps and on setChecked calls from an ISAVAILABLETAG reply when the
                // state actually changes; each run starts or stops tracking and posts the state as
                // "1" or "0".
                isAvailable = isChecked;
                if(isAvailable) {
                    startLocationUpdates();
                } else {
                    stopLocationUpdates();
                }
                Map<String, String> params = new HashMap<>();
                params.put("idtaxista", idDriver);
                params.put("estado", isAvailable ? "1" : "0");
                VolleySingleton.getInstance(DriverMainActivity.this).addToRequestQueue(
                        DriverMainActivity.this,
                        DriverMainActivity.this,
                        ServerData.SET_DISPONIBILITY,
                        params, ISAVAILABLETAG
                );
            }
        });

        //Check if GPS is enabled
        if(statusLocationCheck()) {
            buildGoogleApiClient();
        }

        //Menu
        listMenu = getResources().getStringArray(R.array.menu_items_driver);//Get items
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);//Get menu layour
        listView = (ListView)findViewById(R.id.left_drawer);//Get ListView
        listView.setAdapter(new ArrayAdapter<String>(this,
                R.layout.row_menu, listMenu));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the history and position 2 logs out; any other position does
                // nothing.
                switch (position) {
                    //Services history
                    case 0:
                        stopLocationUpdates();
                        Intent intent = new Intent(DriverMainActivity.this, HistoryActivity.class);
                        intent.putExtra("taxista", true);
                        startActivity(intent);
                        drawerLayout.closeDrawer(listView);
                        break;
                    //Logout
                    case 2:
                        stopLocationUpdates();
                        // Stored data is cleared first, but idDriver is still in memory, so the
                        // "0" availability post names the right driver before the screen closes.
                        AppData.cleanData(DriverMainActivity.this);
                        Map<String, String> params = new HashMap<>();
                        params.put("idtaxista", idDriver);
                        params.put("estado", "0");
                        VolleySingleton.getInstance(DriverMainActivity.this).addToRequestQueue(
                                DriverMainActivity.this,
                                DriverMainActivity.this,
                                ServerData.SET_DISPONIBILITY,
                                params, ISAVAILABLETAG
                        );
                        onBackPressed();
                        break;
                }
            }
        });

        //Icon in the menu
        menuIcon = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.error_login, R.string.error_login);
        drawerLayout.setDrawerListener(menuIcon);

        // Turns the home icon into the drawer button; taps reach menuIcon.onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
        isInBackground = false;
        // Restarts tracking only when the client is already connected; otherwise onConnected
        // starts it once the connection completes.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            startLocationUpdates();

        //Set no of requested services
        String serviceStr = AppData.getNoServices(this);
        if(serviceStr != null)
            noServices.setText("No. carreras: " + serviceStr);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until onResume, new requests are shown as notifications instead of dialogs.
        isInBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed while the client is still connected, since stopLocationUpdates does
        // nothing once it is disconnected.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onMessageReceived(String message, String tag) {
        // A reply of "0" to a position post means no request; any other reply is parsed as JSON
        // with "ubicacion", "id" and "barrio".
        if(tag.equals(SETPOSTAG)) {
            if(!message.equals("0")) {
                try {
                    // Tracking stops before parsing so no further positions are posted while the
                    // driver decides; the dialog callbacks restart it, and so does the catch below
                    // if the JSON is malformed.
                    stopLocationUpdates();
                    JSONObject json = new JSONObject(message);
                    //Get service info
                    serviceLocation = json.getString("ubicacion");
                    idService = json.getString("id");
                    serviceSector = json.getString("barrio");
                    //Create notification or dialog
                    if (isInBackground) {
                        // In the background a dialog could not be seen, so a notification that
                        // reopens this activity is posted instead.
                        createNotification();
                    } else {
                        createDialog();
                    }
                    //Sound for new request
                    MediaPlayer player = MediaPlayer.create(this, R.raw.sound_service);
                    // Each request creates a new player, and releasing it on completion frees that
                    // player's resources.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                } catch(JSONException e) {
                    startLocationUpdates();
                }
            }
        } else if(tag.equals(ACCEPTSERVICETAG)) {
            // "1" means the accept succeeded, so the arrival time is asked for; "0" shows a toast
            // and resumes tracking; any other reply does nothing and tracking stays stopped.
            if(message.equals("1")) {
                createPickerDialog();
            } else if(message.equals("0")) {
                Toast.makeText(DriverMainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                startLocationUpdates();
            }
        } else if(tag.equals(SETTIMERTAG)) {
            // Any reply to the timer post opens the on-service screen with the stored ids, address
            // and sector.
            Intent intent = new Intent(DriverMainActivity.this, DriverOnServiceActivity.class);
            intent.putExtra("idservicio", idService);
            intent.putExtra("idtaxista", idDriver);
            intent.putExtra("info servicio", serviceLocation);
            intent.putExtra("barrio", serviceSector);
            startActivity(intent);
        } else if(tag.equals(DECLINESERVICETAG)) {
            if(message.equals("1"))
                Toast.makeText(DriverMainActivity.this, getString(R.string.service_rejected), Toast.LENGTH_SHORT).show();
        } else if(tag.equals(ISAVAILABLETAG)) {
            // The server's state words map to the toggle; a change fires the toggle listener,
            // which starts or stops tracking and posts the state again.
            if(message.equals("disponible"))
                toggle.setChecked(true);
            else if(message.equals("ocupado"))
                toggle.setChecked(false);
        }
    }

    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        // Connection loss is reported for every tag; a failed timer post also reopens the picker
        // so the time can be sent again.
        if (error instanceof NoConnectionError)
            Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();

        if(tag.equals(SETTIMERTAG))
            createPickerDialog();
    }

    /**
     * Check if GPS is enabled
     *
     * @return True if GPS is enabled
     */
    public boolean statusLocationCheck() {
        // Besides returning the result, a disabled GPS provider makes this show the
        // enable-location alert.
        boolean ret = true;
        LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            ret = false;
        }
        return ret;
    }

    /**
     * Alert to enable GPS if it is disabled
     */
    private void buildAlertMessageNoGps() {
        // The dialog cannot be cancelled by back or outside taps; "Si" opens the system location
        // settings and "No" only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_no_location))
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        //After enabling location, start location services
        buildGoogleApiClient();
    }

    /**
     * When the driver wants to take the service
     *
     * @param dialog Dialog
     * @param which  Clicked button
     */
    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {
        // Tracking stops while the accept post is pending; the ACCEPTSERVICETAG reply decides
        // whether it resumes.
        stopLocationUpdates();
        Map<String, String> data = new HashMap<>();
        data.put("idtaxista", idDriver);
        data.put("idservicio", idService);
        VolleySingleton.getInstance(this).addToRequestQueue(this, this,
                ServerData.ACCEPT_SERVICE,
                data, ACCEPTSERVICETAG);
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which, String... value) {

    }

    /**
     * When a driver rejects a service
     *
     * @param dialog Dialog
     * @param which  Clicked button
     */
    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {
        // The decline post carries only the driver id; tracking resumes right after it is queued,
        // without waiting for the reply.
        Map<String, String> params = new HashMap<>();
        params.put("idtaxista", idDriver);
        VolleySingleton.getInstance(this).addToRequestQueue(this, this,
                ServerData.DECLINE_SERVICE,
                params, DECLINESERVICETAG);

        startLocationUpdates();
    }

    /**
     * When a dialog is closed, in this case the dialog of the requested service
     *
     * @param dialog Closed dialog
     * @param tag    Dialog tag
     */
    @Override
    public void onDismiss(DialogInterface dialog, String tag) {
        // Restarts tracking when the request dialog closes; this is a no-op when the driver is
        // unavailable or the client is disconnected.
        startLocationUpdates();
    }

    /**
     * When the driver selects the estimated time at which he will arrive
     *
     * @param picker Picker
     * @param oldVal Previous value
     * @param newVal New value
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Each call posts newVal as the arrival time for the current idService; a failure reopens
        // the picker through onErrorMessage.
        Map<String, String> data = new HashMap<>();
        data.put("idservicio", idService);
        data.put("tiempo", String.valueOf(newVal));
        VolleySingleton.getInstance(this).addToRequestQueue(this, this,
                ServerData.SET_TIMER,
                data, SETTIMERTAG);
    }

    /**
     * Creates notification when the app is in background
     */
    private void createNotification() {
        //Custom text for notification
        String incompleteLocation = serviceLocation;
        // For "Calle 10 - Apto 3", indexOf("-") is 9, so the text becomes "Calle 10 " with its
        // trailing space; an address without "-" is shown whole.
        if(serviceLocation.contains("-"))
            incompleteLocation = serviceLocation.substring(0, serviceLocation.indexOf("-"));

        //Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle("Nuevo Servicio")
                .setContentText("Dirección: " + incompleteLocation);

        // SINGLE_TOP reuses the activity when it is already on top, and FLAG_UPDATE_CURRENT
        // refreshes the pending intent with request code 0 rather than creating another.
        Intent intentResult = new Intent(this, DriverMainActivity.class);
        intentResult.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DriverMainActivity.class);
        stackBuilder.addNextIntent(intentResult);
        PendingIntent resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPending);

        NotificationManager manager = (NotificationManager) this.
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Shows the new service dialog when the app is running
     */
    private void createDialog() {
        Bundle b = new Bundle();
        // Uses the same truncation at the first "-" as the notification.
        if(serviceLocation.contains("-")) {
            String incompleteLocation = serviceLocation.substring(0, serviceLocation.indexOf("-"));
            b.putString("info servicio", "Dirección: " + incompleteLocation);
        } else {
            b.putString("info servicio", "Dirección: " + serviceLocation);
        }
        b.putString("barrio", serviceSector);
        NewServiceDialogFragment dialog = new NewServiceDialogFragment();
        // The activity is passed for every argument, so the dialog's buttons and dismissal come
        // back to this class's callbacks.
        dialog.setContext(this, this, this, this);
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), "newservice");
    }

    /**
     * Creates a picker when the driver takes the service, which prompts the driver to select an
     * estimated time
     */
    private void createPickerDialog() {
        Bundle b = new Bundle();
        // These keys must match the ones TimePickerDialogFragment reads from its arguments.
        b.putString("tittle", "Tiempo de llegada");
        b.putString("button", "Aceptar");
        TimePickerDialogFragment dialogTime = new TimePickerDialogFragment();
        dialogTime.setContext(this, this, this);
        dialogTime.setArguments(b);
        dialogTime.show(getFragmentManager(), null);
    }

    /**
     * Builds and connects the Google API client used for location updates
     */
    protected synchronized void buildGoogleApiClient() {
        // connect() is asynchronous, and onConnected is delivered later on the main thread, so the
        // request built just after this is already set when startLocationUpdates runs.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        createLocationRequest();
    }

    /*
     * Create settings for the location update*/
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Fixes are asked for every 7 s but accepted as often as every 5 s, so a position post
        // goes out about every 5 to 7 seconds.
        mLocationRequest.setInterval(7000L);
        mLocationRequest.setFastestInterval(5000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Start the tracking service, once the client is connected: onConnected starts it otherwise
     */
    protected void startLocationUpdates() {
        // Both conditions are needed: requesting updates on a disconnected client is not allowed,
        // and an unavailable driver must not post positions.
        if(isAvailable && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /*
     * Stop location tracking, this prevents making unnecessary requests*/
    protected void stopLocationUpdates() {
        // isAvailable is not checked here, so the method can be called whenever tracking should
        // stop, even if it was never started.
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Send location to server
     */
    private void sendLocation() {
        // Posts the latest fix stored by onLocationChanged; the reply comes back as SETPOSTAG and
        // may carry a new request.
        Map<String, String> params = new HashMap<>();
        params.put("id", idDriver);
        params.put("longitud", String.valueOf(longitude));
        params.put("latitud", String.valueOf(latitude));
        VolleySingleton.getInstance(this).addToRequestQueue(this, this,
                ServerData.TAXI_POSITION,
                params, SETPOSTAG);
    }

    /**
     * When you get location coordinates it is sent to the server
     *
     * @param location Location coordinates
     */
    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are skipped, so the stored coordinates and server position keep their last
        // values.
        if(location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            sendLocation();
        }
    }

    /**
     * When GoogleApiClient connects it allows to track location
     *
     * @param bundle Extras
     */
    @Override
    public void onConnected(Bundle bundle) {
        // The first start of tracking after the client is built happens here.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the icon match whether the drawer was left open.
        menuIcon.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        menuIcon.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home-icon taps are handled by the drawer toggle before the item id is checked.
        if(menuIcon.onOptionsItemSelected(item)) {
            return true;
        }

        switch (id) {
            case R.id.action_info:
                return true;
            case R.id.action_history:
                // History and logout repeat drawer positions 0 and 2, including stopping tracking
                // and posting "0" before closing.
                stopLocationUpdates();
                Intent intent = new Intent(DriverMainActivity.this, HistoryActivity.class);
                intent.putExtra("taxista", true);
                startActivity(intent);
                return true;
            case R.id.action_logout:
                stopLocationUpdates();
                AppData.cleanData(DriverMainActivity.this);
                Map<String, String> params = new HashMap<>();
                params.put("idtaxista", idDriver);
                params.put("estado", "0");
                VolleySingleton.getInstance(DriverMainActivity.this).addToRequestQueue(
                        DriverMainActivity.this,
                        DriverMainActivity.this,
                        ServerData.SET_DISPONIBILITY,
                        params, ISAVAILABLETAG
                );
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the driver an accepted taxi service, loads the passenger's name and rating, and reports
 * the driver's position to the server until the ride is finished or cancelled. onCreate sends the
 * passenger-data request and builds the Google location client. Once connected, each fused
 * location fix is posted along with the service and driver ids. Every network reply comes back
 * through onMessageReceived or onErrorMessage and is told apart by the tag string given with its
 * request. The cancel and arrival buttons stop location updates before sending, and updates
 * restart if the server refuses or the request fails.
 */
package co.com.privavo.entaxi.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverOnServiceActivity extends ActionBarActivity implements OnMessageReceivedListener, OnErrorMessageListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnDismissListener {
    /**
     * idDriver, idService and serviceLocation come from the launching intent's extras. idPassenger
     * is set only when the passenger-data reply parses, stays null until then, and is forwarded to
     * DriverFinishActivity.
     */
    private String idDriver, idService, idPassenger, serviceLocation;
    private TextView infoService;
    private RatingBar vrating;
    /**
     * Disabled until the passenger-data request returns, through either the success or the error
     * callback.
     */
    private Button yaLlegue;

    private GoogleApiClient mGoogleApiClient;
    private double longitude, latitude;
    private LocationRequest mLocationRequest;

    /**
     * True between onStop and the next onResume. It decides whether a cancellation is shown as a
     * system notification or as an in-app dialog.
     */
    private boolean isInBackground;
    private final int NOTIFICATION_ID = 2;

    /**
     * Each request carries one of these tags, and replies are dispatched by comparing against
     * them. ISAVAILABLETAG has no branch in onMessageReceived, so its reply is ignored.
     */
    private final String CANCELSERVICETAG = "cancelservice";
    private final String SENDPOSITIONTAG = "sendpositiontag";
    private final String GETPASSENGERDATATAG = "getpassengerdatatag";
    private final String SUCCESSFULSERVICETAG = "successfulservicetag";
    private final String ISAVAILABLETAG = "isavailabletag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_on_service);

        isInBackground = false;
        String serviceSector = "";

        // Without extras, every id stays null and serviceSector stays empty, so the sector views
        // below remain hidden.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idDriver = extras.getString("idtaxista");
            idService = extras.getString("idservicio");
            serviceLocation = extras.getString("info servicio");
            serviceSector = extras.getString("barrio");
        }

        infoService = (TextView) findViewById(R.id.text_passenger_name);
        // The reply handler also writes to vrating and yaLlegue, which are assigned further down
        // in this method.
        getPassengerData();

        TextView location = (TextView) findViewById(R.id.text_passenger_location);
        location.setText(serviceLocation);

        // The sector label and value are shown only for a non-empty "barrio" extra. A null from
        // getString is skipped as well.
        if (serviceSector != null && serviceSector.length() > 0) {
            View sectorLabel = findViewById(R.id.text_passenger_sector_label);
            sectorLabel.setVisibility(View.VISIBLE);
            TextView sector = (TextView) findViewById(R.id.text_passenger_sector);
            sector.setVisibility(View.VISIBLE);
            sector.setText(serviceSector);
        }

        vrating = (RatingBar) findViewById(R.id.ratingBar2);

        Button cancelService = (Button) findViewById(R.id.button_cancel_service_driver);
        cancelService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates stop first so that no position reports go out while the cancel is
                // pending. They restart in onMessageReceived when the reply is not "1", or in
                // onErrorMessage.
                stopLocationUpdates();
                Map<String, String> data = new HashMap<String, String>();
                data.put("idservicio", idService);
                data.put("idtaxista", idDriver);
                VolleySingleton.getInstance(DriverOnServiceActivity.this).addToRequestQueue(DriverOnServiceActivity.this, DriverOnServiceActivity.this, ServerData.CANCEL_SERVICE_DRIVER, data, CANCELSERVICETAG);
            }
        });

        yaLlegue = (Button) findViewById(R.id.ya_llegue);
        yaLlegue.setEnabled(false);
        yaLlegue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as cancel. Updates resume if the server answers "-1" or the request
                // fails.
                stopLocationUpdates();
                Map<String, String> data = new HashMap<String, String>();
                data.put("idservicio", idService);
                data.put("idtaxista", idDriver);
                VolleySingleton.getInstance(DriverOnServiceActivity.this).addToRequestQueue(DriverOnServiceActivity.this, DriverOnServiceActivity.this, ServerData.SUCCESSFUL_SERVICE, data, SUCCESSFULSERVICETAG);
            }
        });

        // Position sending begins only after the client connects, because startLocationUpdates is
        // first called from onConnected.
        buildGoogleApiClient();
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
        // Updates are removed before disconnecting. In the reverse order, isConnected would be
        // false and stopLocationUpdates would skip the removal.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopLocationUpdates();
    }

    /**
     * Only the service id is sent. The reply is parsed in the GETPASSENGERDATATAG branch of
     * onMessageReceived.
     */
    public void getPassengerData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("idservicio", idService);
        VolleySingleton.getInstance(this).addToRequestQueue(this, this, ServerData.GET_PASSENGER_DATA, params, GETPASSENGERDATATAG);
    }

    @Override
    public void onMessageReceived(String message, String tag) {
        // A position reply of "0" means the server reports the service as cancelled. Any other
        // reply is ignored, and updates keep running.
        if (tag.equals(SENDPOSITIONTAG)) {
            if (message.equals("0")) {
                stopLocationUpdates();
                if (isInBackground)
                    createNotification("Servicio Cancelado", "El taxista ha cancelado el servicio", DriverOnServiceActivity.class);
                else
                    createDialog("Alerta", "El servicio fue cancelado", "Volver", "canceldialog");
            }

        } else if (tag.equals(CANCELSERVICETAG)) {
            // Only "1" counts as a successful cancel. Any other reply resumes the updates that the
            // button click stopped.
            if (message.equals("1")) {
                onBackPressed();
                finish();
            } else
                startLocationUpdates();
        } else if (tag.equals(SUCCESSFULSERVICETAG)) {
            // Any reply except "-1" is stored through AppData.setNoServices. The screen then moves
            // to DriverFinishActivity with the service, driver and passenger ids. For example, a
            // reply "5" is stored and the screen advances, while "-1" keeps the driver here with
            // updates restarted.
            if (!message.equals("-1")) {
                AppData.setNoServices(this, message);
                Intent intent = new Intent(this, DriverFinishActivity.class);
                intent.putExtra("idservicio", idService);
                intent.putExtra("idtaxista", idDriver);
                intent.putExtra("idpasajero", idPassenger);
                startActivity(intent);
                finish();
            } else startLocationUpdates();

        } else if (tag.equals(GETPASSENGERDATATAG)) {
            JSONObject json;
            try {
                json = new JSONObject(message);
                String name = json.getString("nombre"),
                        lastname = json.getString("apellido"),
                        rating = json.getString("calificacion");
                // If any of these keys is missing, the JSONException skips the remaining lines, so
                // the name and rating stay unchanged and idPassenger may remain null.
                idPassenger = json.getString("id");

                infoService.setText(name + " " + lastname);
                vrating.setRating(Float.valueOf(rating));
            } catch (JSONException e) {
            }
            // The arrival button is enabled whether or not parsing succeeded.
            yaLlegue.setEnabled(true);
        }
    }

    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        // A failed passenger-data request also enables the button, so the driver can still finish
        // the service.
        if (tag.equals(GETPASSENGERDATATAG))
            yaLlegue.setEnabled(true);
        // Only cancel and finish errors restart updates and show a toast. Errors from position
        // sends are silent, and updates continue.
        if (tag.equals(CANCELSERVICETAG) || tag.equals(SUCCESSFULSERVICETAG)) {
            startLocationUpdates();
            if (error instanceof NoConnectionError)
                Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
            else Toast.makeText(this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The arguments go to NotificationDialogFragment under the keys "tittle", "info" and "button".
     * This activity's onDismiss, which closes the screen, is its OnDismissListener callback.
     */
    public void createDialog(String title, String info, String button, String tag) {
        Bundle args = new Bundle();
        args.putString("tittle", title);
        args.putString("info", info);
        args.putString("button", button);

        NotificationDialogFragment dialog = new NotificationDialogFragment();
        dialog.setContext(this, this);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), tag);
    }

    private void createNotification(String title, String info, Class activity) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mark)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(info);
        // Tapping the notification reopens this activity with the original intent's extras.
        // SINGLE_TOP reuses the instance if it is already on top, and the parent stack is added
        // for back navigation.
        Intent resultIntent = new Intent(this, activity).putExtras(getIntent());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(activity);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // pending intent. The fixed NOTIFICATION_ID makes a newer notice replace an older one.
        PendingIntent resultPending =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPending);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * connect() is asynchronous, so mLocationRequest is assigned before onConnected can call
     * startLocationUpdates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        createLocationRequest();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // A fix is requested every 10 s and accepted as often as every 5 s. Each fix sends one
        // HTTP request, so roughly 6 to 12 position posts go out per minute.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // While the client is not connected, both start and stop do nothing.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and nothing is sent.
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            sendLocation();
        }
    }

    private void sendLocation() {
        Map<String, String> data = new HashMap<String, String>();
        // Coordinates are sent as decimal strings. For example, latitude 4.6097 becomes "4.6097".
        data.put("latitud", String.valueOf(latitude));
        data.put("longitud", String.valueOf(longitude));
        data.put("idservicio", idService);
        data.put("idtaxista", idDriver);

        VolleySingleton.getInstance(this).addToRequestQueue(this, this, ServerData.UPDATEDRIVERLOCATION, data, SENDPOSITIONTAG);
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    /**
     * Nothing is done here. Positions stop arriving until onConnected runs again.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDismiss(DialogInterface dialog, String tag) {
        // Dismissing the cancellation dialog leaves the screen.
        onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout clears stored data, then tells the server the driver is unavailable with estado
        // "0". It leaves without waiting for the reply. idDriver comes from the intent, so
        // clearing AppData first does not affect it.
        if (id == R.id.action_logout) {
            AppData.cleanData(this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("idtaxista", idDriver);
            params.put("estado", "0");
            VolleySingleton.getInstance(this).addToRequestQueue(this, this, ServerData.SET_DISPONIBILITY, params, ISAVAILABLETAG);
            onBackPressed();
            return true;
        } else if (id == R.id.action_info) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Waits for a driver to take a passenger's service by polling the server every four seconds with
 * the service id from the intent extras. A Handler reposts the same Runnable after each poll, and
 * stopHandler removes it when a driver is found, on the no-drivers reply, on Back and on destroy.
 * Replies are routed by tag. A poll reply may open a no-drivers dialog or hand off to the
 * on-service screen with the driver and service ids, while a successful cancel reply leaves the
 * screen. Dismissing the dialog leaves the screen the same way.
 */
package co.com.privavo.entaxi.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.NotificationDialogFragment;
import co.com.privavo.entaxi.dialog.listener.OnDismissListener;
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

public class StandbyActivity extends ActionBarActivity implements OnMessageReceivedListener,
        OnErrorMessageListener, OnDismissListener{
    /**
     * These tags let the single onMessageReceived tell poll replies from cancel replies.
     */
    private final String FINDSERVICETAG = "findservicetag";
    private final String CANCELSERVICETAG = "cancelservicetag";
    /**
     * Milliseconds between polls; the first poll also waits this long after onCreate.
     */
    private final int DELAY = 4000;
    private Handler handler;
    private Runnable runnable;
    private String idService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standby);

        // Recibe el id del servicio creado //////////////////////////////////////////////////
        Bundle extras = getIntent().getExtras();
        // Read once here; the poll and the cancel request both send this same id.
        if (extras != null)idService = extras.getString("idservicio");

        // Accion cancelar ///////////////////////////////////////////////////////////
        Button cancelService = (Button) findViewById(R.id.button_cancel_service);
        cancelService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queuing the cancel does not stop polling; polling stops only when a cancel reply
                // of "1" leads through onBackPressed.
                Map<String, String> data = new HashMap<>();
                data.put("idservicio", idService);
                VolleySingleton.getInstance(StandbyActivity.this).addToRequestQueue(
                        StandbyActivity.this,
                        StandbyActivity.this,
                        ServerData.CANCEL_SERVICE_PASSENGER,
                        data,
                        CANCELSERVICETAG);
            }
        });

        // Loop /////////////////////////////////////////////////////////////////////////////////
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<>();
                data.put("idservicio", idService);
                VolleySingleton.getInstance(StandbyActivity.this).addToRequestQueue(
                        StandbyActivity.this,
                        StandbyActivity.this,
                        ServerData.FIND_SERVICE,
                        data,
                        FINDSERVICETAG);
                // Reposting right after queuing keeps polls on a fixed four-second beat that does
                // not wait for the previous reply, so a slow server can have several polls in
                // flight.
                handler.postDelayed(this, DELAY);
            }
        };
        handler.postDelayed(runnable, DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback keeps the Runnable, which refers to this activity, from polling
        // after the screen is gone.
        stopHandler();
    }

    /**
     * Respuesta
     */
    @Override
    public void onMessageReceived(String message, String tag) {
        // Poll replies: "1" means no drivers, stops polling and opens a dialog. "0" means keep
        // waiting. Anything else is parsed as JSON that carries idtaxista. A reply that arrives
        // after the screen started to finish is dropped.
        if (tag.equals(FINDSERVICETAG) && !isFinishing()){
            if (message.equals("1")) {
                stopHandler();
                createDialog("Alerta", "No hay taxistas disponibles",
                    "Volver", "canceldialog");
            } else if (!message.equals("0")) {
                try {
                    String idDriver = new JSONObject(message).getString("idtaxista");
                    if (idDriver != null){
                        // Polling stops before leaving; a poll still in flight is dropped above.
                        stopHandler();
                        Intent intent = new Intent(this, PassengerOnServiceActivity.class);
                        intent.putExtra("idtaxista", idDriver);
                        intent.putExtra("idservicio", idService);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {}
            }
        } else if (tag.equals(CANCELSERVICETAG)){
            // Any cancel reply other than "1" is ignored, and the screen keeps waiting and
            // polling.
            if (message.equals("1")) {
                // onBackPressed stops polling and lets the framework finish the activity; finish
                // is also called directly.
                onBackPressed();
                finish();
            }
        }
    }

    /**
     * Error
     */
    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        // Errors for either tag only show a toast; polling is not stopped, so the next scheduled
        // poll still runs.
        if (error instanceof NoConnectionError)
            Toast.makeText(this, getString(R.string.error_no_connection),
                    Toast.LENGTH_SHORT).show();
        else Toast.makeText(this, getString(R.string.error_server),
                    Toast.LENGTH_SHORT).show();
    }

    //Dialogo //////////////////////////////////////////////////////////////////////////////////////
    public void createDialog(String title, String info, String button, String tag){
        Bundle arguments = new Bundle();
        arguments.putString("tittle", title);
        arguments.putString("info", info);
        arguments.putString("button", button);
        NotificationDialogFragment dialog = new NotificationDialogFragment();
        dialog.setContext(this, this);
        dialog.setArguments(arguments);
        dialog.show(getFragmentManager(), tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog, String tag) {
        onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopHandler();
    }

    /**
     * Saca el handler del loop
     */
    private void stopHandler(){
        // Removes only pending posts of this Runnable; a poll already in the Volley queue still
        // delivers its reply, which the isFinishing check in onMessageReceived drops.
        handler.removeCallbacks(runnable);
    }
}

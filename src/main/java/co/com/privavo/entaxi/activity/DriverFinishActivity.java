/*
 * Lets a driver close a service by rating the passenger and entering the passenger's two-digit
 * code. Each action sends a Volley request whose tag lets the shared callbacks onMessageReceived
 * and onErrorMessage tell the replies apart. The service, driver and passenger ids come from the
 * intent extras. A verified code opens a dialog tagged "true", and dismissing that dialog closes
 * the screen through onDismiss. Logging out from the menu clears local data, reports the driver as
 * unavailable and leaves the screen.
 */
package co.com.privavo.entaxi.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.dialog.NotificationDialogFragment;
import co.com.privavo.entaxi.dialog.listener.OnDismissListener;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class DriverFinishActivity extends ActionBarActivity implements OnMessageReceivedListener, OnErrorMessageListener, OnDismissListener {

    /**
     * These tags are given when each request is sent and compared in the callbacks, so they must
     * stay distinct.
     */
    private static final String QUALIFYTAG = "qualifytag";
    private static final String CHECKCODETAG = "checkcodetag";
    private static final String LOGOUTTAG = "isavailabletag";
    private String idDriver,idService,idPassenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_finish);

        Bundle extras = getIntent().getExtras();

        // Without extras the ids stay null and are sent as null values in the request maps.
        if (extras != null) {
            idService = extras.getString(AppData.ID_SERVICE);
            idDriver = extras.getString(AppData.ID_DRIVER);
            idPassenger = extras.getString(AppData.ID_PASSENGER);
        }

        final EditText vCode = (EditText) findViewById(R.id.input_code);
        RatingBar vRating = (RatingBar) findViewById(R.id.ratingBar3);

        vRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Only one rating per service: lock the bar once the user picks a value, until the request fails
                ratingBar.setIsIndicator(true);
                Map<String,String> data = new HashMap<String, String>();
                // The float rating is sent as text, so 3.5 stars becomes "3.5".
                data.put(AppData.QUALIFY,String.valueOf(rating));
                data.put(AppData.ID_SERVICE,idService);

                // This activity is passed as both the success listener and the error listener, and
                // QUALIFYTAG routes the reply.
                VolleySingleton.getInstance(DriverFinishActivity.this).addToRequestQueue(DriverFinishActivity.this, DriverFinishActivity.this, ServerData.QUALIFY_PASSENGER,data, QUALIFYTAG);

            }
        });

        Button sendCode = (Button) findViewById(R.id.button_send_code);

        sendCode.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = vCode.getText().toString();
                // Only the length is checked here, so "07" is sent and "7" is rejected with an
                // error on the field.
                if(code.length() != 2) {
                    vCode.setError("El código debe ser de 2 digitos");
                }else{

                    Map<String,String> data = new HashMap<String, String>();
                    data.put(AppData.CODE,code);
                    data.put(AppData.ID_SERVICE,idService);

                    VolleySingleton.getInstance(DriverFinishActivity.this).addToRequestQueue(DriverFinishActivity.this,DriverFinishActivity.this, ServerData.CHECK_CODE,data, CHECKCODETAG);

                }

            }
        });

    }

    @Override
    public void onMessageReceived(String response, String tag) {

        if(tag.equals(CHECKCODETAG)){

            // A reply of "1" means the code matched. Any other reply opens the retry dialog tagged
            // "false", which leaves the screen open.
            if (response.equals("1")){
                // The last argument becomes the dialog's fragment tag, and onDismiss checks for
                // "true" to close the screen.
                showDialog("Alerta","Código de pasajero verificado","Aceptar","true");
            }else{
                showDialog("Alerta","El código de pasajero no coincide","Volver a intentar","false");
            }

        }else if (tag.equals(QUALIFYTAG)){
            // For any other reply no message is shown and the rating bar stays locked.
            if(response.equals("1")){
                Toast.makeText(this,"Calificación exitosa",Toast.LENGTH_SHORT).show();
            }
        }else if(tag.equals(LOGOUTTAG)){

        }

    }

    @Override
    public void onErrorMessage(VolleyError volleyError, String tag) {
        // Unlocks the bar after a failed rating request so the user can rate again.
        if(tag.equals(QUALIFYTAG))
            ((RatingBar) findViewById(R.id.ratingBar3)).setIsIndicator(false);
        if(AppData.TOAST_VISIBILITY)
            Toast.makeText(this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface, String tag) {

        // The dialog tag "true" marks a verified code
        if(tag.equals("true"))
            onBackPressed();
    }

    /**
     * The title, text and button label travel to the fragment as arguments under AppData keys.
     * setContext registers this activity so it is called back when the dialog is dismissed.
     */
    private void showDialog(String title,String info,String button,String tag){
        Bundle args = new Bundle();
        args.putString(AppData.TITLE, title);
        args.putString(AppData.INFO, info);
        args.putString(AppData.BUTTON, button);
        NotificationDialogFragment newFragment = new NotificationDialogFragment();
        newFragment.setContext(this, this);
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), tag);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_driver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            // Clearing local data first does not lose the driver id, because idDriver came from
            // the intent extras and not from preferences.
            AppData.cleanData(this);

            Map<String,String> data = new HashMap<String, String>();
            data.put(AppData.ID_DRIVER,idDriver);
            // State "0" reports the driver as unavailable on logout.
            data.put(AppData.DRIVER_STATE,"0");

            VolleySingleton.getInstance(this).addToRequestQueue(this,this, ServerData.SET_DISPONIBILITY,data,LOGOUTTAG);

            // Leaves without waiting for the reply, which later arrives in the empty LOGOUTTAG
            // branch.
            onBackPressed();
            return true;
        }else if( id == R.id.action_info){
            // The info item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

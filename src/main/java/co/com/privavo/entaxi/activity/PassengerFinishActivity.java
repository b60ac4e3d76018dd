/*
 * Reads the driver of the finished service from the launching intent, shows the name, plates and
 * phone, and posts a rating as soon as the passenger touches the rating bar. The driver id kept in
 * a field goes out with the rating. The bar's indicator state is the only guard against repeated
 * ratings: the change listener locks the bar and the error callback unlocks it.
 */
package co.com.privavo.entaxi.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * End of a passenger's service: shows the driver who arrived and lets the passenger rate them.
 */
public class PassengerFinishActivity extends ActionBarActivity implements OnMessageReceivedListener, OnErrorMessageListener {

    private static final String QUALIFYTAG = "qualifytag";
    /**
     * Stays null when the activity starts without extras.
     */
    private String idDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_finish);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idDriver = extras.getString(AppData.ID_DRIVER);
            ((TextView) findViewById(R.id.text_driver_name)).setText(getString(R.string.taxi_driver) + ": "
                    + extras.getString(AppData.NAME) + " " + extras.getString(AppData.LASTNAME));
            ((TextView) findViewById(R.id.text_placas)).setText(getString(R.string.text_placas) + " " + extras.getString(AppData.PLACAS));
            ((TextView) findViewById(R.id.text_cel)).setText(getString(R.string.text_cel) + " " + extras.getString(AppData.CEL));
        }

        RatingBar vRating = (RatingBar) findViewById(R.id.ratingBar);
        // Runs on each rating change; the float is sent as text, so a rating of 4 goes out as
        // "4.0".
        vRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Only one rating per service: lock the bar once the user picks a value, until the request fails
                ratingBar.setIsIndicator(true);
                Map<String, String> data = new HashMap<String, String>();
                data.put(AppData.QUALIFY, String.valueOf(rating));
                data.put(AppData.ID_DRIVER, idDriver);

                VolleySingleton.getInstance(PassengerFinishActivity.this).addToRequestQueue(PassengerFinishActivity.this, PassengerFinishActivity.this, ServerData.QUALIFY_DRIVER, data, QUALIFYTAG);
            }
        });
    }

    @Override
    public void onMessageReceived(String response, String tag) {
        // Only the reply "1" produces feedback; any other reply leaves the bar locked with no
        // message.
        if (response.equals("1")) {
            Toast.makeText(this, "Calificación exitosa", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onErrorMessage(VolleyError volleyError, String tag) {
        ((RatingBar) findViewById(R.id.ratingBar)).setIsIndicator(false);
        // With TOAST_VISIBILITY off, the only visible sign of the failure is the unlocked bar.
        if (AppData.TOAST_VISIBILITY)
            Toast.makeText(this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
    }
}

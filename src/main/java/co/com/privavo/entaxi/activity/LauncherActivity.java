/*
 * Splash screen that waits three seconds, then opens login, the driver home or the passenger home
 * according to stored session data, and closes itself.
 */
package co.com.privavo.entaxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;

public class LauncherActivity extends Activity {

    /**
     * Kept as a field so that onDestroy can cancel the pending delayed routing.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isLogin = AppData.isLogin(LauncherActivity.this, "correo");

                if (!isLogin) startNewActivity(LoginActivity.class);
                else {
                    String isTaxiDriver = AppData.isTaxiDriver(LauncherActivity.this, "taxista");
                    // A missing driver flag sends the user to login. Only the exact string "true"
                    // opens the driver home, and any other value opens the passenger home.
                    if (isTaxiDriver == null) startNewActivity(LoginActivity.class);
                    else if (isTaxiDriver.equals("true")) startNewActivity(DriverMainActivity.class);
                    else startNewActivity(PassengerMainActivity.class);
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the splash is destroyed before the 3-second delay ends, the queued runnable is
        // removed, so no activity starts afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    private void startNewActivity(Class<?> activityClass) {
        Intent mainIntent = new Intent(LauncherActivity.this, activityClass);
        startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

}

/*
 * Listens for connectivity broadcasts and treats the device as online when either the Wi-Fi or the
 * mobile network reports connected. Each broadcast recomputes this flag, stores it for
 * isConnected, pushes it to the optional Volley listener and logs it.
 */
package co.com.privavo.entaxi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Response;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Stays false until the first broadcast arrives.
     */
    private boolean isConnected;
    private Response.Listener<Boolean> listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifi = false;
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if( wifiInfo != null && wifiInfo.isConnected() ) {
            wifi = true;
        }

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobile = false;
        if (mobileInfo != null && mobileInfo.isConnected()) {
            mobile = true;

        }

        isConnected = (mobile || wifi);
        // The listener is optional; without one, the result is only stored and logged.
        if( listener != null ) listener.onResponse(isConnected);

        Log.i("NetInfo", isConnected+"");
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Takes a raw Listener, which is assigned unchecked to the Boolean-typed field.
     */
    public void setListener(Response.Listener listen) {
        this.listener = listen;
    }

}

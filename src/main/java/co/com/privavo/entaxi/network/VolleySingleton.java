package co.com.privavo.entaxi.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;

/**
 * One request queue for the whole app. Every call is a POST of form fields whose plain-text reply
 * goes back to the caller together with the tag that the caller gave.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton() {
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) instance = new VolleySingleton();
        return instance;
    }

    public void addToRequestQueue(final OnMessageReceivedListener messageListener,
                                  final OnErrorMessageListener errorListener,
                                  String url, final Map<String, String> params, final String tag) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        messageListener.onMessageReceived(response, tag);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorMessage(error, tag);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Replies are live state: never served from a cache, and two posts to one URL never merge.
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}

/*
 * Lists the signed-in user's past services, as either driver or passenger depending on the
 * "taxista" extra. onCreate shows a spinner, reads the stored user id and sends one history
 * request. The JSON-array reply is turned into ServicesHistoryData items and handed to a
 * HistoryListAdapter. A parse failure or an unexpected tag hides the spinner and shows the
 * no-services text, while a network error hides it and shows a toast.
 */
package co.com.privavo.entaxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.R;
import co.com.privavo.entaxi.ServicesHistoryData;
import co.com.privavo.entaxi.adapter.HistoryListAdapter;
import co.com.privavo.entaxi.network.ServerData;
import co.com.privavo.entaxi.network.VolleySingleton;
import co.com.privavo.entaxi.network.listener.OnErrorMessageListener;
import co.com.privavo.entaxi.network.listener.OnMessageReceivedListener;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends ActionBarActivity implements OnMessageReceivedListener, OnErrorMessageListener {

    /**
     * Defaults to false when the intent has no extras, which means the passenger history is
     * requested.
     */
    private boolean isDriver;
    private String GETHISTORYTAG = "gethistorytag";

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Items are only appended, and only in onMessageReceived.
     */
    private ArrayList<ServicesHistoryData> services;

    private TextView info;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            isDriver = extras.getBoolean("taxista");

        services = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.list_history);
        recyclerView.setHasFixedSize(true);
        info = (TextView) findViewById(R.id.text_history_noservices);
        info.setVisibility(View.GONE);
        progress = (ProgressBar) findViewById(R.id.progress_history);
        progress.setVisibility(View.VISIBLE);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        String id = AppData.getId(HistoryActivity.this);
        getHistory(isDriver, id);
    }

    public void getHistory(boolean isDriver, String id) {
        Map<String, String> data = new HashMap<String, String>();
        // isDriver picks both the key and the endpoint. For example, true sends "idtaxista" to
        // GET_DRIVER_HISTORY, and false sends "idpasajero" to GET_PASSENGER_HISTORY.
        data.put(isDriver ? "idtaxista" : "idpasajero", id);

        VolleySingleton.getInstance(this).addToRequestQueue(this, this, isDriver ? ServerData.GET_DRIVER_HISTORY : ServerData.GET_PASSENGER_HISTORY, data, GETHISTORYTAG);

    }

    @Override
    public void onMessageReceived(String message, String tag) {
        if (tag.equals(GETHISTORYTAG)) {
            try {
                JSONArray jsonArray = new JSONArray(message);
                // A JSONException inside this loop jumps to the catch before any adapter is set.
                // The list then shows nothing, even for items already added.
                for (int i = 0; i < jsonArray.length(); i++) {
                    services.add(new ServicesHistoryData((JSONObject) jsonArray.get(i), isDriver));
                }
                // The no-services text appears only when the array parsed with zero elements. An
                // adapter over the empty list is still attached.
                if (services.isEmpty())
                    info.setVisibility(View.VISIBLE);

                progress.setVisibility(View.GONE);
                adapter = new HistoryListAdapter(services);
                recyclerView.setAdapter(adapter);
            } catch (JSONException e) {
                progress.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
            }
        } else {
            // A reply with any other tag is treated like an empty history.
            progress.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onErrorMessage(VolleyError error, String tag) {
        // On a network error, the no-services text stays hidden, so only the toast tells the user
        // what happened.
        progress.setVisibility(View.GONE);
        if (error instanceof NoConnectionError)
            Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation first pops this screen through onBackPressed, then returns the default
        // parent intent.
        onBackPressed();
        return super.getSupportParentActivityIntent();
    }
}

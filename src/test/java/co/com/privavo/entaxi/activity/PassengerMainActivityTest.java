/*
 * Exercises the passenger's map screen. setUp starts Backend, registers a passenger, sets the last
 * known GPS location to Backend's coordinates, and opens the activity, capturing its map through
 * getMapAsync. panTo gives the activity's own Geocoder one address and moves the camera, then
 * drains the main looper and the serial AsyncTask executor so the reverse lookup has run and its
 * result has reached the address field. requestTaxi clicks the request button and returns the
 * dialog shown. The tests combine these to cover a request in the served city, refusals elsewhere
 * or when drivers or the server are missing, and the side drawer.
 */
package co.com.privavo.entaxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PassengerMainActivityTest {

    /**
     * The dialog message expected both before any pan and after a pan to another city.
     */
    private static final String ONLY_POPAYAN = "enTaxi solo está disponible en Popayán por el momento";
    private PassengerMainActivity main;
    /**
     * Set by the getMapAsync callback in open(); it stays null until the looper has run that
     * callback.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        Backend.passenger(context);
        // The last known GPS fix is set before the activity opens; the first test checks that the
        // camera starts there.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Backend.LATITUDE);
        here.setLongitude(Backend.LONGITUDE);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        open();
    }

    /**
     * Used by setUp and again by a test that changes the location first; each call replaces both
     * main and map.
     */
    private void open() {
        main = Robolectric.buildActivity(PassengerMainActivity.class).setup().get();
        // Idling before and after getMapAsync lets pending main-thread work, including the map
        // callback, run, so map is set when open returns.
        shadowOf(getMainLooper()).idle();
        ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map = ready);
        shadowOf(getMainLooper()).idle();
    }

    /** The user pans the map to the centre, where the geocoder finds an address in the city given. */
    private void panTo(String city) throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Calle 5 # 4 - 20");
        address.setLocality(city);
        // The activity's private geocoder field is read by reflection so the shadow result goes on
        // the very Geocoder instance the activity uses; renaming that field breaks this helper.
        Field geocoder = PassengerMainActivity.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(main)).setFromLocation(List.of(address));
        // Moving the camera to Backend's point at zoom 17 is what starts the lookup.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Backend.LATITUDE, Backend.LONGITUDE), 17));
        shadowOf(getMainLooper()).idle();
        CountDownLatch geocoded = new CountDownLatch(1); // the geocoder's serial background thread
        // A task on SERIAL_EXECUTOR runs only after the tasks queued before it, so once the latch
        // opens, the lookup queued by the camera move has finished; the last idle then delivers
        // its result to the UI.
        AsyncTask.SERIAL_EXECUTOR.execute(geocoded::countDown);
        geocoded.await();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the latest AlertDialog; if the click showed none, it may be an older dialog from the
     * same test.
     */
    private AlertDialog requestTaxi() {
        main.findViewById(R.id.button_request_service).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void requestInPopayanWaitsForDriver() throws Exception {
        // The camera starts at the location set in setUp.
        assertEquals(Backend.LONGITUDE, map.getCameraPosition().target.longitude, 1e-9);
        Backend.driver();
        panTo("Popayán");
        // The address line "Calle 5 # 4 - 20" appears cut to "Calle 5 # 4", and this shorter form
        // is what the server stores below.
        assertEquals("Calle 5 # 4", ((EditText) main.findViewById(R.id.input_direction)).getText().toString());

        AlertDialog dialog = requestTaxi();
        ((EditText) dialog.findViewById(R.id.input_dialog_sector)).setText("Centro");
        // The sector typed into the dialog is sent with the request and appears in the server's
        // record.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until Backend.next reports an activity started by main; the intent itself is then
        // read with getNextStartedActivity.
        Backend.waitFor(() -> Backend.next(main) != null);
        Intent standby = shadowOf(main).getNextStartedActivity();
        assertEquals(StandbyActivity.class.getName(), standby.getComponent().getClassName());
        // Querying as driver 1 returns service 1 with the short address and the sector, which
        // confirms what the request sent.
        assertEquals("{\"id\":\"1\",\"ubicacion\":\"Calle 5 # 4\",\"barrio\":\"Centro\"}",
                Backend.post("/entaxi3/index.php/taxista_agregarServicio/obtener_taxista", "id", "1"));
        assertEquals("1", standby.getStringExtra("idservicio"));
    }

    @Test
    public void withoutLastLocationPanningFindsTheAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the last known location before reopening covers a start with no fix; the pan
        // alone must then fill the address.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        open();
        panTo("Popayán");
        assertEquals("Calle 5 # 4", ((EditText) main.findViewById(R.id.input_direction)).getText().toString());
    }

    @Test
    public void onlyPopayanWithDriversAndServerIsServed() throws Exception {
        // Before any pan, and after a pan to Cali, the dialog carries the same refusal.
        assertEquals(ONLY_POPAYAN, shadowOf(requestTaxi()).getMessage());
        panTo("Cali");
        assertEquals(ONLY_POPAYAN, shadowOf(requestTaxi()).getMessage());

        panTo("Popayán");
        // In Popayán but with no driver posted, confirming ends on the no-drivers toast and starts
        // nothing.
        requestTaxi().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> main.getString(R.string.error_nodrivers).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, Backend.next(main));

        // With the server stopped, the same confirmation ends on the no-connection toast instead.
        Backend.stop();
        requestTaxi().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> main.getString(R.string.error_no_connection).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void drawerOpensProfileHistoryAndLogsOut() {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer positions: 0 opens the profile, 1 opens the history with the driver flag false,
        // and 3 logs out and finishes.
        drawer.performItemClick(null, 0, 0);
        assertEquals(ProfileActivity.class.getName(), Backend.next(main));
        // Clears the started list so the next read sees the history intent and not the profile
        // one.
        shadowOf(main).clearNextStartedActivities();
        drawer.performItemClick(null, 1, 1);
        // The default of true makes the check fail if the extra is missing.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("taxista", true));

        drawer.performItemClick(null, 3, 3);
        assertFalse(AppData.isLogin(main, AppData.EMAIL));
        assertTrue(main.isFinishing());
    }
}

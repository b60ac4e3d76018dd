/*
 * Exercises the driver's main screen against a local backend on which driver 1 is logged in and
 * available and a passenger is registered. The driver's name and service count are preset in
 * AppData. An offer reaches the screen only after a passenger posts a request and the simulated
 * GPS reports a new position. That is why the helpers chain Backend.service, locate and a wait on
 * the latest dialog. The tests cover the availability toggle, accepting and refusing offers,
 * recreation, the drawer and background notifications.
 */
package co.com.privavo.entaxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverMainActivityTest {

    /**
     * For service 1 this path answers "1" while no driver has it, and a JSON object with the
     * driver's id and chosen time once it is accepted.
     */
    private static final String FIND_SERVICE = "/entaxi3/index.php/taxista2/preguntar_servicio";
    private ActivityController<DriverMainActivity> controller;
    private DriverMainActivity main;
    private String passenger;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        Backend.driver();
        passenger = Backend.register();
        AppData.setData(context, AppData.ID, "1");
        AppData.setData(context, AppData.NAME, "Pedro");
        AppData.setData(context, AppData.LASTNAME, "Gómez");
        AppData.setData(context, AppData.NO_SERVICES, "3");
        // Gives every media source a 100 ms length and no preparation delay, so any sound the
        // screen plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(DriverMainActivity.class).setup();
        main = controller.get();
        // Runs whatever the screen posted during setup before a test starts.
        shadowOf(getMainLooper()).idle();
    }

    /** The device reports the driver's position, 7 s after the last one. */
    private void locate() {
        // Moving the clock 7 s ahead gives the fix a later time than the previous one. The fix
        // sits 0.001 degrees north of the service point, the same spot Backend.driver reports.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        here.setLatitude(Backend.LATITUDE + 0.001);
        here.setLongitude(Backend.LONGITUDE);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** A passenger asks for a taxi; the driver's next position brings the offer. */
    private AlertDialog offer() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Backend.service(passenger);
        locate();
        // An earlier offer's dialog stays the latest until a new one appears, so the wait compares
        // against it.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The message joins the ubicacion and barrio fields that Backend.service posts.
        assertEquals("Dirección: Calle 5 # 4\nBarrio: Centro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void toggle(ToggleButton toggle) throws Exception {
        toggle.performClick();
        // The sleep gives the click's background work time to finish before idle runs what it
        // posted to the main thread.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void availabilityFollowsTheToggle() throws Exception {
        assertEquals("Pedro Gómez", ((TextView) main.findViewById(R.id.text_driver_name)).getText().toString());
        assertEquals("No. carreras: 3", ((TextView) main.findViewById(R.id.text_number_services)).getText().toString());
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButton);
        // The driver starts available, so the first click turns availability off.
        toggle(toggle);
        assertFalse(toggle.isChecked());
        // Backend.service answers "0" when no driver is available. Once availability is back, the
        // next request gets id "1", so the refused one created no service.
        assertEquals("0", Backend.service(passenger));
        toggle(toggle);
        assertTrue(toggle.isChecked());
        assertEquals("1", Backend.service(passenger));
    }

    /** Once its client connects, the new screen is tracked as well as the first one. */
    @Test
    public void decliningBeforeLocationConnectsWaitsForIt() {
        // Only create runs, so the location client has not connected yet when the offer is
        // declined.
        DriverMainActivity early = Robolectric.buildActivity(DriverMainActivity.class).create().get();
        early.onNegativeClick(null, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(getMainLooper()).idle();
        // The two listeners expected are the setUp screen's and this one's, which is added once
        // idle lets its client connect.
        assertEquals(2, shadowOf((LocationManager) early.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
    }

    @Test
    public void offerOutlivesRecreation() throws Exception {
        offer();
        // Recreation replaces the activity with a new instance, which must show the pending offer
        // again.
        controller.recreate();
        assertEquals("Nuevo Servicio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void acceptedServiceWithTimeOpensTheTrip() throws Exception {
        AlertDialog offer = offer();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) time.findViewById(R.id.numberpicker)).setValue(7);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Acceptance and the time request finish asynchronously, so the test waits for the started
        // intent rather than checking at once.
        Backend.waitFor(() -> Backend.next(main) != null);
        Intent trip = shadowOf(main).getNextStartedActivity();
        assertEquals(DriverOnServiceActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals("Calle 5 # 4", trip.getStringExtra("info servicio"));
        assertEquals("Centro", trip.getStringExtra("barrio"));
        assertEquals("{\"idtaxista\":\"1\",\"tiempo\":\"7\"}", Backend.post(FIND_SERVICE, "idservicio", "1"));
    }

    @Test
    public void declinedOrWithdrawnServiceIsNotTaken() throws Exception {
        offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Backend.waitFor(() -> main.getString(R.string.service_rejected).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the service is still unassigned, which this path reports as "1".
        assertEquals("1", Backend.post(FIND_SERVICE, "idservicio", "1"));

        AlertDialog offer = offer();
        // The passenger withdraws the second service while its offer is open, so accepting it
        // shows the unavailable message and no trip screen starts.
        Backend.post("/entaxi3/index.php/pasajeroCancelarServicio/cancelar_servicio", "idservicio", "2");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> main.getString(R.string.service_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, Backend.next(main));
    }

    @Test
    public void drawerOpensHistoryAndLogsOutUnavailable() throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 0, 0);
        // Item 0 opens the history with the taxista extra set to true.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("taxista", false));
        // Item 2 logs out: it clears the stored id and finishes the screen. After the pause, new
        // requests find no driver.
        drawer.performItemClick(null, 2, 2);
        assertFalse(AppData.isLogin(main, AppData.ID));
        assertTrue(main.isFinishing());
        Thread.sleep(300);
        assertEquals("0", Backend.service(passenger));
    }

    @Test
    public void offerInBackgroundNotifies() throws Exception {
        // Pausing and stopping puts the screen in the background, where the offer is expected as
        // notification id 1.
        controller.pause().stop();
        Backend.service(passenger);
        locate();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals("Nuevo Servicio", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
    }
}

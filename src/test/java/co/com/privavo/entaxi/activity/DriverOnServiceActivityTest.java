/*
 * Tests the driver's trip screen for service 1, accepted by driver 1 on a fresh local backend,
 * with the pickup address and neighbourhood passed as extras. setUp waits until the arrival button
 * is enabled before any test runs. The tests follow position reports, cancellation by the
 * passenger and by the driver, and arrival with its service count and next screen. They also cover
 * an unknown service, an early Back press, a failed cancel and logout.
 */
package co.com.privavo.entaxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverOnServiceActivityTest {

    private DriverOnServiceActivity trip;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.driver();
        Backend.service(Backend.register());
        Backend.post("/entaxi3/index.php/taxista_aceptarServicio2/aceptar", "idtaxista", "1", "idservicio", "1");
        trip = Robolectric.buildActivity(DriverOnServiceActivity.class, new Intent().putExtra("idtaxista", "1")
                .putExtra("idservicio", "1").putExtra("info servicio", "Calle 5 # 4").putExtra("barrio", "Centro")).setup().get();
        // Each test begins only after this wait, so the passenger details it asserts have already
        // been loaded.
        Backend.waitFor(() -> trip.findViewById(R.id.ya_llegue).isEnabled());
    }

    private String text(int id) {
        return ((TextView) trip.findViewById(id)).getText().toString();
    }

    /** The device reports a new position, 10 s after the last one. */
    private void locate() {
        // The 10 s advance gives each fix a newer time; latitude 2.45 is the value the first test
        // later finds stored for the driver.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        here.setLatitude(2.45);
        here.setLongitude(Backend.LONGITUDE);
        shadowOf((LocationManager) trip.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void drivesToPassengerUntilCancelled() throws Exception {
        assertEquals("Ana Ruiz", text(R.id.text_passenger_name));
        assertEquals("Calle 5 # 4", text(R.id.text_passenger_location));
        assertEquals("Centro", text(R.id.text_passenger_sector));
        assertEquals(View.VISIBLE, trip.findViewById(R.id.text_passenger_sector_label).getVisibility());
        assertEquals(0, ((RatingBar) trip.findViewById(R.id.ratingBar2)).getRating(), 0);

        locate();
        // Polls the backend until the reported position appears, which shows the fix reached the
        // server.
        Backend.waitFor(() -> Backend.post("/entaxi3/index.php/taxista_informacion/get_taxista_id",
                "idtaxista", "1", "idservicio", "1").contains("\"latitud\":\"2.45\""));
        // The passenger cancels on the server, and the screen learns of it with its next position
        // report, hence the second locate.
        Backend.post("/entaxi3/index.php/pasajeroCancelarServicio/cancelar_servicio", "idservicio", "1");
        locate();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("El servicio fue cancelado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting the cancellation dialog closes the trip screen.
        assertTrue(trip.isFinishing());
    }

    @Test
    public void arrivalCountsTheServiceAndOpensFinish() throws Exception {
        trip.findViewById(R.id.ya_llegue).performClick();
        Backend.waitFor(trip::isFinishing);
        // After one arrival the stored count reads "1", and a main screen built afterwards shows
        // that same value.
        assertEquals("1", AppData.getNoServices(trip));
        Intent finish = shadowOf(trip).getNextStartedActivity();
        assertEquals(DriverFinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals("3", finish.getStringExtra("idpasajero"));
        // The finish screen receives the passenger and service ids as extras.
        assertEquals("1", finish.getStringExtra("idservicio"));

        Activity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        assertEquals("No. carreras: 1", ((TextView) main.findViewById(R.id.text_number_services)).getText().toString());
    }

    @Test
    public void unknownPassengerStillLetsTheDriverArrive() throws Exception {
        // Service 9 was never created and no driver id is given, yet the arrival button still
        // becomes enabled, which is all this test checks.
        Activity unknown = Robolectric.buildActivity(DriverOnServiceActivity.class, new Intent().putExtra("idservicio", "9")).setup().get();
        Backend.waitFor(() -> unknown.findViewById(R.id.ya_llegue).isEnabled());
    }

    @Test
    public void backBeforeLocationConnectsLeaves() {
        // Built with create only, so location never connects; Back must still finish the screen.
        Activity early = Robolectric.buildActivity(DriverOnServiceActivity.class, new Intent().putExtra("idservicio", "1")).create().get();
        early.onBackPressed();
        assertTrue(early.isFinishing());
    }

    @Test
    public void failedCancelKeepsSendingPosition() throws Exception {
        // With the backend stopped the cancel fails with a connection error, and the screen keeps
        // its single location listener.
        Backend.stop();
        trip.findViewById(R.id.button_cancel_service_driver).performClick();
        Backend.waitFor(() -> trip.getString(R.string.error_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shadowOf((LocationManager) trip.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
    }

    @Test
    public void cancelButtonCancelsTheService() throws Exception {
        trip.findViewById(R.id.button_cancel_service_driver).performClick();
        Backend.waitFor(trip::isFinishing);
        // After the driver cancels, service 1 reads "1" again, the same answer as an unassigned
        // service.
        assertEquals("1", Backend.post("/entaxi3/index.php/taxista2/preguntar_servicio", "idservicio", "1"));
    }

    @Test
    public void menuLogsOut() {
        // Stores an id first so the logout has something to clear.
        AppData.setData(trip, AppData.ID, "1");
        shadowOf(trip).clickMenuItem(R.id.action_logout);
        assertFalse(AppData.isLogin(trip, AppData.ID));
        assertTrue(trip.isFinishing());
    }
}

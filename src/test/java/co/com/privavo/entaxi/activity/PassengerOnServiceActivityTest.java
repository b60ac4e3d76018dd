/*
 * Follows a passenger's service while it runs. setUp starts Backend, creates a driver and a
 * passenger with service 1, and posts its acceptance by driver 1. It then opens
 * PassengerOnServiceActivity with both ids, keeping the controller so tests can pause, stop or
 * destroy the activity. Each test posts a driver-side change to Backend and runs the main looper
 * for several seconds so the activity's scheduled checks run and see the change. The tests cover
 * the estimated time, arrival with the rating screen, cancellation by the driver or the passenger,
 * arrival while in the background, and logout.
 */
package co.com.privavo.entaxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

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
public class PassengerOnServiceActivityTest {

    /**
     * Path prefix shared by every server call in these tests.
     */
    private static final String SERVICE = "/entaxi3/index.php/";
    /**
     * Kept so lifecycle steps can be driven after setup.
     */
    private ActivityController<PassengerOnServiceActivity> controller;
    private PassengerOnServiceActivity onService;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.driver();
        Backend.service(Backend.passenger(RuntimeEnvironment.getApplication()));
        Backend.post(SERVICE + "taxista_aceptarServicio2/aceptar", "idtaxista", "1", "idservicio", "1");
        // Every data source gets media info with a 100 ms duration and no preparation delay, so
        // any media player the activity creates can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(PassengerOnServiceActivity.class,
                new Intent().putExtra("idservicio", "1").putExtra("idtaxista", "1")).setup();
        onService = controller.get();
        ((MapFragment) onService.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map = ready);
        // Both conditions are needed: the map comes from an async callback and the driver name
        // from a server reply, and either may arrive last.
        Backend.waitFor(() -> map != null && ((TextView) onService.findViewById(R.id.text_driver_name)).length() > 0);
    }

    private String text(int id) {
        return ((TextView) onService.findViewById(id)).getText().toString();
    }

    @Test
    public void followsDriverUntilArrivalThenRates() throws Exception {
        assertEquals("Taxista: Pedro Gómez", text(R.id.text_driver_name));
        assertEquals("Placas: ABC123", text(R.id.text_placas));
        assertEquals("Celular: 3001112233", text(R.id.text_cel));
        // The camera target is expected 0.001 degrees of latitude above Backend.LATITUDE.
        assertEquals(Backend.LATITUDE + 0.001, map.getCameraPosition().target.latitude, 1e-9);

        Backend.post(SERVICE + "taxista_tiempoEstimado/tiempoEstimado", "idservicio", "1", "tiempo", "7");
        // Ten seconds of looper time let the scheduled work run; the text becomes visible only
        // after the reply, which the following wait allows for.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Backend.waitFor(() -> onService.findViewById(R.id.text_time).getVisibility() == View.VISIBLE);
        // The posted value 7 is shown as "Tiempo: 7 min".
        assertEquals("Tiempo: 7 min", text(R.id.text_time));

        Backend.post(SERVICE + "taxista_yaLlegue/yaLlegue", "idservicio", "1", "idtaxista", "1");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("El taxista ha llegado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent finish = shadowOf(onService).getNextStartedActivity();
        // The plate reaches the rating screen through the intent.
        assertEquals("ABC123", finish.getStringExtra("placa"));

        // The finish intent is used as it is to open the rating screen, so that screen is checked
        // with the data the service screen passed on.
        PassengerFinishActivity rate = Robolectric.buildActivity(PassengerFinishActivity.class, finish).setup().get();
        assertEquals("Taxista: Pedro Gómez", ((TextView) rate.findViewById(R.id.text_driver_name)).getText().toString());
        RatingBar bar = (RatingBar) rate.findViewById(R.id.ratingBar);
        bar.setRating(4);
        // Once a rating is set, the bar becomes indicator-only so it cannot be changed again; the
        // success toast shows the rating was then sent.
        assertTrue(bar.isIndicator());
        Backend.waitFor(() -> "Calificación exitosa".equals(ShadowToast.getTextOfLatestToast()));
        // The 4-star rating is read back as "4.0" from the history of passenger "3".
        assertTrue(Backend.post(SERVICE + "pasajero_historial/historial", "idpasajero", "3")
                .contains("\"calificacion\":\"4.0\""));
    }

    /**
     * Posts a driver action for service 1, then runs six seconds of looper time so the activity's
     * next check can pick it up.
     */
    private void driverPost(String path) throws Exception {
        Backend.post(SERVICE + path, "idservicio", "1", "idtaxista", "1");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void driverCancellingShowsDialogThenGoesBack() throws Exception {
        driverPost("taxista_cancelarServicio/cancelar_servicio");
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("El servicio fue cancelado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming the cancellation dialog finishes the screen.
        assertTrue(onService.isFinishing());
    }

    @Test
    public void arrivalInBackgroundNotifies() throws Exception {
        // Paused and stopped, the activity must report the arrival through notification 1 instead
        // of a dialog.
        controller.pause().stop();
        driverPost("taxista_yaLlegue/yaLlegue");
        NotificationManager notifications = (NotificationManager) onService.getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals("Ya llegó", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The notification's content intent is opened as a new activity, which must then show the
        // arrival dialog.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        Robolectric.buildActivity(PassengerOnServiceActivity.class, tap).setup();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void closedScreenStopsAskingForArrivalTime() throws Exception {
        Backend.post(SERVICE + "taxista_tiempoEstimado/tiempoEstimado", "idservicio", "1", "tiempo", "7");
        // Destroying the activity must stop the time requests. After ten looper seconds, a real
        // half-second sleep for any reply still in flight, and a final idle, the time view is
        // still hidden.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, onService.findViewById(R.id.text_time).getVisibility());
    }

    @Test
    public void cancelButtonCancelsTheService() throws Exception {
        onService.findViewById(R.id.button_cancel_service_final).performClick();
        Backend.waitFor(onService::isFinishing);
        // The server then answers "0" to the driver lookup for service 1.
        assertEquals("0", Backend.post(SERVICE + "taxista_informacion/get_taxista_id", "idservicio", "1", "idtaxista", "1"));
    }

    @Test
    public void menuLogsOut() {
        // Logout from the options menu clears the stored email and finishes; no server reply is
        // waited for.
        shadowOf(onService).clickMenuItem(R.id.action_logout);
        assertFalse(AppData.isLogin(onService, AppData.EMAIL));
        assertTrue(onService.isFinishing());
    }
}

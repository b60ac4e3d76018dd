package co.com.privavo.entaxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class StandbyActivityTest {

    private StandbyActivity standby;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.driver();
        String service = Backend.service(Backend.passenger(RuntimeEnvironment.getApplication()));
        standby = Robolectric.buildActivity(StandbyActivity.class,
                new Intent().putExtra("idservicio", service)).setup().get();
    }

    @Test
    public void acceptedServiceOpensDriverTracking() throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertNull(Backend.next(standby));
        Backend.post("/entaxi3/index.php/taxista_aceptarServicio2/aceptar", "idtaxista", "1", "idservicio", "1");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Backend.waitFor(standby::isFinishing);
        Intent onService = shadowOf(standby).getNextStartedActivity();
        assertEquals(PassengerOnServiceActivity.class.getName(), onService.getComponent().getClassName());
        assertEquals("1", onService.getStringExtra("idtaxista"));
        assertEquals("1", onService.getStringExtra("idservicio"));
    }

    @Test
    public void noDriverLeftOrCancelLeavesTheScreen() throws Exception {
        Backend.post("/entaxi3/index.php/taxista_rechazarServicio/rechazar", "idtaxista", "1");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No hay taxistas disponibles", shadowOf(dialog).getMessage());
        assertFalse(standby.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(standby.isFinishing());
    }

    @Test
    public void cancelButtonCancelsTheService() throws Exception {
        standby.findViewById(R.id.button_cancel_service).performClick();
        Backend.waitFor(standby::isFinishing);
        assertEquals("1", Backend.post("/entaxi3/index.php/taxista2/preguntar_servicio", "idservicio", "1"));
    }
}

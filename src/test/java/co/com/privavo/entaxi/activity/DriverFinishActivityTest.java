/*
 * Tests the driver's end-of-service screen against a freshly started local backend. On that
 * backend, driver 1 has accepted and reached service 1 for a newly registered passenger. setUp
 * replays those server steps in order (registration, request, acceptance, arrival) and then builds
 * the activity with the same ids as extras. The tests check the passenger-code dialog, the
 * two-digit input check and a single rating that the backend stores.
 */
package co.com.privavo.entaxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverFinishActivityTest {

    private DriverFinishActivity finish;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.driver();
        String passenger = Backend.register();
        Backend.service(passenger);
        // Both calls name service 1, the first service created on the fresh backend, so they must
        // follow Backend.service.
        Backend.post("/entaxi3/index.php/taxista_aceptarServicio2/aceptar", "idtaxista", "1", "idservicio", "1");
        Backend.post("/entaxi3/index.php/taxista_yaLlegue/yaLlegue", "idtaxista", "1", "idservicio", "1");
        finish = Robolectric.buildActivity(DriverFinishActivity.class, new Intent().putExtra("idservicio", "1")
                .putExtra("idtaxista", "1").putExtra("idpasajero", passenger)).setup().get();
    }

    /** Sends the code and closes the dialog that answers it; returns the dialog's message. */
    private CharSequence sendCode(String code) throws Exception {
        // Kept so the wait ends only when a different dialog becomes the latest, since an earlier
        // call's dialog stays reachable.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) finish.findViewById(R.id.input_code)).setText(code);
        finish.findViewById(R.id.button_send_code).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK lets the screen act on the answer, and idling the looper runs what the press
        // posted before the finishing state is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void passengersCodeIsVerifiedThenBack() throws Exception {
        // A wrong code leaves the screen open; the accepted code finishes it.
        assertEquals("El código de pasajero no coincide", sendCode("12"));
        assertFalse(finish.isFinishing());
        assertEquals("Código de pasajero verificado", sendCode("67"));
        assertTrue(finish.isFinishing());
    }

    @Test
    public void codeMustHaveTwoDigits() {
        EditText code = (EditText) finish.findViewById(R.id.input_code);
        code.setText("678");
        finish.findViewById(R.id.button_send_code).performClick();
        // Three digits fail the local check, so the error is set right away, with no request and
        // no wait.
        assertEquals("El código debe ser de 2 digitos", code.getError().toString());
    }

    @Test
    public void passengerIsRatedOnce() throws Exception {
        RatingBar bar = (RatingBar) finish.findViewById(R.id.ratingBar3);
        bar.setRating(5);
        // The bar locks on the change itself, before any reply arrives.
        assertTrue(bar.isIndicator());
        Backend.waitFor(() -> "Calificación exitosa".equals(ShadowToast.getTextOfLatestToast()));
        // The backend keeps this passenger's rating as the text "5.0".
        assertTrue(Backend.post("/entaxi3/index.php/pasajero_datos/get_pasajero", "idservicio", "1")
                .contains("\"calificacion\":\"5.0\""));
    }
}

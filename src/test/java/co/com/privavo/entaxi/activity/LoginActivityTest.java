/*
 * Exercises the login form on a LoginActivity built fresh for each test against a started Backend.
 * logIn types the email and password, clicks the button, waits until the activity finishes or a
 * toast appears, and then reports which screen was started. The successful logins are checked for
 * the screen chosen and the AppData values written. The last test covers a refused password and
 * the required-field check.
 */
package co.com.privavo.entaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String logIn(String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // Either outcome ends the wait: finishing marks a success and a toast marks a refusal.
        Backend.waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Returns null when the login started nothing, as happens with a refused password.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void passengerLandsOnPassengerScreen() throws Exception {
        // Registers the passenger on the server first; the returned id is what AppData must hold
        // after the login.
        String id = Backend.post("/entaxi2/index.php/pasajero/registro", "nombre", "Ana", "apellido", "Ruiz",
                "celular", "3001234567", "correo", "ana@correo.co", "contrasena", "secreta");
        assertEquals(PassengerMainActivity.class.getName(), logIn("ana@correo.co", "secreta"));
        assertEquals(id, AppData.getId(login));
        assertEquals("false", AppData.isTaxiDriver(login, AppData.DRIVER));
    }

    @Test
    public void driverLandsOnDriverScreen() throws Exception {
        // The Backend.DRIVER credentials are used with no driver setup call in this test.
        assertEquals(DriverMainActivity.class.getName(), logIn(Backend.DRIVER, Backend.DRIVER_PASSWORD));
        assertEquals("true", AppData.isTaxiDriver(login, AppData.DRIVER));
        // A driver login also stores "0" as the no-services value.
        assertEquals("0", AppData.getNoServices(login));
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        // A wrong password starts nothing, shows the login error toast, and leaves no email stored
        // as logged in.
        assertNull(logIn(Backend.DRIVER, "otra"));
        assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertFalse(AppData.isLogin(login, AppData.EMAIL));

        // With the password emptied, the click is refused by the form itself: the field error is
        // read right after performClick, without waiting on Backend.
        EditText password = (EditText) login.findViewById(R.id.input_password);
        password.setText("");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.error_required), password.getError().toString());
    }
}

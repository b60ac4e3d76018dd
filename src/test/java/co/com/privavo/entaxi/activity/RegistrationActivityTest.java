/*
 * Tests sign-up through a RegistrationActivity opened from the login screen's link. fill types the
 * six fields in a fixed order, and error reads a field's error text or null. A valid sign-up with
 * the terms accepted finishes the screen, opens the passenger screen, and stores the name and
 * email in AppData. An email already on the server is refused with a toast and the form stays. The
 * local checks run before any request, with the terms check first.
 */
package co.com.privavo.entaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
public class RegistrationActivityTest {

    private RegistrationActivity registration;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_register).performClick();
        registration = Robolectric.buildActivity(RegistrationActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * The two arrays pair each field id with its value by index, so they must keep the same length
     * and order.
     */
    private void fill(String email, String password, String passwordDos) {
        int[] ids = {R.id.input_name, R.id.input_lastname, R.id.input_cel, R.id.input_email,
                R.id.input_password, R.id.input_password_dos};
        String[] values = {"Ana", "Ruiz", "3001234567", email, password, passwordDos};
        for (int i = 0; i < ids.length; i++) ((EditText) registration.findViewById(ids[i])).setText(values[i]);
    }

    /**
     * Returns null instead of failing when the field has no error, so tests can assert that it is
     * absent.
     */
    private String error(int id) {
        CharSequence error = ((EditText) registration.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void newPassengerLandsOnPassengerScreen() throws Exception {
        fill("ana@correo.co", "secreta", "secreta");
        ((CheckBox) registration.findViewById(R.id.checkBox_terms)).setChecked(true);
        registration.findViewById(R.id.button_register).performClick();
        Backend.waitFor(registration::isFinishing);
        assertEquals(PassengerMainActivity.class.getName(),
                shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana", AppData.getData(registration).get(AppData.NAME));
        assertEquals("ana@correo.co", AppData.getData(registration).get(AppData.EMAIL));
    }

    @Test
    public void takenEmailIsRefused() throws Exception {
        // A passenger with the same email is registered first, directly on the server, so the
        // form's request collides with it.
        Backend.post("/entaxi2/index.php/pasajero/registro", "nombre", "Otra", "apellido", "Ana",
                "celular", "3000000000", "correo", "ana@correo.co", "contrasena", "secreta");
        fill("ana@correo.co", "secreta", "secreta");
        ((CheckBox) registration.findViewById(R.id.checkBox_terms)).setChecked(true);
        registration.findViewById(R.id.button_register).performClick();
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The refusal reuses the login error string.
        assertEquals(registration.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.wrapper_register).getVisibility());
        assertFalse(registration.isFinishing());
    }

    @Test
    public void termsAndFieldsAreCheckedBeforeSending() {
        // Fills in an invalid email, a four-character password and a repeat that does not match,
        // with the terms box still unchecked.
        fill("ana.correo.co", "1234", "12345");
        registration.findViewById(R.id.button_register).performClick();
        // Without the terms accepted only the toast appears and the email error stays null, so the
        // terms check comes before the field checks.
        assertEquals(registration.getString(R.string.accept_temrs), ShadowToast.getTextOfLatestToast());
        assertNull(error(R.id.input_email));

        ((CheckBox) registration.findViewById(R.id.checkBox_terms)).setChecked(true);
        // With the terms accepted, the same input now marks the email, password and repeat fields
        // and leaves the valid name alone; the progress bar stays hidden since nothing is sent.
        registration.findViewById(R.id.button_register).performClick();
        assertEquals(registration.getString(R.string.error_email_invalid), error(R.id.input_email));
        assertEquals(registration.getString(R.string.error_password_invalid), error(R.id.input_password));
        assertEquals(registration.getString(R.string.error_password_nosimilar), error(R.id.input_password_dos));
        assertNull(error(R.id.input_name));
        assertEquals(View.GONE, registration.findViewById(R.id.progressbar_register).getVisibility());

        // The terms link opens TermsActivity, which must show the text_terms string.
        registration.findViewById(R.id.link_terms).performClick();
        Activity terms = Robolectric.buildActivity(TermsActivity.class,
                shadowOf(registration).getNextStartedActivity()).setup().get();
        assertEquals(terms.getString(R.string.text_terms),
                ((TextView) terms.findViewById(R.id.text_terms)).getText().toString());
    }
}

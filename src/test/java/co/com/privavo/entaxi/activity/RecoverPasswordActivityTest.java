/*
 * Opens password recovery the way a user would, through the link on a fresh login screen, and
 * checks both outcomes against Backend. A known email finishes the screen with a toast and changes
 * the stored password. An unknown email marks the field with an error and leaves the form shown.
 */
package co.com.privavo.entaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordActivityTest {

    private RecoverPasswordActivity recover;
    private EditText email;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_recover).performClick();
        // The intent that the login link started is reused to build the recovery screen, so the
        // link's target is tested too.
        recover = Robolectric.buildActivity(RecoverPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        email = (EditText) recover.findViewById(R.id.input_mail_recover);
    }

    @Test
    public void knownEmailGetsNewPassword() throws Exception {
        email.setText(Backend.DRIVER);
        recover.findViewById(R.id.button_recover).performClick();
        Backend.waitFor(recover::isFinishing);
        assertEquals(recover.getString(R.string.text_recover_password), ShadowToast.getTextOfLatestToast());
        // The old driver password is then sent straight to the server's login path, which is
        // expected to answer "-1".
        assertEquals("-1", Backend.post("/entaxi2/index.php/login/session",
                "correo", Backend.DRIVER, "contrasena", Backend.DRIVER_PASSWORD));
    }

    @Test
    public void unknownEmailShowsError() throws Exception {
        email.setText("nadie@correo.co");
        recover.findViewById(R.id.button_recover).performClick();
        Backend.waitFor(() -> email.getError() != null);
        assertEquals(recover.getString(R.string.error_recover_password), email.getError().toString());
        // The wrapper stays visible so the address can be corrected.
        assertEquals(View.VISIBLE, recover.findViewById(R.id.wrapper_recover).getVisibility());
    }
}

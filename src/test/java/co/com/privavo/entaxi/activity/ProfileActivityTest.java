/*
 * Checks the profile screen against Backend. Values the server holds are loaded into the form, a
 * saved edit reaches both AppData and the server, and a refused or failed save brings the form
 * back with a toast. Each test starts Backend and registers the passenger itself. It then waits on
 * the form wrapper's visibility, which the activity shows once a load or save attempt has ended.
 */
package co.com.privavo.entaxi.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void showsServerDataAndSavesEdits() throws Exception {
        Backend.start();
        String id = Backend.passenger(RuntimeEnvironment.getApplication());
        // The server copy is changed before the screen opens, so the mail and phone shown must
        // come from the server and not from what registration stored.
        Backend.post("/entaxi3/index.php/pasajero_update/editar", "idpasajero", id,
                "correo", "ana.ruiz@correo.co", "celular", "3119998877");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText mail = (EditText) profile.findViewById(R.id.input_mail_profile);
        EditText cel = (EditText) profile.findViewById(R.id.input_cel_profile);
        // The name is checked before any wait, so it is shown at once from local data, while mail
        // and phone appear only after the load.
        assertEquals("Ana Ruiz", ((TextView) profile.findViewById(R.id.text_name_profile)).getText().toString());
        Backend.waitFor(() -> profile.findViewById(R.id.wrapper_profile).getVisibility() == View.VISIBLE);
        assertEquals("3119998877", cel.getText().toString());
        assertEquals("ana.ruiz@correo.co", mail.getText().toString());

        mail.setText("ana@nuevo.co");
        profile.findViewById(R.id.button_save_profile).performClick();
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Datos actualizado correctamente", ShadowToast.getTextOfLatestToast());
        // A successful save also updates the email stored in AppData.
        assertEquals("ana@nuevo.co", AppData.getData(profile).get(AppData.EMAIL));
        // The server record now holds the new mail, the phone from the earlier edit, and a rating
        // of "0".
        assertEquals("{\"id\":\"" + id + "\",\"nombre\":\"Ana\",\"apellido\":\"Ruiz\",\"correo\":\"ana@nuevo.co\","
                        + "\"celular\":\"3119998877\",\"calificacion\":\"0\"}",
                Backend.post("/entaxi3/index.php/pasajero_datos/get_pasajero", "idpasajero", id));
    }

    @Test
    public void refusedOrFailedSaveShowsTheFormAgain() throws Exception {
        Backend.start();
        Backend.passenger(RuntimeEnvironment.getApplication());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View form = profile.findViewById(R.id.wrapper_profile);
        Backend.waitFor(() -> form.getVisibility() == View.VISIBLE);
        ((EditText) profile.findViewById(R.id.input_mail_profile)).setText(Backend.DRIVER);
        // Using the driver's login email as the new mail is expected to be refused by the server.
        profile.findViewById(R.id.button_save_profile).performClick();
        // The form must reappear after a refused save, as it does after the failed one below.
        Backend.waitFor(() -> form.getVisibility() == View.VISIBLE);
        assertEquals("Los datos no se pudieron actualizar", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the same click ends on the no-connection toast.
        Backend.stop();
        profile.findViewById(R.id.button_save_profile).performClick();
        Backend.waitFor(() -> form.getVisibility() == View.VISIBLE);
        assertEquals(profile.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }
}

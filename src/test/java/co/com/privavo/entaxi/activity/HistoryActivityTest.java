/*
 * Drives HistoryActivity against Backend and checks the first row it shows, for a passenger and
 * for a driver, plus the empty and unreachable cases. setUp starts Backend and registers a
 * passenger whose id the tests reuse. firstRow stores a user id in AppData, opens the activity
 * with the driver flag, waits for the progress view to disappear, and then lays the list out so
 * its rows exist. Each test sets up the server state through Backend before calling firstRow,
 * because firstRow only waits after the activity has fully started.
 */
package co.com.privavo.entaxi.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.com.privavo.entaxi.AppData;
import co.com.privavo.entaxi.Backend;
import co.com.privavo.entaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Id that Backend.passenger returns; it serves both as the viewing user and as the owner of
     * the service the first test creates.
     */
    private String passenger;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        passenger = Backend.passenger(RuntimeEnvironment.getApplication());
    }

    /** The history as the user given sees it: the first row, after the list is laid out. */
    private View firstRow(String userId, boolean driver) throws Exception {
        // The id must be stored before the activity is built, because setup() runs the activity's
        // whole start-up and firstRow only waits afterwards.
        AppData.setData(RuntimeEnvironment.getApplication(), AppData.ID, userId);
        Activity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("taxista", driver)).setup().get();
        View progress = history.findViewById(R.id.progress_history);
        // The tests treat a GONE progress view as the end of loading, whether the load worked or
        // failed; the unreachable-server test relies on the failure case too.
        Backend.waitFor(() -> progress.getVisibility() == View.GONE);
        RecyclerView list = (RecyclerView) history.findViewById(R.id.list_history);
        // Measuring the list and laying it out in a 480×800 box makes the RecyclerView create its
        // child rows; until then getChildCount is 0, and line-by-line checks would get the notice
        // view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // With no rows, the no-services notice is returned instead, so every caller gets one view
        // to check.
        return list.getChildCount() == 0 ? history.findViewById(R.id.text_history_noservices) : list.getChildAt(0);
    }

    /**
     * Reads the text of the view with the given id inside a row; a view that is not a TextView
     * fails with ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsArrivedServicesOfPassengerAndDriver() throws Exception {
        // Service 1 of this passenger goes through three posts as driver 1; the last one carries
        // the 4.5 rating that the driver's row shows below.
        Backend.driver();
        Backend.service(passenger);
        Backend.post("/entaxi3/index.php/taxista_aceptarServicio2/aceptar", "idtaxista", "1", "idservicio", "1");
        Backend.post("/entaxi3/index.php/taxista_yaLlegue/yaLlegue", "idtaxista", "1", "idservicio", "1");
        Backend.post("/entaxi3/index.php/calificarPasajero/calificar", "calificacion", "4.5", "idservicio", "1");

        // Seen by the passenger, the row names the driver and shows the plate, so the driver-info
        // wrapper is visible.
        View row = firstRow(passenger, false);
        assertEquals("Pedro Gómez", text(row, R.id.text_history_name));
        assertEquals("ABC123", text(row, R.id.text_history_placas));
        assertEquals("Calle 5 # 4", text(row, R.id.text_history_address));
        assertEquals(View.VISIBLE, row.findViewById(R.id.wrapper_driver_info).getVisibility());

        // Seen by driver 1 with the flag set, the same service names the passenger and shows the
        // rating, and the driver-info wrapper is hidden.
        row = firstRow("1", true);
        assertEquals("Ana Ruiz", text(row, R.id.text_history_name));
        assertEquals("4.5", text(row, R.id.text_history_rating));
        assertEquals(View.GONE, row.findViewById(R.id.wrapper_driver_info).getVisibility());
    }

    @Test
    public void noServicesShowsNotice() throws Exception {
        // No service was created, so firstRow falls back to the notice; checking its id proves
        // that a list row was not returned.
        View notice = firstRow(passenger, false);
        assertEquals(R.id.text_history_noservices, notice.getId());
        assertEquals(View.VISIBLE, notice.getVisibility());
    }

    @Test
    public void unreachableServerEndsTheWait() throws Exception {
        // firstRow waits for the progress view to hide, so this passes only if the failure path
        // also hides it; the toast shows the failure was reported.
        Backend.stop();
        firstRow(passenger, false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks that the launcher waits three seconds, finishes itself, and then starts the login, driver
 * or passenger screen depending on what AppData holds.
 */
package co.com.privavo.entaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import co.com.privavo.entaxi.AppData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Builds a new launcher and runs the main looper for 2900 ms, expecting nothing started yet,
     * then 100 ms more, expecting the launcher to be finishing with one activity started; returns
     * that activity's class name. Each call builds its own launcher, so AppData changes made
     * between calls take effect.
     */
    private String startedAfterThreeSeconds() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesByStoredUser() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so the login screen is expected.
        assertEquals(LoginActivity.class.getName(), startedAfterThreeSeconds());

        AppData.setData(context, AppData.EMAIL, "ana@correo.co");
        AppData.setData(context, AppData.DRIVER, "true");
        assertEquals(DriverMainActivity.class.getName(), startedAfterThreeSeconds());

        // Only the driver flag changes and the stored email stays, so "false" routes to the
        // passenger screen.
        AppData.setData(context, AppData.DRIVER, "false");
        assertEquals(PassengerMainActivity.class.getName(), startedAfterThreeSeconds());
    }
}

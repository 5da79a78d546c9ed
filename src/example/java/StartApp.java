/*
 * Runs the app under Robolectric as a JUnit test, so it works without a device. Preferences are
 * written before the activity is built, so the activity's setup reads the values given on the
 * command line. The wall-clock loop then lets posted work, such as toasts and player callbacks,
 * run until the deadline.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The host's part of a run: writes the app's preferences from -D options (report.url,
 * serial.vendor, serial.product), launches the launcher activity, keeps its main looper going for
 * -Dseconds, then destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws InterruptedException {
        SharedStore store = new SharedStore(RuntimeEnvironment.getApplication());
        if (System.getProperty("report.url") != null) {
            store.setReportServerUrl(System.getProperty("report.url"));
        }
        if (System.getProperty("serial.vendor") != null) {
            // When serial.vendor is given, serial.product must be given too: both values are
            // unboxed into int parameters.
            store.setPrefSerialEventsDevice(Integer.getInteger("serial.vendor"), Integer.getInteger("serial.product"));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Integer.getInteger falls back to 30 when the option is missing, e.g. -Dseconds=5 gives a
        // deadline 5000 ms ahead.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end) {
            // Moves the main looper's clock on by 100 ms and runs the tasks that are due. The
            // sleep keeps real time in step with it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }
}

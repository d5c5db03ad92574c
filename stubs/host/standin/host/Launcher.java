/*
 * Starts the app as a phone's launcher would, under Robolectric, against the backend stand-in on
 * 127.0.0.1 with the Play Store stand-in bound; lets the splash route, then prints the screen the
 * app reached and the texts that screen shows.
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;

import com.ellalio.monicasims.ActivitySplash;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        BackendStandIn backend = Host.startBackend();
        try {
            Host.bindPlayStore();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity splash = Host.launch(ActivitySplash.class, intent);
            Host.waitFor(splash::isFinishing);
            Activity screen = Host.startNext();
            System.out.println("Backend stand-in: " + backend.baseUrl());
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            for (String text : Host.texts(screen)) {
                System.out.println("  " + text);
            }
        } finally {
            backend.stop();
        }
    }
}

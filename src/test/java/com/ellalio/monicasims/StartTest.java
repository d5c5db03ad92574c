/*
 * Checks where the splash screen sends the user. It goes to login after saving the fetched config,
 * to the dashboard when a session is already saved, and to a try-again snackbar when the backend
 * is down. Trying again succeeds once a new backend is running.
 */
package com.ellalio.monicasims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.util.FileManager;

import org.junit.Test;

import standin.host.Host;

/** Job 1: the splash fetches the config and routes. */
public class StartTest extends AppTest {

    @Test
    public void routesToLoginWithTheConfigSaved() {
        Activity screen = startApp();
        assertTrue(screen instanceof ActivityLogin);
        ConfigModel config = (ConfigModel) FileManager.readObjectPref(screen, "GeneralPref", "Config", ConfigModel.class, null);
        assertEquals("star", config.getAuthor_username());
    }

    @Test
    public void routesToTheDashboardWhenASessionIsSaved() {
        // Finishing the dashboard leaves the session saved, so a fresh start skips login.
        signIn("fan", "fan-password").finish();
        assertTrue(startApp() instanceof ActivityDashboard);
    }

    @Test
    public void offersToTryAgainWhenTheBackendIsUnreachable() throws Exception {
        // The backend is stopped before launch so the config fetch fails.
        backend.stop();
        Activity splash = Host.launch(ActivitySplash.class, null);
        Host.waitFor(() -> splash.findViewById(R.id.snackbar_action) != null);
        TextView action = splash.findViewById(R.id.snackbar_action);
        assertEquals(splash.getString(R.string.try_again), action.getText().toString());

        // Replacing the field lets later helpers reach the new server before the retry is clicked.
        backend = Host.startBackend();
        action.performClick();
        Host.waitFor(splash::isFinishing);
        assertTrue(Host.startNext() instanceof ActivityLogin);
    }
}

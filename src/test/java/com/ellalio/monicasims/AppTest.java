package com.ellalio.monicasims;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import standin.backend.BackendStandIn;
import standin.host.Host;
import standin.playstore.PlayStoreStandIn;

/**
 * Each test runs the app against its own backend stand-in, with the Play Store and media provider
 * stand-ins in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendStandIn backend;
    protected PlayStoreStandIn store;

    @Before
    public void startHost() throws IOException {
        backend = Host.startBackend();
        store = Host.bindPlayStore();
        Host.registerMediaProvider();
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    /** The splash fetches the config and routes to login; the user signs in there. */
    protected ActivityDashboard signIn(String username, String password) {
        ActivityLogin login = (ActivityLogin) startApp();
        type(login, R.id.wrapper_username, username);
        type(login, R.id.wrapper_password, password);
        login.signIn(null);
        return (ActivityDashboard) Host.startNext();
    }

    /** Launches the splash as the phone's launcher does and starts the screen it routes to. */
    protected Activity startApp() {
        Activity splash = Host.launch(ActivitySplash.class, new Intent(Intent.ACTION_MAIN));
        Host.waitFor(splash::isFinishing);
        return Host.startNext();
    }

    protected static void type(Activity activity, int wrapperId, String text) {
        ((TextInputLayout) activity.findViewById(wrapperId)).getEditText().setText(text);
    }

    protected static void waitForToast(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the list shows at least count rows, laid out. */
    protected static RecyclerView waitForRows(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() >= count && list.getChildCount() > 0);
        return list;
    }
}

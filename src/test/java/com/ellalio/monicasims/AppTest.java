package com.ellalio.monicasims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.util.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

    /** The row at position, scrolled into view and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The session cookie the app saved when it signed in. */
    protected static String cookie(Context context) {
        return ((AuthCookieModel) FileManager.readObjectPref(context, "GeneralPref", "AuthCookie", AuthCookieModel.class, null)).getCookie();
    }

    protected static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The backend stand-in's answer to a GET of path. */
    protected String get(String path) {
        return new String(fetch(backend.baseUrl() + path), StandardCharsets.UTF_8);
    }
}

/*
 * Checks how the fan's feed handles each access level: free, premium and exclusive images and
 * videos, buying a subscription, logging out and the customer-service mail. Picasso's logging is
 * switched on before each test, so requested() can tell from the "Picasso" log tag which image
 * addresses the app asked for, and media() builds those addresses with the URL-encoded session
 * cookie. next() polls the application's queue of started activities until one appears and checks
 * its target class, so it also covers screens that start after a delay.
 */
package com.ellalio.monicasims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.util.FileManager;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import standin.host.Host;

/** Jobs 8, 9, 10, 18 and 19: images, videos, subscription, log out, customer service. */
public class PostTest extends AppTest {

    @Before
    public void logImageRequests() {
        // Runs before each test so Picasso's request log is there for requested() to read.
        Picasso.with(RuntimeEnvironment.getApplication()).setLoggingEnabled(true);
    }

    /** Job 8: free opens at once, premium after the ad, exclusive asks to subscribe. */
    @Test
    public void openImage() {
        ActivityDashboard d = signIn("fan", "fan-password");
        RecyclerView list = waitForRows(d, 10);
        // Row 0 is free: a tap opens the original image full screen at once.
        row(list, 0, R.id.img_post_image).performClick();
        assertEquals(media(d, "original/post112.jpg"), next(ActivityPostFullScreen.class).getStringExtra("url"));

        row(list, 1, R.id.img_post_image).performClick();
        // Row 1 is premium: a tap first shows a progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Once the unblurred image has been requested, the dialog must be gone, and a second tap
        // opens the original.
        Host.waitFor(() -> requested(media(d, "post111.jpg")));
        assertFalse(progress.isShowing());
        row(list, 1, R.id.img_post_image).performClick();
        assertEquals(media(d, "original/post111.jpg"), next(ActivityPostFullScreen.class).getStringExtra("url"));

        // Row 2 is exclusive: a tap shows the subscribe prompt with "Stella" filled into the
        // exclusive-post message, and its positive button opens the profile.
        row(list, 2, R.id.img_post_image).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(String.format(d.getString(R.string.post_exclusive), "Stella"), message.getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(ActivityProfile.class);
    }

    /** Job 9: a direct address plays after the ad, a looked-up one at once. */
    @Test
    public void playVideo() {
        ActivityDashboard d = signIn("fan", "fan-password");
        RecyclerView list = waitForRows(d, 10);
        row(list, 3, R.id.img_post_image).performClick();
        Intent lookup = next(ActivityVideoFullScreen.class);
        String url = lookup.getStringExtra("videoURL");
        // Row 3's address is looked up, so it must match the lookup path followed by digits and
        // ".mp4", and the video view must play exactly that address.
        assertTrue(url.matches(Pattern.quote(backend.baseUrl() + "vimeo/video/") + "\\d+\\.mp4"));
        VideoView video = Host.launch(ActivityVideoFullScreen.class, lookup).findViewById(R.id.video_full_screen);
        assertEquals(url, shadowOf(video).getVideoURIString());

        row(list, 4, R.id.img_post_image).performClick();
        // Row 4 uses a direct address, so nothing starts right away; next() then waits for the
        // full-screen video with the media address.
        assertNull(shadowOf(d).getNextStartedActivity());
        assertEquals(backend.baseUrl() + "media/video/post108.mp4", next(ActivityVideoFullScreen.class).getStringExtra("videoURL"));
    }

    /** Job 10: the subscribe button opens the store's purchase screen; closing it buys nothing. */
    @Test
    public void subscribeFromTheFeed() {
        ActivityDashboard d = signIn("fan", "fan-password");
        row(waitForRows(d, 10), 1, R.id.img_post_subscribe).performClick();
        // The purchase screen starts through an intent sender, possibly after a delay, so the test
        // waits for the request.
        Host.waitFor(() -> shadowOf(d).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest purchase = shadowOf(d).getLastIntentSenderRequest();
        assertEquals(10001, purchase.requestCode);

        d.onActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
        // Runs the tasks posted to the main looper so the cancelled purchase is fully handled
        // before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(d.getString(R.string.not_subscribed), subscription(d));
        // The backend's user meta must end up with subscribed set to 0.
        Host.waitFor(() -> meta(d).contains("\"subscribed\":0"));
    }

    /** Job 10: an owned subscription shows as subscribed and opens every post. */
    @Test
    public void subscriberSeesEveryPost() {
        // The store owns the subscription before sign-in, so the app finds it as it starts.
        store.own("monicasims_subscription_1");
        ActivityDashboard d = signIn("fan", "fan-password");
        Host.waitFor(() -> d.getString(R.string.subscribed).equals(subscription(d)));
        RecyclerView list = waitForRows(d, 10);
        Host.waitFor(() -> meta(d).contains("\"subscribed\":1"));
        // A subscriber's premium row hides the subscribe button and shows a "Premium!" badge.
        assertEquals(View.GONE, row(list, 1, R.id.img_post_subscribe).getVisibility());
        assertEquals(d.getString(R.string.premium) + "!", ((TextView) row(list, 1, R.id.txt_post_type)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 1, R.id.txt_post_type).getVisibility());
        assertEquals(d.getString(R.string.exclusive) + "!", ((TextView) row(list, 2, R.id.txt_post_type)).getText().toString());
        // The exclusive row opens its original image at once.
        row(list, 2, R.id.img_post_image).performClick();
        assertEquals(media(d, "original/post110.jpg"), next(ActivityPostFullScreen.class).getStringExtra("url"));
    }

    /** Job 10: a subscription found before the first page arrives lists each post once. */
    @Test
    public void subscriptionFoundBeforeTheFirstPage() {
        signIn("fan", "fan-password").finish();
        store.own("monicasims_subscription_1");
        ActivityDashboard d;
        // Holding the backend's monitor keeps the first page from arriving until the subscription
        // is already shown.
        synchronized (backend) {
            d = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
            Host.waitFor(() -> d.getString(R.string.subscribed).equals(subscription(d)));
        }
        RecyclerView list = waitForRows(d, 10);
        // Waits a full second after the rows appear, so a second, later listing of the same posts
        // would have shown by now.
        long settled = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > settled);
        // Exactly ten rows and no toast: each post is listed once and no error was reported.
        assertEquals(10, list.getAdapter().getItemCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A fan's feed: free rows show the full image and no button, locked rows the blurred one and the subscribe button. */
    @Test
    public void lockAndBadgeRules() {
        ActivityDashboard d = signIn("fan", "fan-password");
        RecyclerView list = waitForRows(d, 10);
        // Row 0 is free, so it has no subscribe button; rows 1 and 2 are locked and have one.
        assertEquals(View.GONE, row(list, 0, R.id.img_post_subscribe).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1, R.id.img_post_subscribe).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2, R.id.img_post_subscribe).getVisibility());
        // The type badge stays hidden on a locked row for a fan.
        assertEquals(View.GONE, row(list, 1, R.id.txt_post_type).getVisibility());
        // The free post's full image and the locked post's blurred image must both be requested,
        // and the locked post's full image never.
        Host.waitFor(() -> requested(media(d, "post112.jpg")) && requested(media(d, "blurred/post111.jpg")));
        assertFalse(requested(media(d, "post111.jpg")));
    }

    /** Job 18: logging out returns to the login screen and forgets the session. */
    @Test
    public void logOut() {
        ActivityDashboard d = signIn("fan", "fan-password");
        d.selectDrawerItem(new RoboMenuItem(R.id.navigation_logout));
        // Logging out finishes the dashboard and starts the login screen.
        assertTrue(d.isFinishing());
        next(ActivityLogin.class);
        // Both the saved cookie and the user meta are removed from the preferences.
        assertNull(FileManager.readObjectPref(d, "GeneralPref", "AuthCookie", AuthCookieModel.class, null));
        assertNull(FileManager.readObjectPref(d, "GeneralPref", "UserMeta", Object.class, null));
        // A fresh app start must then land on the login screen.
        assertTrue(startApp() instanceof ActivityLogin);
    }

    /** Job 19: customer service opens an e-mail to the support address. */
    @Test
    public void customerService() {
        ActivityDashboard d = signIn("fan", "fan-password");
        d.selectDrawerItem(new RoboMenuItem(R.id.navigation_customer_service));
        // Customer service starts an ACTION_SEND mail to the support address.
        Intent mail = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the app name and the customer-service label joined by " - ".
        assertEquals(d.getString(R.string.app_name) + " - " + d.getString(R.string.customer_service), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static View row(RecyclerView list, int position, int viewId) {
        return row(list, position).findViewById(viewId);
    }

    private static Intent next(Class<?> screen) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private String media(Activity a, String file) {
        return backend.baseUrl() + "media/" + file + "?auth_cookie=" + URLEncoder.encode(cookie(a), StandardCharsets.UTF_8);
    }

    private static boolean requested(String url) {
        // True when any Picasso log message contains "Request{" followed by the address.
        return ShadowLog.getLogsForTag("Picasso").stream().anyMatch(l -> l.msg.contains("Request{" + url));
    }

    private String meta(Activity a) {
        // The backend's user meta for this session, as raw JSON text.
        return get("wp/api/user/get_user_meta/?cookie=" + URLEncoder.encode(cookie(a), StandardCharsets.UTF_8));
    }

    private static String subscription(ActivityDashboard d) {
        return ((TextView) d.findViewById(R.id.txt_subscription)).getText().toString();
    }
}

/*
 * Tests the profile screen end to end against the backend and the store object inherited from
 * AppTest. Each test starts with openProfile, which signs in, opens the profile from the dashboard
 * drawer, and keeps the dashboard and the launching intent in fields for later steps. The tests
 * act on the screen directly, through menu items, clicks and onActivityResult calls fed with
 * results read from Robolectric shadows. They then check the outcome in three places: the views,
 * the objects saved under GeneralPref through FileManager, and the backend's own JSON read through
 * json and subscribed. Saving, billing and uploading all run asynchronously, so checks that depend
 * on them wait behind Host.waitFor or waitForToast.
 */
package com.ellalio.monicasims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.InAppModel;
import com.ellalio.monicasims.util.FileManager;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.host.Host;

/** Jobs 13, 10, 4 and 14 on the profile screen. */
public class ProfileTest extends AppTest {
    /**
     * Product id the subscribe button is expected to request from the store. It is also passed to
     * store.completePurchase, so the faked purchase matches the one that was asked for.
     */
    private static final String SKU = "monicasims_subscription_1";
    /**
     * Set by openProfile. showsAndSavesTheProfile later feeds the profile's result back into this
     * dashboard, as Android would when the profile closes.
     */
    private ActivityDashboard dashboard;
    /**
     * The exact intent the dashboard started, kept so profileRules can launch a second profile
     * with the same extras.
     */
    private Intent profileIntent;

    /** Job 13: the profile shows the user; saved names reach the pref, the backend and the drawer. */
    @Test
    public void showsAndSavesTheProfile() throws IOException {
        // The seeded user fan has first name Frank and last name Fan. The display name joins them
        // with a space, and with no subscription the screen shows the free label and the
        // subscribe_now button.
        ActivityProfile profile = openProfile();
        assertEquals("Frank Fan", text(profile, R.id.txt_profile_display_name));
        assertEquals("fan", text(profile, R.id.txt_profile_username));
        assertEquals("fan@example.com", text(profile, R.id.txt_profile_email));
        assertEquals("Frank", text(profile, R.id.et_profile_first_name));
        assertEquals("Fan", text(profile, R.id.et_profile_last_name));
        assertEquals(profile.getString(R.string.free), text(profile, R.id.txt_profile_subscription));
        assertEquals(profile.getString(R.string.subscribe_now), text(profile, R.id.btn_profile_subscription));
        // Expects the app_version label, then ": ", then the version name 1.0.3.
        assertEquals(profile.getString(R.string.app_version) + ": 1.0.3", text(profile, R.id.txt_profile_app_version));

        setText(profile, R.id.et_profile_first_name, "Fred");
        setText(profile, R.id.et_profile_last_name, "Fanning");
        // Selecting the done item directly runs the save path without inflating the options menu.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_done));
        // The save is asynchronous. Waiting for the success toast orders the reads below after the
        // server reply and the pref write.
        waitForToast(profile, R.string.profile_saved_successfully);
        assertEquals("Fred Fanning", text(profile, R.id.txt_profile_display_name));
        // Reads the stored session back from GeneralPref/AuthCookie to show that the local copy
        // changed too, not just the label.
        assertEquals("Fanning", ((AuthCookieModel) FileManager.readObjectPref(profile, "GeneralPref", "AuthCookie", AuthCookieModel.class, null)).getUser().getLastname());
        // Checks the server independently of the app: it fetches a nonce, then logs in again as
        // fan to get the user record the backend now holds.
        Object nonce = json("wp/api/get_nonce/?controller=user&method=generate_auth_cookie").get("nonce");
        Map<?, ?> user = (Map<?, ?>) json("wp/api/user/generate_auth_cookie/?username=fan&password=fan-password&nonce=" + nonce).get("user");
        assertEquals("Fred", user.get("firstname"));
        assertEquals("Fanning", user.get("lastname"));

        // Pressing Up sets the profile's result. Robolectric does not deliver that result to the
        // dashboard, so the test hands it over by hand with request code 5, the code openProfile
        // asserted.
        profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        dashboard.onActivityResult(5, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("Fred Fanning", text(dashboard, R.id.txt_username));
    }

    /** Job 10: closing the store's purchase screen leaves the user unsubscribed, here and on the backend. */
    @Test
    public void closingThePurchaseScreenLeavesTheUserFree() throws IOException {
        ActivityProfile profile = openProfile();
        // Removing the cached InApp record lets the waitFor below detect a fresh write rather than
        // a stale value.
        FileManager.removeObjectPref(profile, "GeneralPref", "InApp");
        get("wp/api/user/update_user_meta_vars/?subscribed=1&cookie=" + URLEncoder.encode(cookie(profile), "UTF-8"));
        // The click starts the billing flow. The flow ends in an IntentSender request, which the
        // shadow records.
        profile.findViewById(R.id.btn_profile_subscription).performClick();
        Host.waitFor(() -> shadowOf(profile).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest purchase = shadowOf(profile).getLastIntentSenderRequest();
        // Sending the request starts the purchase activity it wraps. That activity's action and
        // sku extra show which product was asked for.
        purchase.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("standin.playstore.PURCHASE", screen.getAction());
        assertEquals(SKU, screen.getStringExtra("sku"));

        // RESULT_CANCELED with no data is what closing the purchase screen returns.
        profile.onActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> FileManager.readObjectPref(profile, "GeneralPref", "InApp", InAppModel.class, null) != null);
        assertFalse(((InAppModel) FileManager.readObjectPref(profile, "GeneralPref", "InApp", InAppModel.class, null)).hasSubscription_1());
        // subscribed was forced to 1 on the backend before the click, so reaching 0 shows that the
        // app pushed the unsubscribed state to the server.
        Host.waitFor(() -> subscribed(profile) == 0);
        assertEquals(profile.getString(R.string.free), text(profile, R.id.txt_profile_subscription));
        assertEquals(profile.getString(R.string.subscribe_now), text(profile, R.id.btn_profile_subscription));
    }

    /** Job 4: change password opens the reset page. */
    @Test
    public void changePasswordOpensTheResetPage() {
        ActivityProfile profile = openProfile();
        profile.changePassword(null);
        Intent reset = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        // Only the path suffix is checked, so the test does not depend on the backend's host or
        // port.
        assertTrue(reset.getDataString().endsWith("/wp/password-reset/"));
    }

    /** Job 14: a picked image is cropped to 256x256 and uploaded as the avatar. */
    @Test
    public void changesTheAvatar() throws IOException {
        ActivityProfile profile = openProfile();
        // Grants storage up front so the avatar click goes straight to the source chooser; the
        // permission request branch is covered in profileRules.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.img_profile_avatar).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.gallery), chooser.getListView().getAdapter().getItem(0).toString());
        // Item 0 is the gallery entry checked above. Clicking it should start an ACTION_PICK for a
        // result.
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Writes a real 400x300 JPEG to app storage so the cropper has a file it can decode.
        File file = new File(profile.getExternalFilesDir(null), "picked.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning the file's URI as the pick result makes the profile hand off to the cropper
        // under CropImage's request code.
        profile.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult cropper = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropper.requestCode);
        // Launching CropImageActivity with the profile's own intent produces the real cropped
        // result. That result is then passed back by hand, because Robolectric does not route it.
        Activity crop = Host.launch(CropImageActivity.class, cropper.intent);
        profile.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The upload shows a progress dialog, and the dialog closing marks the end of the upload.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !progress.isShowing());

        // Fetches the stored avatar from the backend. A 400x300 image in and a 256x256 image out
        // shows the crop and the resize both took effect.
        BufferedImage avatar = ImageIO.read(new URL(backend.baseUrl() + "private/avatars/fan.jpg"));
        assertEquals(256, avatar.getWidth());
        assertEquals(256, avatar.getHeight());
    }

    /** The profile's rules: empty names, the storage permission, a completed subscription, a save the server refuses. */
    @Test
    public void profileRules() throws IOException {
        ActivityProfile profile = openProfile();
        // Remembers the latest dialog. Later assertSame checks use it to show that no new dialog
        // (a save progress or the source chooser) appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        // A single space counts as empty, so the save refuses blank input as well as empty input.
        setText(profile, R.id.et_profile_first_name, " ");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_done));
        assertEquals(profile.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // Without the storage permission granted, changeImage requests it instead of opening the
        // chooser.
        profile.changeImage(null);
        assertSame(before, ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A denial is answered with a snackbar, detected here through the id of its action view.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.waitFor(() -> profile.findViewById(R.id.snackbar_action) != null);

        profile.findViewById(R.id.btn_profile_subscription).performClick();
        Host.waitFor(() -> shadowOf(profile).getLastIntentSenderRequest() != null);
        // store.completePurchase builds the result data that a successful purchase of SKU returns.
        profile.onActivityResult(shadowOf(profile).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store.completePurchase(SKU));
        Host.waitFor(() -> subscribed(profile) == 1);
        assertEquals(profile.getString(R.string.subscribed), text(profile, R.id.btn_profile_subscription));
        profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // After a purchase, leaving the profile sets new_subscription in its result for the
        // caller.
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("new_subscription", false));

        // A fresh profile launched from the same intent must read the subscription back, rather
        // than relying on the first activity's state.
        ActivityProfile again = Host.launch(ActivityProfile.class, profileIntent);
        assertEquals(again.getString(R.string.subscribed), text(again, R.id.txt_profile_subscription));
        again.findViewById(R.id.btn_profile_subscription).performClick();
        // Idling the main looper runs any posted work. The null check below then shows that a
        // subscribed user's click starts no purchase flow.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getLastIntentSenderRequest());

        // Replacing the backend invalidates the saved cookie, so the next save is refused by the
        // server.
        backend.stop();
        backend = Host.startBackend(); // a restarted server has forgotten the session
        setText(again, R.id.et_profile_first_name, "Fred");
        again.onOptionsItemSelected(new RoboMenuItem(R.id.profile_done));
        // A refused save shows internal_error. It leaves both the label and the stored AuthCookie
        // with the old first name.
        waitForToast(again, R.string.internal_error);
        assertEquals("Frank Fan", text(again, R.id.txt_profile_display_name));
        assertEquals("Frank", ((AuthCookieModel) FileManager.readObjectPref(again, "GeneralPref", "AuthCookie", AuthCookieModel.class, null)).getUser().getFirstname());
    }

    /**
     * Signs in as fan, picks the profile drawer item and launches the profile from the intent the
     * dashboard started. Request code 5 is asserted here because showsAndSavesTheProfile routes
     * the result back under that code.
     */
    private ActivityProfile openProfile() {
        dashboard = signIn("fan", "fan-password");
        dashboard.selectDrawerItem(new RoboMenuItem(R.id.navigation_profile));
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        profileIntent = started.intent;
        return Host.launch(ActivityProfile.class, profileIntent);
    }

    /**
     * Starts from the window's decor view so the AppTest view-based text helper can search the
     * whole screen.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Sets the field as if the user had typed it; no focus or key events are involved.
     */
    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Queries the backend's user meta with the app's current cookie and returns the subscribed
     * field as an int. Gson parses untyped JSON numbers as Double, hence the cast to Number. The
     * IOException from encoding is wrapped so the method can run inside waitFor lambdas.
     */
    private int subscribed(Activity activity) {
        try {
            return ((Number) json("wp/api/user/get_user_meta/?cookie=" + URLEncoder.encode(cookie(activity), "UTF-8")).get("subscribed")).intValue();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the body returned by AppTest's get into an untyped map, with nested objects as maps.
     */
    private Map<?, ?> json(String path) {
        return new Gson().fromJson(get(path), Map.class);
    }
}

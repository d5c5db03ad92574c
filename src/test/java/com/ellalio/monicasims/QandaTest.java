/*
 * Tests the fan's question-and-answer thread and the paid question form. Threads are opened from
 * the dashboard drawer, and their rows are read out of the RecyclerView. The request form is
 * either launched directly or started from the thread through Host.startNext. A question is paid
 * through the store object: the form starts an IntentSender purchase, and the test answers it with
 * store.completePurchase. The test then checks the backend's recorded payments, its qandaView JSON
 * and the store's owned purchases. Media is supplied by writing files to app storage and returning
 * their URIs as pick results.
 */
package com.ellalio.monicasims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.util.FileManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import standin.host.Host;

/** Jobs 15 and 16: the fan's Q&A thread and asking a paid question. */
public class QandaTest extends AppTest {

    /** Job 15: rows show questions and answers, newest at the bottom; older pages load; the answered product is consumed. */
    @Test
    public void readsThreadAndOlderPages() {
        // Owning the text question product before the thread opens lets the test show that the
        // thread consumes it; the empty purchase list below checks this.
        store.own("monicasims_textquestion_1");
        ActivityQandaView thread = openThread("fan", "fan-password");
        // The first page holds 10 rows. Row 0 is the newest and sits lowest, as the getTop
        // comparison checks.
        RecyclerView list = waitForRows(thread, 10);
        assertEquals("Thanks for the answers!", text(list, 0, R.id.txt_qanda_content));
        assertEquals("Thank you, Frank!", text(list, 0, R.id.txt_qanda_answer_content));
        assertEquals("fan", text(list, 0, R.id.txt_qanda_username));
        assertTrue(row(list, 0).getTop() > row(list, 1).getTop());
        // Asks the store for owned in-app items with billing API version 3. An empty list means
        // the owned product was consumed.
        assertTrue(store.getPurchases(3, thread.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

        // Scrolling to the last loaded row loads the next page. The count grows to 11, so the
        // seeded thread has one older question.
        list.scrollToPosition(9);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        // The new row is off screen until scrolled to, so the test waits for its holder before
        // reading it.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(10) != null);
        assertEquals("What is your favourite song?", text(list, 10, R.id.txt_qanda_content));
    }

    /** Job 16, text: no text is refused; closing the store's purchase screen buys nothing. */
    @Test
    public void textQuestionPurchaseClosed() {
        Activity dashboard = signIn("fan", "fan-password");
        ActivityQandaRequest request = Host.launch(ActivityQandaRequest.class, new Intent(dashboard, ActivityQandaRequest.class));
        // With no text, buyProduct must refuse before making any billing request.
        request.buyProduct(null);
        assertEquals(request.getString(R.string.warning_add_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(request).getLastIntentSenderRequest());

        ((EditText) request.findViewById(R.id.et_text)).setText("Will you sing in Oslo?");
        request.buyProduct(null);
        Host.waitFor(() -> shadowOf(request).getLastIntentSenderRequest() != null);
        // A cancelled purchase shows inapp_failure_user_close and keeps the form open so the user
        // can try again.
        request.onActivityResult(shadowOf(request).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        waitForToast(request, R.string.inapp_failure_user_close);
        assertFalse(request.isFinishing());
    }

    /** Job 16, photo: from the scrolled thread, a picked photo is paid, reported and sent with its price; the thread reloads. */
    @Test
    public void photoQuestionPaidAndSent() throws Exception {
        ActivityQandaView thread = openThread("fan", "fan-password");
        RecyclerView list = waitForRows(thread, 10);
        list.scrollToPosition(9);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 11);
        View send = thread.findViewById(R.id.btn_qanda_view_send_request);
        // Waiting on isActivated lets the thread finish loading and deciding whether a new
        // question is allowed.
        Host.waitFor(send::isActivated);
        thread.sendRequest(send);
        // sendRequest records the intent for the form, and Host.startNext launches it.
        ActivityQandaRequest request = (ActivityQandaRequest) Host.startNext();
        // Switching to the image type makes media required, so text alone now gets
        // warning_add_media.
        request.findViewById(R.id.btn_image_qa).performClick();
        ((EditText) request.findViewById(R.id.et_text)).setText("My new guitar, like it?");
        request.buyProduct(null);
        assertEquals(request.getString(R.string.warning_add_media), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(request).getLastIntentSenderRequest());
        shadowOf(request.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The camera is opened and then cancelled. A cancelled capture leaves no media, so the
        // same warning repeats.
        request.findViewById(R.id.img_button_camera).performClick();
        request.onActivityResult(shadowOf(request).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        // Resetting the toasts means the next check sees a new toast, not the earlier one with the
        // same text.
        ShadowToast.reset();
        request.buyProduct(null);
        assertEquals(request.getString(R.string.warning_add_media), ShadowToast.getTextOfLatestToast());

        pick(request, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A 60x40 red JPEG. Its width is checked again after upload to show that the same image
        // arrived.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(request.getExternalFilesDir(null), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        request.onActivityResult(shadowOf(request).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        request.buyProduct(null);
        Host.waitFor(() -> shadowOf(request).getLastIntentSenderRequest() != null);
        request.onActivityResult(shadowOf(request).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                store.completePurchase("monicasims_imagequestion_1"));
        // After payment the form sends the question and finishes with RESULT_OK.
        Host.waitFor(request::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        Host.waitFor(() -> !backend.payments().isEmpty());
        // backend.payments holds one array per payment; its third element must mention the product
        // bought.
        assertTrue(backend.payments().get(0)[2].contains("monicasims_imagequestion_1"));

        // Delivering the form's result to the thread, as Android would, makes the thread reload
        // from its first page.
        shadowOf(thread).receiveResult(request.getIntent(), Activity.RESULT_OK, null);
        waitForRows(thread, 10);
        assertEquals("My new guitar, like it?", text(list, 0, R.id.txt_qanda_content));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layout_qanda_waiting).getVisibility());
        // The new unanswered question closes the send gate again.
        assertFalse(send.isActivated());
        // Unlike the answered text question, the just-asked image question stays owned in the
        // store.
        assertEquals("[monicasims_imagequestion_1]", store.getPurchases(3, thread.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());

        // Queries the backend directly with the app's session cookie to see how the question was
        // stored, apart from the UI.
        String cookie = ((AuthCookieModel) FileManager.readObjectPref(thread, "GeneralPref", "AuthCookie", AuthCookieModel.class, null)).getCookie();
        URL view = new URL(backend.baseUrl() + "private/qandaView.php?celebrity=star&count=10&page=1&answered=2&auth_cookie=" + URLEncoder.encode(cookie, "UTF-8"));
        JsonObject latest = new JsonParser().parse(new InputStreamReader(view.openStream())).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("qanda").get(0).getAsJsonObject();
        assertEquals("photo", latest.get("type").getAsString());
        // The escape is the euro sign, so the expected cost is 1.99 euros.
        assertEquals("\u20ac1.99", latest.get("cost").getAsString());
        // rphoto points at the uploaded file. Its content type and width confirm a JPEG of the
        // picked size.
        HttpURLConnection image = (HttpURLConnection) new URL(latest.get("rphoto").getAsString()).openConnection();
        assertEquals("image/jpeg", image.getContentType());
        assertEquals(60, ImageIO.read(image.getInputStream()).getWidth());
    }

    /** Job 16, video: the video type picks from the video gallery and shows a frame with a play sign. */
    @Test
    public void videoQuestionShowsItsFrame() {
        Activity dashboard = signIn("fan", "fan-password");
        ActivityQandaRequest request = Host.launch(ActivityQandaRequest.class, new Intent(dashboard, ActivityQandaRequest.class));
        request.findViewById(R.id.btn_video_qa).performClick();
        // Choosing video fills the send_x_request format with the video label.
        assertEquals(String.format(request.getString(R.string.send_x_request), request.getString(R.string.video)),
                ((TextView) request.findViewById(R.id.btn_send_request)).getText().toString());
        pick(request, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        Uri video = Uri.fromFile(new File(request.getExternalFilesDir(null), "clip.mp4"));
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        // Registers a frame for the URI with Robolectric's retriever shadow, because the clip file
        // holds no real video. The form shows that frame with a play sign.
        ShadowMediaMetadataRetriever.addFrame(request, video, 1, frame);
        request.onActivityResult(shadowOf(request).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().setData(video));
        assertEquals(View.VISIBLE, request.findViewById(R.id.rr_media_qa).getVisibility());
        assertEquals(View.VISIBLE, request.findViewById(R.id.img_play_qa).getVisibility());
    }

    /** The send gate: with the latest question unanswered, asking again is refused. */
    @Test
    public void oneQuestionAtATime() {
        // fan2's seeded thread has 3 rows, and the latest one is unanswered.
        ActivityQandaView thread = openThread("fan2", "fan2-password");
        RecyclerView list = waitForRows(thread, 3);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layout_qanda_waiting).getVisibility());
        View send = thread.findViewById(R.id.btn_qanda_view_send_request);
        assertFalse(send.isActivated());
        // Sending while the button is inactive shows a toast and starts nothing.
        thread.sendRequest(send);
        assertEquals(thread.getString(R.string.please_one_question_at_time), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(thread).getNextStartedActivity());
    }

    /**
     * Signs in, picks the Q&A drawer item and launches the thread activity the dashboard started.
     */
    private ActivityQandaView openThread(String user, String password) {
        signIn(user, password).selectDrawerItem(new RoboMenuItem(R.id.navigation_qa));
        return (ActivityQandaView) Host.startNext();
    }

    /** Grants storage, opens the folder and checks the gallery it asks for. */
    private static void pick(ActivityQandaRequest request, Uri gallery) {
        // Grants storage so the folder button opens the picker instead of asking for the
        // permission.
        shadowOf(request.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.findViewById(R.id.img_button_folder).performClick();
        // Peeking leaves the intent queued, so the caller can still take it with
        // getNextStartedActivityForResult for its request code.
        Intent pick = shadowOf(request).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(gallery, pick.getData());
    }

    /**
     * Reads the text of one view inside the row at the given adapter position.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}

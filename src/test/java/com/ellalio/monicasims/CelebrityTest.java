/*
 * Drives the celebrity account's screens end to end: posting gallery or camera media to the feed,
 * deleting posts, and answering fans' questions with text, a photo or a video. Every test starts
 * through celebrity(), directly or via questions(), so the cookie field is set before qanda,
 * question or the authenticated image fetch read it. Screens are chained by hand: a test takes the
 * next started-for-result intent from the activity's shadow, launches the target with Host.launch,
 * and passes that screen's result intent back with receiveResult. Results are then checked against
 * the backend's JSON, and media for picking is first written into the app's external files
 * directory by jpeg and file.
 */
package com.ellalio.monicasims;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellalio.monicasims.util.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.host.Host;

/** Jobs 11, 12 and 17: the celebrity's posts and Q&A. */
public class CelebrityTest extends AppTest {
    /**
     * Only ever compared byte for byte with what the backend later serves, so the upload is
     * checked as a round trip; the one step that needs a real video frame gets a stubbed frame
     * instead.
     */
    private static final byte[] VIDEO = "not really an mp4".getBytes();
    /**
     * Set by celebrity() and null until then; qanda and the photo-post width check add it to their
     * URLs.
     */
    private String cookie;

    /** Job 11: a photo from the gallery becomes a premium post at the top of the reloaded feed. */
    @Test
    public void postsAPhotoFromTheGallery() throws Exception {
        ActivityDashboard dashboard = celebrity();
        // A 64-pixel-wide JPEG goes through the photo drawer item with image true; the escaped
        // star and the angle brackets in the text must come back unchanged, because post() waits
        // until row 0 shows this exact text.
        post(dashboard, R.id.navigation_browse_picture, true, jpeg(dashboard, 64), "Backstage \u2606 <now>");

        JsonObject latest = latestPost();
        // After post() chose the premium radio button, the newest backend post's first category
        // must have id 3.
        assertEquals(3, latest.getAsJsonArray("categories").get(0).getAsJsonObject().get("id").getAsInt());
        String image = latest.getAsJsonObject("custom_fields").getAsJsonArray("imageURL").get(0).getAsString();
        // The stored image address is fetched with the session cookie added; a width of 64 shows
        // the backend serves the picked 64 by 30 picture and not some other image.
        assertEquals(64, width(Utils.appendAuthCookie(image, cookie)));
    }

    /** Job 11: a video from the gallery becomes a video post whose video the lookup serves. */
    @Test
    public void postsAVideoFromTheGallery() throws Exception {
        ActivityDashboard dashboard = celebrity();
        // With image false, post() requires the create intent's "image" extra to be false, and the
        // fake mp4 is what gets uploaded.
        RecyclerView list = post(dashboard, R.id.navigation_browse_video, false, file(dashboard, "clip.mp4", VIDEO), "New song");
        // A visible play icon on row 0 marks the new first row as a video post.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_play).getVisibility());

        String videoId = latestPost().getAsJsonObject("custom_fields").getAsJsonArray("videoId").get(0).getAsString();
        // The post's videoId builds the lookup address; the bytes served there must equal VIDEO
        // exactly.
        assertArrayEquals(VIDEO, fetch(backend.baseUrl() + "vimeo/video/" + videoId + ".mp4"));
    }

    /** Job 11: the camera writes the photo into a new file of the app's, which goes to the new post screen. */
    @Test
    public void snapsAPhotoForAPost() {
        ActivityDashboard dashboard = celebrity();
        // Choosing the snap item must start the camera for a result, with an output file that
        // already exists before any photo is taken.
        dashboard.selectDrawerItem(new RoboMenuItem(R.id.navigation_snap_picture));
        IntentForResult snap = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, snap.intent.getAction());
        Uri output = snap.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(output.getPath()).exists());

        // A camera result has no data of its own, so null is passed; the next screen must still
        // get the output Uri chosen above as its "uri" extra.
        shadowOf(dashboard).receiveResult(snap.intent, RESULT_OK, null);
        IntentForResult create = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(output, create.intent.getParcelableExtra("uri"));
        assertTrue(create.intent.getBooleanExtra("image", false));
    }

    /** Job 12: deleting a post removes its row and the backend's post, also for the row that moved up. */
    @Test
    public void deletesAPost() throws Exception {
        ActivityDashboard dashboard = celebrity();
        // All ten rows are loaded before anything is deleted, so the deletes act on the full first
        // page.
        RecyclerView list = waitForRows(dashboard, 10);
        row(list, 1); // bound before the delete, as on a screen that shows two rows
        // Two rounds: the first deletes the newest post, the second the post that moved up into
        // position 0; left is the row count expected after each delete, 9 and then 8.
        for (int left = 9; left >= 8; left--) {
            row(list, 0).findViewById(R.id.img_post_delete).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The confirmation dialog must carry the delete-post message before its positive
            // button is pressed.
            assertEquals(dashboard.getString(R.string.alert_delete_post), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // An effectively final copy of left, because the lambda below cannot capture the loop
            // variable.
            int count = left;
            // Both the adapter and the backend must agree before the next round: with count 9 the
            // backend's newest post must be 111 (102 + 9), with count 8 it must be 110.
            Host.waitFor(() -> list.getAdapter().getItemCount() == count && latestPost().get("id").getAsInt() == 102 + count);
        }
        // After both deletes, the post now first in the list carries this text.
        assertEquals("Only for my closest fans.", text(row(list, 0), R.id.txt_post_content));
        row(list, 0).findViewById(R.id.img_post_comments).performClick();
        // The comments intent for row 0 must say position 0, so positions bound before the deletes
        // must have been updated as rows moved up.
        assertEquals(0, shadowOf(dashboard).getNextStartedActivityForResult().intent.getIntExtra("position", -1));
    }

    /** Job 17: the open questions are listed; a text answer removes the question and is recorded. */
    @Test
    public void answersATextQuestion() throws Exception {
        ActivityQandaViewAdmin admin = questions();
        // The three open questions are listed, with the text question in the last row.
        RecyclerView list = waitForRows(admin, 3);
        assertEquals("Will you play in Rome?", ((TextView) row(list, 2).findViewById(R.id.txt_qanda_content)).getText().toString());
        ActivityQandaAnswer answer = open(admin, 2);
        ((EditText) answer.findViewById(R.id.et_text)).setText("Yes, in May!");
        // open() only peeked at this request, so it is still queued and is taken here to return
        // the answer's result to the list screen.
        IntentForResult request = shadowOf(admin).getNextStartedActivityForResult();
        send(answer);

        // Handing the answer screen's result back must drop the answered question, taking the list
        // from 3 rows to 2.
        shadowOf(admin).receiveResult(request.intent, RESULT_OK, shadowOf(answer).getResultIntent());
        assertEquals(2, list.getAdapter().getItemCount());
        // The answered=0 query on the backend must now report two questions as well.
        assertEquals(2, qanda("0").get("totResults").getAsInt());
        assertEquals("Yes, in May!", question("Will you play in Rome?").get("atext").getAsString());
    }

    /** Job 17: the question's photo opens full screen; a picked photo answers it. */
    @Test
    public void answersAPhotoQuestionWithAPickedPhoto() throws Exception {
        ActivityQandaAnswer answer = open(questions(), 1);
        answer.findViewById(R.id.img_image_request).performClick();
        String asked = "Is this you in the crowd photo?";
        // Tapping the question's image must open the viewer with the question's rphoto address as
        // its "url" extra.
        assertEquals(question(asked).get("rphoto").getAsString(), shadowOf(answer).getNextStartedActivity().getStringExtra("url"));

        ((EditText) answer.findViewById(R.id.et_text)).setText("That is me!");
        // A 40-pixel-wide JPEG is picked from the gallery as the answer's photo.
        pick(answer, jpeg(answer, 40));
        send(answer);
        // The answer photo's address is fetched as stored, with no cookie added, and must decode
        // at the picked width of 40.
        assertEquals(40, width(question(asked).get("aphoto").getAsString()));
    }

    /** Job 17: the question's video plays; a video from the gallery answers it. */
    @Test
    public void answersAVideoQuestionWithAPickedVideo() throws Exception {
        ActivityQandaAnswer answer = open(questions(), 0);
        // Tapping the play icon must start the full-screen video screen with the question's
        // videoURLQ.
        answer.findViewById(R.id.img_play_request).performClick();
        Intent play = shadowOf(answer).getNextStartedActivity();
        String asked = "Could you teach me this chord?";
        assertEquals(ActivityVideoFullScreen.class.getName(), play.getComponent().getClassName());
        assertEquals(question(asked).get("videoURLQ").getAsString(), play.getStringExtra("videoURL"));

        ((EditText) answer.findViewById(R.id.et_text)).setText("Like this");
        Uri video = file(answer, "answer.mp4", VIDEO);
        // VIDEO cannot be decoded, so the metadata retriever shadow is given an 8 by 8 frame at
        // time 1 for this Uri.
        ShadowMediaMetadataRetriever.addFrame(answer, video, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pick(answer, video);
        send(answer);
        // The answer's videoURLA must serve the picked bytes unchanged.
        assertArrayEquals(VIDEO, fetch(question(asked).get("videoURLA").getAsString()));
    }

    /** Job 17 rule: an answer needs text, and a photo or video question its media, not a cancelled capture; otherwise nothing is sent. */
    @Test
    public void sendsNoAnswerWithoutTextOrMedia() throws Exception {
        ActivityQandaViewAdmin admin = questions();
        ActivityQandaAnswer text = open(admin, 2);
        // The text question is sent with an empty text field, which must warn for missing text.
        text.findViewById(R.id.btn_send_answer).performClick();
        assertEquals(text.getString(R.string.warning_add_text), ShadowToast.getTextOfLatestToast());

        ActivityQandaAnswer photo = open(admin, 1);
        ((EditText) photo.findViewById(R.id.et_text)).setText("Sure");
        // The photo question has text but no photo yet, which must warn for missing media.
        photo.findViewById(R.id.btn_send_answer).performClick();
        assertEquals(photo.getString(R.string.warning_add_media), ShadowToast.getTextOfLatestToast());
        // One round per capture icon: the camera on the photo question, the video button on the
        // video question opened at position 0.
        for (int icon : new int[]{R.id.img_button_camera, R.id.img_button_video}) {
            ActivityQandaAnswer media = icon == R.id.img_button_camera ? photo : open(admin, 0);
            ((EditText) media.findViewById(R.id.et_text)).setText("Sure");
            media.findViewById(icon).performClick();
            // The capture is cancelled, so no media may be attached by it.
            shadowOf(media).receiveResult(shadowOf(media).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // Reset so that the earlier warning, which has the same text, cannot satisfy the next
            // check; a new toast must appear.
            ShadowToast.reset();
            media.findViewById(R.id.btn_send_answer).performClick();
            assertEquals(media.getString(R.string.warning_add_media), ShadowToast.getTextOfLatestToast());
        }

        // None of the refused sends may have finished the text or photo screen.
        assertFalse(text.isFinishing() || photo.isFinishing());
        // The backend must still count all three questions as open, so nothing was sent.
        assertEquals(3, qanda("0").get("totResults").getAsInt());
    }

    /**
     * Signs in the celebrity, keeps the session cookie for backend queries and grants
     * write-storage permission on the application before any media step runs.
     */
    private ActivityDashboard celebrity() {
        ActivityDashboard dashboard = signIn("star", "star-password");
        cookie = cookie(dashboard);
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return dashboard;
    }

    /** Picks the media from the drawer, posts it as premium with the text and waits for the feed to show it first. */
    private RecyclerView post(ActivityDashboard dashboard, int item, boolean image, Uri media, String text) {
        // The feed must hold its ten rows before the drawer pick, and this list is the one waited
        // on at the end.
        RecyclerView list = waitForRows(dashboard, 10);
        dashboard.selectDrawerItem(new RoboMenuItem(item));
        IntentForResult pick = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery result carries the media only as the result intent's data.
        shadowOf(dashboard).receiveResult(pick.intent, RESULT_OK, new Intent().setData(media));

        IntentForResult create = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(media, create.intent.getParcelableExtra("uri"));
        // The default is the opposite of image, so a missing "image" extra fails the check instead
        // of passing by accident.
        assertEquals(image, create.intent.getBooleanExtra("image", !image));
        ActivityCreatePost screen = Host.launch(ActivityCreatePost.class, create.intent);
        ((EditText) screen.findViewById(R.id.et_create_post_text)).setText(text);
        screen.findViewById(R.id.rb_premium).performClick();
        screen.findViewById(R.id.btn_create_post_send).performClick();
        // The screen finishes once sending is complete, and only then is its result code read.
        Host.waitFor(screen::isFinishing);
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());

        // Passing the create screen's result back makes the dashboard reload the feed.
        shadowOf(dashboard).receiveResult(create.intent, RESULT_OK, shadowOf(screen).getResultIntent());
        // The view holder for position 0 is checked before row 0 is read, so the text is only
        // compared once that row is bound.
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.findViewHolderForAdapterPosition(0) != null
                && text.equals(((TextView) row(list, 0).findViewById(R.id.txt_post_content)).getText().toString()));
        return list;
    }

    /**
     * The Q&A drawer item must start the admin question list; the cast fails if another screen
     * starts.
     */
    private ActivityQandaViewAdmin questions() {
        ActivityDashboard dashboard = celebrity();
        dashboard.selectDrawerItem(new RoboMenuItem(R.id.navigation_qa));
        return (ActivityQandaViewAdmin) Host.startNext();
    }

    /** Taps the question's card and opens the answer screen it asks for. */
    private static ActivityQandaAnswer open(ActivityQandaViewAdmin admin, int position) {
        row(waitForRows(admin, 3), position).performClick();
        // Only peeked, so the request stays queued for a test that later returns the answer's
        // result to this screen.
        Intent intent = shadowOf(admin).peekNextStartedActivityForResult().intent;
        assertEquals(position, intent.getIntExtra("position", -1));
        return Host.launch(ActivityQandaAnswer.class, intent);
    }

    private static void pick(ActivityQandaAnswer answer, Uri media) {
        // The folder icon starts a gallery pick for a result, answered with the media Uri as data.
        answer.findViewById(R.id.img_button_folder).performClick();
        IntentForResult pick = shadowOf(answer).getNextStartedActivityForResult();
        shadowOf(answer).receiveResult(pick.intent, RESULT_OK, new Intent().setData(media));
    }

    private static void send(ActivityQandaAnswer answer) {
        answer.findViewById(R.id.btn_send_answer).performClick();
        // The answer screen finishes after the upload, and must report RESULT_OK.
        Host.waitFor(answer::isFinishing);
        assertEquals(RESULT_OK, shadowOf(answer).getResultCode());
    }

    private static Uri jpeg(Activity activity, int width) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank width by 30 bitmap saved as JPEG at quality 90 and named after its width, for
        // example "64.jpg".
        Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return file(activity, width + ".jpg", out.toByteArray());
    }

    private static Uri file(Activity activity, String name, byte[] data) throws IOException {
        // Written into the activity's external files directory and returned as a file Uri.
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }

    private static int width(String url) throws IOException {
        // ImageIO.read returns null for bytes it cannot decode, and getWidth then throws, so a
        // non-image response fails the test.
        return ImageIO.read(new ByteArrayInputStream(fetch(url))).getWidth();
    }

    /** The backend's newest post. */
    private JsonObject latestPost() {
        // The first post on the author's first page of ten, as the backend returns it.
        return json(backend.baseUrl() + "wp/?json=get_author_posts&author_id=1&count=10&page=1").getAsJsonArray("posts").get(0).getAsJsonObject();
    }

    /** The backend's question with this text. */
    private JsonObject question(String rtext) {
        // Searches the answered=2 query's list for a question whose rtext matches exactly.
        for (JsonElement q : qanda("2").getAsJsonArray("qanda")) {
            if (rtext.equals(q.getAsJsonObject().get("rtext").getAsString())) {
                return q.getAsJsonObject();
            }
        }
        // No match fails the test, with the question text as the message.
        throw new AssertionError(rtext);
    }

    private JsonObject qanda(String answered) {
        // Builds the query for the signed-in celebrity account, up to 100 questions on page 1, and
        // returns the response's data object.
        return json(Utils.appendAuthCookie(backend.baseUrl() + "private/qandaView.php", cookie)
                + "&celebrity=star&count=100&page=1&answered=" + answered).getAsJsonObject("data");
    }

    private static JsonObject json(String url) {
        // The fetched bytes are read as UTF-8 and must parse as a JSON object.
        return new JsonParser().parse(new String(fetch(url), StandardCharsets.UTF_8)).getAsJsonObject();
    }

}

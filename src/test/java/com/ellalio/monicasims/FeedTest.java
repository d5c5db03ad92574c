/*
 * Drives a fan's feed and the comments screen: paging and the drawer header, likes synced to the
 * backend, adding comments and returning the new count to the feed, reloading after a stop, and
 * how errors and early or refused comments are handled. Backend state is read over HTTP and mapped
 * with Gson onto the app's own model classes, so the checks compare what the screens show with
 * what the server stored. Intents handed to the comments screen first go through parcelled, so
 * that screen works on its own copy of the post, as it would when started by the system.
 */
package com.ellalio.monicasims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ellalio.monicasims.model.CommentModel;
import com.ellalio.monicasims.model.PostModel;
import com.ellalio.monicasims.model.PostsModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.host.Host;

/** Jobs 5, 6, 7 and 20: the feed, likes, comments and the reload after a stop. */
public class FeedTest extends AppTest {

    /** Job 5: the author's posts, further pages on scrolling, and the drawer's name, subscription and avatar. */
    @Test
    public void showsThePostsThePagesAndTheDrawer() {
        ActivityDashboard dashboard = signIn("fan", "fan-password");
        // The newest post, 112, shows as row 0 with no likes and two comments.
        RecyclerView list = waitForRows(dashboard, 1);
        View newest = row(list, 0);
        assertEquals("Sunset after the show, thank you all!", text(newest, R.id.txt_post_content));
        assertEquals("0", text(newest, R.id.txt_post_likes));
        assertEquals("2", text(newest, R.id.txt_post_comments));

        // Scrolling to the last of the first ten rows must load the next page, which holds two
        // more posts.
        list.scrollToPosition(9);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Hello everyone, welcome!", text(row(list, 11), R.id.txt_post_content));
        assertEquals(12, list.getAdapter().getItemCount());

        // The navigation drawer's header shows the signed-in fan's name, an unsubscribed status
        // and a loaded avatar.
        View header = ((NavigationView) dashboard.findViewById(R.id.nvView)).getHeaderView(0);
        assertEquals("Frank Fan", text(header, R.id.txt_username));
        assertEquals(dashboard.getString(R.string.not_subscribed), text(header, R.id.txt_subscription));
        assertNotNull(((ImageView) header.findViewById(R.id.img_avatar)).getDrawable());
    }

    /** Job 6: like and unlike a post. */
    @Test
    public void likesAndUnlikesAPost() {
        View row = row(waitForRows(signIn("fan", "fan-password"), 1), 0);
        View like = row.findViewById(R.id.img_post_like);
        // A like shows at once on the row, before the backend is checked.
        like.performClick();
        assertTrue(like.isSelected());
        assertEquals("1", text(row, R.id.txt_post_likes));
        // The backend records the like under the user id string "2", and the post's like count
        // becomes "1".
        Host.waitFor(() -> backendPost(112).getCustom_fields().getUser_likes().contains("2"));
        assertEquals("1", backendPost(112).getCustom_fields().getPost_likes()[0]);

        // A second click removes the like again on the row and, once the request is done, on the
        // backend.
        like.performClick();
        assertFalse(like.isSelected());
        assertEquals("0", text(row, R.id.txt_post_likes));
        Host.waitFor(() -> backendPost(112).getCustom_fields().getUser_likes().isEmpty());
        assertEquals("0", backendPost(112).getCustom_fields().getPost_likes()[0]);
    }

    /** Job 7: a post's comments, adding one, and the count going back to the feed. */
    @Test
    public void showsAndAddsCommentsAndReturnsTheCount() {
        ActivityDashboard dashboard = signIn("fan", "fan-password");
        RecyclerView feed = waitForRows(dashboard, 1);
        row(feed, 0).findViewById(R.id.img_post_comments).performClick();
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        // The comments screen is started for a result with request code 6, which is passed back to
        // the dashboard below.
        assertEquals(6, started.requestCode);
        assertEquals(112, ((PostModel) started.intent.getSerializableExtra("post")).getId());

        // Launched from a parcelled copy, so the feed's own PostModel is not changed by this
        // screen and the new count can only come back through the result.
        ActivityComments comments = Host.launch(ActivityComments.class, parcelled(started.intent));
        RecyclerView list = waitForRows(comments, 2);
        assertEquals("Stella Star", text(row(list, 0), R.id.txt_comment_username_admin));
        assertEquals("Glad you came!", text(row(list, 0), R.id.txt_comment_content_admin));
        assertEquals("fan", text(row(list, 1), R.id.txt_comment_username));
        assertEquals("What a night!", text(row(list, 1), R.id.txt_comment_content));

        ((EditText) comments.findViewById(R.id.et_comments)).setText("Encore! <3 \u2665");
        comments.sendComment(null);
        // The sent comment appears first, including the angle brackets and the heart, and the list
        // grows from 2 to 3.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3 && "Encore! <3 \u2665".equals(text(row(list, 0), R.id.txt_comment_content)));
        Host.waitFor(() -> backendComments(112).length == 3);
        // The backend lists comments newest first, so element 0 is the one just sent.
        CommentModel sent = backendComments(112)[0];
        assertEquals("fan", sent.getAuthor_name());
        // The backend returns rendered content, which decodeString must turn back into the exact
        // text that was typed.
        assertEquals("Encore! <3 \u2665", Utils.decodeString(sent.getContent().getRendered()));

        comments.goBack(null);
        Intent result = shadowOf(comments).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        // The result's post must carry the new comment count, 3.
        assertEquals(3, ((PostModel) result.getSerializableExtra("postModel")).getComment_count());
        // Handing the result to the dashboard under request code 6 must update row 0's comment
        // count.
        dashboard.onActivityResult(6, Activity.RESULT_OK, result);
        Host.waitFor(() -> "3".equals(text(row(feed, 0), R.id.txt_post_comments)));
    }

    /** Job 20: back on the feed after a stop, it reloads only when an update is due. */
    @Test
    public void reloadsOnResumeOnlyWhenAnUpdateIsDue() {
        // This sign-in only stores the session; the dashboard under test is built by the
        // controller below.
        signIn("fan", "fan-password").finish();
        ActivityController<ActivityDashboard> controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        ActivityDashboard dashboard = controller.get();
        RecyclerView list = waitForRows(dashboard, 1);
        assertEquals("0", text(row(list, 0), R.id.txt_post_likes));

        controller.pause().stop();
        // TimeLapse is set to 0 while the screen is stopped, so an update is due on the next
        // resume.
        FileManager.saveObjectPref(dashboard, "GeneralPref", "TimeLapse", 0L, null);
        // Adds a like on the backend behind the app's back.
        toggleLikeOverHttp(dashboard);
        controller.restart().resume();
        // The due reload must show the backend's new like count of 1.
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && "1".equals(text(row(list, 0), R.id.txt_post_likes)));

        controller.pause().stop();
        // The like is taken back on the backend, but TimeLapse is not reset this time.
        toggleLikeOverHttp(dashboard);
        controller.restart().resume();
        // No reload may happen: the list stays visible, no progress bar shows, and the row keeps
        // the stale count of 1 instead of the backend's 0.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.pb_progress).getVisibility());
        assertEquals("1", text(row(list, 0), R.id.txt_post_likes));
    }

    /** A comment sent before the first page arrives is shown; one the server refuses is taken back. */
    @Test
    public void commentSentEarlyOrRefused() throws IOException {
        ActivityDashboard dashboard = signIn("fan", "fan-password");
        row(waitForRows(dashboard, 1), 0).findViewById(R.id.img_post_comments).performClick();
        Intent open = parcelled(shadowOf(dashboard).getNextStartedActivityForResult().intent);
        ActivityComments comments;
        // The test relies on holding the backend's monitor to keep the first page of comments from
        // arriving before the comment is sent.
        synchronized (backend) {
            comments = Host.launch(ActivityComments.class, open);
            ((EditText) comments.findViewById(R.id.et_comments)).setText("First!");
            comments.sendComment(null);
        }
        // The backend now has the two earlier comments plus the new one.
        Host.waitFor(() -> backendComments(112).length == 3);
        // Three rows, so the early comment is listed once, not again when the first page arrives.
        RecyclerView list = waitForRows(comments, 3);

        backend.stop();
        backend = Host.startBackend(); // a restarted server has forgotten the session
        ((EditText) comments.findViewById(R.id.et_comments)).setText("Refused");
        comments.sendComment(null);
        // The new server does not know the session, so sending must fail with the internal error
        // toast.
        waitForToast(comments, R.string.internal_error);
        // The refused comment must be taken off the list again, leaving the early one on top.
        assertEquals("First!", text(row(list, 0), R.id.txt_comment_content));
        comments.goBack(null);
        PostModel post = (PostModel) shadowOf(comments).getResultIntent().getSerializableExtra("postModel");
        // The result returned to the feed counts only the three comments the server accepted.
        assertEquals(3, post.getComment_count());
        assertEquals(3, post.getComments().size());
    }

    /** A server answering with an error status: the feed's reload and the comments screen report it. */
    @Test
    public void errorStatusesAreReported() {
        ActivityDashboard dashboard = signIn("fan", "fan-password");
        row(waitForRows(dashboard, 1), 0).findViewById(R.id.img_post_comments).performClick();
        Intent open = parcelled(shadowOf(dashboard).getNextStartedActivityForResult().intent);
        // Points the app's API address at a path under "gone/" on the same backend, so later
        // requests get an error status.
        System.setProperty("api.base.url", backend.baseUrl() + "gone/");
        // A new_post result under request code 4 makes the feed reload, which must report the
        // error.
        dashboard.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("new_post", true));
        waitForToast(dashboard, R.string.internal_error);

        ShadowToast.reset();
        ActivityComments comments = Host.launch(ActivityComments.class, open);
        waitForToast(comments, R.string.internal_error);
        // A comments screen whose loading fails must show the error and then finish.
        assertTrue(comments.isFinishing());
    }

    /** Feed rows: the comment slots and the "view all" link follow comment_count; the celebrity's comments use the admin variant. */
    @Test
    public void commentSlotsFollowTheCommentCount() {
        RecyclerView list = waitForRows(signIn("fan", "fan-password"), 1);
        View two = row(list, 0);
        // Row 0's first comment is the celebrity's, so only the admin slot is filled and the plain
        // slot is hidden.
        assertEquals("Stella Star", text(two, R.id.txt_post_username_admin_comment_1));
        assertEquals("Glad you came!", text(two, R.id.txt_post_content_admin_comment_1));
        assertEquals(View.GONE, two.findViewById(R.id.txt_post_username_comment_1).getVisibility());
        // The second comment is a fan's, so only the plain slot is filled and the admin slot is
        // hidden.
        assertEquals("fan", text(two, R.id.txt_post_username_comment_2));
        assertEquals(View.GONE, two.findViewById(R.id.txt_post_username_admin_comment_2).getVisibility());
        assertEquals("View all 2 comments", text(two, R.id.txt_post_comments_view_all));

        // Row 1 has no comments: both slots and the view-all link are hidden.
        View none = row(list, 1);
        assertEquals(View.GONE, none.findViewById(R.id.rr_post_comment_1).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.rr_post_comment_2).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.txt_post_comments_view_all).getVisibility());

        // Row 5 has a single comment: slot one is filled, and slot two and the view-all link are
        // hidden.
        View one = row(list, 5);
        assertEquals("fan2", text(one, R.id.txt_post_username_comment_1));
        assertEquals("Cute mug!", text(one, R.id.txt_post_content_comment_1));
        assertEquals(View.GONE, one.findViewById(R.id.rr_post_comment_2).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.txt_post_comments_view_all).getVisibility());
    }

    /** The intent as another screen receives it: through a parcel, so the post is a copy. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before reading; reading from the write position
        // would find nothing.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /**
     * Calls the like endpoint directly with the URL-encoded session cookie; each call toggles the
     * like, so two calls cancel out.
     */
    private void toggleLikeOverHttp(Activity activity) {
        get("private/addLike.php?postId=112&auth_cookie=" + URLEncoder.encode(cookie(activity), StandardCharsets.UTF_8));
    }

    private PostModel backendPost(int id) {
        // Searches the author's first page of ten posts; any id not on that page gives null.
        for (PostModel post : new Gson().fromJson(get("wp/?json=get_author_posts&author_id=1&count=10&page=1"), PostsModel.class).getPosts()) {
            if (post.getId() == id) {
                return post;
            }
        }
        return null;
    }

    private CommentModel[] backendComments(int postId) {
        // Returns the first ten comments on the post, sorted by date with the newest first.
        return new Gson().fromJson(get("wp/wp-json/wp/v2/comments/?post=" + postId + "&page=1&per_page=10&orderby=date&order=desc"), CommentModel[].class);
    }

}

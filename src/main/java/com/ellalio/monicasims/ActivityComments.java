/*
 * Shows the comments of one post passed in through the launching Intent, loads further pages from
 * the server as the list scrolls, and lets the signed-in user add a comment. onCreate reads the
 * post, its position and the stored auth cookie and config, then loadComments fetches the first
 * page and builds the adapter. Later pages from the scroll listener are appended to the same
 * mList. sendComment adds the new comment to both mList and the post's own comment list before the
 * request returns, and undoes both if it fails. goBack hands the updated post and its position
 * back to the caller as the result.
 */
package com.ellalio.monicasims;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ellalio.monicasims.adapter.CommentsAdapter;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.CommentModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.PostModel;
import com.ellalio.monicasims.ui.EndlessRecyclerViewScrollListener;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityComments extends AppCompatActivity {
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.rv_list) RecyclerView rv_list;
    @BindView(R.id.pb_progress) ProgressBar pb_progress;
    @BindView(R.id.et_comments) EditText et_comments;

    /**
     * Position received in the extras and returned unchanged by goBack, so the caller can tell
     * which post was updated.
     */
    private int mPosition;
    private PostModel postModel;
    private CommentsAdapter mAdapter;
    private LinearLayoutManager llm;
    /**
     * First page requested; postPage starts here and only the scroll listener raises it.
     */
    private static int POST_PAGE_DEFAULT = 1;
    /**
     * Page size sent with every comments request.
     */
    private static int POST_COUNT_DEFAULT = 10;
    private int postPage;
    /**
     * One list shared by the adapter, sendComment and every loaded page: new comments go in at
     * index 0, loaded pages are appended at the end.
     */
    private ArrayList<CommentModel> mList;

    /**
     * Read from "GeneralPref" in onCreate with a null default; sendComment reads the username and
     * cookie from it without a null check.
     */
    private AuthCookieModel authCookieModel;
    /**
     * Supplies the author username and display name handed to the adapter on the first load.
     */
    private ConfigModel configModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        Utils.screenCaptureDisabled(ActivityComments.this); // To disable screenshots capability
        ButterKnife.bind(this);

        // The extras must carry "post" (a PostModel) and "position"; without any extras an error
        // is shown and the activity finishes.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            postModel = (PostModel) bundle.get("post");
            mPosition = bundle.getInt("position");
        } else {
            Toast.makeText(ActivityComments.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.comments));

        postPage = POST_PAGE_DEFAULT;
        mList = new ArrayList<>();
        // Both objects are read with a null default.
        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(ActivityComments.this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        configModel = (ConfigModel) FileManager.readObjectPref(ActivityComments.this, "GeneralPref", "Config", ConfigModel.class, null);
        initUI();
    }

    private void initUI() {
        loadComments(false);
    }

    public void sendComment(View view) {
        Utils.hideKeyboard(ActivityComments.this);
        String content = et_comments.getText().toString().trim();
        // Encoding happens before the emptiness check, so the check applies to the encoded text.
        content = Utils.encodeString(content);
        if (!TextUtils.isEmpty(content)) {
            // One date string stamps both the list entry and the post's comment record, so both
            // copies match.
            String currentDate = Utils.getCurrentDate();
            final CommentModel comment = new CommentModel();
            comment.setAuthor_name(authCookieModel.getUser().getUsername());
            comment.setDate(currentDate);
            comment.setContent(new CommentModel.Content(content));
            // The comment is shown at once, before the server has answered.
            mList.add(0, comment);
            // mAdapter is only created by the first loadComments response, which then shows the
            // comment too.
            if (mAdapter != null) mAdapter.notifyItemInserted(0);

            // Raising the count keeps it in step with mList, which onLoadMore compares against the
            // count.
            postModel.setComment_count(postModel.getComment_count() + 1);
            final PostModel.PostCommentModel postCommentModel = new PostModel.PostCommentModel();
            postCommentModel.setName(authCookieModel.getUser().getUsername());
            postCommentModel.setDate(currentDate);
            postCommentModel.setContent(content);
            postModel.getComments().add(postCommentModel);
            postModel.setComments(postModel.getComments());
            et_comments.setText("");
            // Scrolls to index 0, where the new comment was inserted.
            rv_list.smoothScrollToPosition(0);
            // The request is sent after the local update. comment and postCommentModel are final
            // so the callback can remove exactly these objects.
            ApiUtil.postComment(authCookieModel.getCookie(), postModel.getId(), content).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-success status is handled like a network failure and rolls the comment
                    // back.
                    if (!response.isSuccessful()) onFailure(call, null);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A comment the server did not save is taken back from the list and the post.
                    mList.remove(comment);
                    // The whole list is refreshed because the comment's index may have moved if
                    // more pages or comments arrived meanwhile.
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    postModel.setComment_count(postModel.getComment_count() - 1);
                    postModel.getComments().remove(postCommentModel);
                    Toast.makeText(ActivityComments.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * With loadOtherPosts false (first load), sets up the layout manager, adapter and scroll
     * listener once. With true (later pages), only notifies the existing adapter. Both cases
     * append the response to mList.
     */
    private void loadComments(final boolean loadOtherPosts) {
        ApiUtil.getComments(postModel.getId(), String.valueOf(postPage), String.valueOf(POST_COUNT_DEFAULT)).enqueue(new Callback<ArrayList<CommentModel>>() {
            @Override
            public void onResponse(Call<ArrayList<CommentModel>> call, Response<ArrayList<CommentModel>> response) {
                // A missing body, as with an error status, is handled as a failure.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                pb_progress.setVisibility(View.GONE);
                mList.addAll(response.body());
                if (loadOtherPosts) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    // llm must be assigned before scrollListener() runs, because the listener is
                    // built from it.
                    llm = new LinearLayoutManager(ActivityComments.this);
                    rv_list.setLayoutManager(llm);
                    mAdapter = new CommentsAdapter(ActivityComments.this, mList, configModel.getAuthor_username(), configModel.getAuthor_displayname());
                    rv_list.setAdapter(mAdapter);
                    rv_list.addOnScrollListener(scrollListener());
                    rv_list.setNestedScrollingEnabled(false);
                    rv_list.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<CommentModel>> call, Throwable t) {
                // Any load failure or error status, including a later page's, closes the screen.
                Toast.makeText(ActivityComments.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    /**
     * Recycler View Listener for Scroll
     *
     * @return listener
     */
    private EndlessRecyclerViewScrollListener scrollListener() {
        // Asks for page + 1 only while fewer items are shown than the post's comment count. For
        // example, with a count of 25 and 20 items loaded it loads more; at 25 it stops.
        return new EndlessRecyclerViewScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                int newPage = page + 1;
                if (totalItemsCount < postModel.getComment_count()) {
                    postPage = newPage;
                    loadComments(true);
                }
            }
        };
    }

    /**
     * Returns RESULT_OK with "position" and the possibly changed "postModel", so the caller can
     * replace its copy of the post.
     */
    public void goBack(View view) {
        Intent i = new Intent();
        i.putExtra("position", mPosition);
        i.putExtra("postModel", postModel);
        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button goes through goBack so the result is set.
                goBack(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to goBack instead of the default finish, so the result is always
        // returned.
        goBack(null);
    }
}

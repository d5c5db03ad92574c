/*
 * Binds each PostModel in the shared list to an item_post row. A row shows the author's avatar,
 * the post's date, text, like and comment counts, up to two of its latest comments, and either the
 * full image or a blurred or default fallback. Image clicks run the paid-content flow: free posts
 * and admin viewers open the image or video directly, exclusive posts show a dialog that points to
 * the profile screen, and other locked posts request an interstitial ad whose listener unlocks the
 * post when the ad is closed. The click handlers, the Vimeo callback, the ad listener and the
 * exclusive dialog share one progress field, and each dismisses the dialog if it is showing. Likes
 * and deletes change the local model first and then send an ApiUtil request whose result does not
 * change the row.
 */
package com.ellalio.monicasims.adapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalio.monicasims.ActivityComments;
import com.ellalio.monicasims.ActivityDashboard;
import com.ellalio.monicasims.ActivityProfile;
import com.ellalio.monicasims.R;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.AuthorModel;
import com.ellalio.monicasims.model.PostModel;
import com.ellalio.monicasims.model.VimeoVideoModel;
import com.ellalio.monicasims.util.AdsUtil;
import com.ellalio.monicasims.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {

    /**
     * Category ids that getPostType compares with the id of a post's first category. Premium is
     * used only for the admin label, and a post whose first category has any other id is treated
     * as non-free.
     */
    private final int POST_TYPE_FREE = 2;
    private final int POST_TYPE_PREMIUM = 3;
    private final int POST_TYPE_EXCLUSIVE = 13;

    /**
     * The list passed in by the caller, held by reference, so the delete handler's remove changes
     * the caller's list too.
     */
    private ArrayList<PostModel> mList;
    /**
     * Typed as ActivityDashboard rather than a plain Context because the adapter calls its
     * initSubscription and starts ActivityComments for a result under its REQUEST_CODE_COMMENTS.
     */
    private ActivityDashboard mContext;
    /**
     * Admin viewers bypass every lock and see the type label instead of the subscribe icon. Super
     * admins get the delete button and nothing else.
     */
    private boolean mIsAdmin;
    private boolean mIsSuperAdmin;
    /**
     * Author whose nickname marks a comment as the author's own. Its first and last name and its
     * id (sent with deletePost) also come from here.
     */
    private AuthorModel mAuthor;
    /**
     * Compared as a string with each entry of a post's user_likes list.
     */
    private int mUserId;
    /**
     * Passed to Utils.unlockImage, appended URL-encoded to blurred image URLs, and sent with the
     * like and delete requests.
     */
    private String mCookie;
    /**
     * One ad object shared by all rows. Every image click replaces its AdListener, so the listener
     * always refers to the item and holder of the most recently clicked image.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * A single dialog field for the whole adapter. Each click that shows a new dialog overwrites
     * the reference, and every close path checks isShowing before dismissing.
     */
    private ProgressDialog progress;
    /**
     * Last resolved video URL. Both the custom-field branch and the Vimeo callback write it before
     * calling playVideo.
     */
    private String videoURL = "";
    /**
     * Compared with the first entry of a post's postType custom field to decide whether the post
     * is a video.
     */
    String TYPE_IMAGE = "image";
    String TYPE_VIDEO = "video";

    /**
     * Only stores references. Nothing is loaded until rows are bound.
     */
    public PostsAdapter(ActivityDashboard context, ArrayList<PostModel> list, AuthorModel author, boolean isSuperAdmin, boolean isAdmin, int userId, InterstitialAd interstitialAd, String cookie) {
        mContext = context;
        mIsAdmin = isAdmin;
        mIsSuperAdmin = isSuperAdmin;
        mList = list;
        mAuthor = author;
        mUserId = userId;
        mInterstitialAd = interstitialAd;
        mCookie = cookie;
    }

    @Override
    public PostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Final so the listeners created below can capture it. The listeners are created again on
        // each bind, so a recycled row's handlers always act on the post it currently shows.
        final PostModel item = mList.get(position);
        // Display name shown instead of the commenter's name when a comment is the author's own,
        // for example first "Ann" and last "Lee" give "Ann Lee".
        String celebCompleteName = String.format("%s %s", mAuthor.getFirst_name(), mAuthor.getLast_name());

        Picasso.with(mContext).load(Utils.getAvatarURL(mAuthor.getNickname())).placeholder(R.drawable.ic_avatar_default).into(holder.img_post_avatar);
        // txt_post_data shows the post's date, converted by Utils.getDateForTimeline.
        holder.txt_post_data.setText(Utils.getDateForTimeline(item.getDate()));
        holder.img_post_delete.setVisibility(mIsSuperAdmin ? View.VISIBLE : View.GONE);
        holder.txt_post_content.setText(Utils.decodeString(item.getContent()));
        // The content view is both the click target and the text view, so tapping the post text
        // expands it in place.
        openFullText(holder.txt_post_content, holder.txt_post_content);
        // The like count is the first string of the post_likes array. The like handler writes its
        // new count back into that same slot.
        holder.txt_post_likes.setText(item.getCustom_fields().getPost_likes()[0]);
        holder.img_post_like.setSelected(isUserLike(item));
        holder.txt_post_comments.setText(String.valueOf(item.getComment_count()));

        // A non-free post shows the subscribe icon to regular users and the type label to admins.
        // getPostType(item) returns "" for categories other than premium and exclusive, so the
        // label can be empty.
        holder.img_post_subscribe.setVisibility(!mIsAdmin && !getPostType(item, POST_TYPE_FREE) ? View.VISIBLE : View.GONE);
        holder.txt_post_type.setText(getPostType(item));
        holder.txt_post_type.setVisibility(mIsAdmin && !getPostType(item, POST_TYPE_FREE) ? View.VISIBLE : View.GONE);

        // Slot 1 shows the last comment in the list and slot 2 the one before it, indexed from
        // comment_count rather than from the list size. A slot whose comment the list doesn't
        // hold is hidden, so a recycled row shows no other post's comment there.
        int countComments = item.getComment_count();
        // Worked case: with comment_count 5 and five comments in the list, slot 2 shows index 3
        // and slot 1 shows index 4. A count of 0 or below takes the else branch and hides both
        // slots.
        if (countComments > 0) {
            // A single comment needs only slot 1, so the second slot and the "view all" link are
            // hidden.
            if (countComments == 1) {
                holder.rr_post_comment_2.setVisibility(View.GONE);
                holder.txt_post_comments_view_all.setVisibility(View.GONE);
            } else {
                holder.rr_post_comment_2.setVisibility(View.VISIBLE);
                holder.txt_post_comments_view_all.setVisibility(View.VISIBLE);

                try {
                    // A comment whose name equals the author's nickname uses the admin layout with
                    // the author's full name. Any other comment uses the regular layout with its
                    // own name. Both layouts get their visibility set explicitly because a
                    // recycled row may have shown the other one.
                    if (mAuthor.getNickname().equals(item.getComments().get(countComments - 2).getName())) {
                        holder.rr_post_avatar_comment_2.setVisibility(View.GONE);
                        holder.txt_post_data_comment_2.setVisibility(View.GONE);
                        holder.txt_post_username_comment_2.setVisibility(View.GONE);
                        holder.txt_post_content_comment_2.setVisibility(View.GONE);
                        holder.img_post_avatar_comment_2.setVisibility(View.GONE);

                        holder.rr_post_avatar_admin_comment_2.setVisibility(View.VISIBLE);
                        holder.txt_post_data_admin_comment_2.setVisibility(View.VISIBLE);
                        holder.txt_post_username_admin_comment_2.setVisibility(View.VISIBLE);
                        holder.txt_post_content_admin_comment_2.setVisibility(View.VISIBLE);
                        holder.img_post_avatar_admin_comment_2.setVisibility(View.VISIBLE);

                        holder.txt_post_data_admin_comment_2.setText(Utils.getDateForTimeline(item.getComments().get(countComments - 2).getDate()));
                        holder.txt_post_username_admin_comment_2.setText(celebCompleteName);
                        holder.txt_post_content_admin_comment_2.setText(Utils.decodeString(item.getComments().get(countComments - 2).getContent()));
                        // The whole comment block is the click target that expands this comment's
                        // text.
                        openFullText(holder.rr_post_comment_2, holder.txt_post_content_admin_comment_2);
                        Picasso.with(mContext).load(Utils.getAvatarURL(item.getComments().get(countComments - 2).getName())).placeholder(R.drawable.ic_avatar_default).into(holder.img_post_avatar_admin_comment_2);
                    } else {
                        holder.rr_post_avatar_comment_2.setVisibility(View.VISIBLE);
                        holder.txt_post_data_comment_2.setVisibility(View.VISIBLE);
                        holder.txt_post_username_comment_2.setVisibility(View.VISIBLE);
                        holder.txt_post_content_comment_2.setVisibility(View.VISIBLE);
                        holder.img_post_avatar_comment_2.setVisibility(View.VISIBLE);

                        holder.rr_post_avatar_admin_comment_2.setVisibility(View.GONE);
                        holder.txt_post_data_admin_comment_2.setVisibility(View.GONE);
                        holder.txt_post_username_admin_comment_2.setVisibility(View.GONE);
                        holder.txt_post_content_admin_comment_2.setVisibility(View.GONE);
                        holder.img_post_avatar_admin_comment_2.setVisibility(View.GONE);

                        holder.txt_post_data_comment_2.setText(Utils.getDateForTimeline(item.getComments().get(countComments - 2).getDate()));
                        holder.txt_post_username_comment_2.setText(item.getComments().get(countComments - 2).getName());
                        holder.txt_post_content_comment_2.setText(Utils.decodeString(item.getComments().get(countComments - 2).getContent()));
                        openFullText(holder.rr_post_comment_2, holder.txt_post_content_comment_2);
                        Picasso.with(mContext).load(Utils.getAvatarURL(item.getComments().get(countComments - 2).getName())).placeholder(R.drawable.ic_avatar_default).into(holder.img_post_avatar_comment_2);
                    }
                } catch (Exception ignored) {
                    // The catch also covers a null comments list or a null author nickname, since
                    // either makes the comparison above throw.
                    holder.rr_post_comment_2.setVisibility(View.GONE);
                }

                // The view_all_comments format string receives the total comment count as text.
                holder.txt_post_comments_view_all.setText(String.format(mContext.getString(R.string.view_all_comments), String.valueOf(item.getComment_count())));
            }

            // Made visible before the try so that the catch below can hide it again if its comment
            // cannot be read.
            holder.rr_post_comment_1.setVisibility(View.VISIBLE);

            try {
                if (mAuthor.getNickname().equals(item.getComments().get(countComments - 1).getName())) {
                    holder.rr_post_avatar_comment_1.setVisibility(View.GONE);
                    holder.txt_post_data_comment_1.setVisibility(View.GONE);
                    holder.txt_post_username_comment_1.setVisibility(View.GONE);
                    holder.txt_post_content_comment_1.setVisibility(View.GONE);
                    holder.img_post_avatar_comment_1.setVisibility(View.GONE);

                    holder.rr_post_avatar_admin_comment_1.setVisibility(View.VISIBLE);
                    holder.txt_post_data_admin_comment_1.setVisibility(View.VISIBLE);
                    holder.txt_post_username_admin_comment_1.setVisibility(View.VISIBLE);
                    holder.txt_post_content_admin_comment_1.setVisibility(View.VISIBLE);
                    holder.img_post_avatar_admin_comment_1.setVisibility(View.VISIBLE);

                    holder.txt_post_data_admin_comment_1.setText(Utils.getDateForTimeline(item.getComments().get(countComments - 1).getDate()));
                    holder.txt_post_username_admin_comment_1.setText(celebCompleteName);
                    holder.txt_post_content_admin_comment_1.setText(Utils.decodeString(item.getComments().get(countComments - 1).getContent()));
                    openFullText(holder.rr_post_comment_1, holder.txt_post_content_admin_comment_1);
                    Picasso.with(mContext).load(Utils.getAvatarURL(item.getComments().get(countComments - 1).getName())).placeholder(R.drawable.ic_avatar_default).into(holder.img_post_avatar_admin_comment_1);
                } else {
                    holder.rr_post_avatar_comment_1.setVisibility(View.VISIBLE);
                    holder.txt_post_data_comment_1.setVisibility(View.VISIBLE);
                    holder.txt_post_username_comment_1.setVisibility(View.VISIBLE);
                    holder.txt_post_content_comment_1.setVisibility(View.VISIBLE);
                    holder.img_post_avatar_comment_1.setVisibility(View.VISIBLE);

                    holder.rr_post_avatar_admin_comment_1.setVisibility(View.GONE);
                    holder.txt_post_data_admin_comment_1.setVisibility(View.GONE);
                    holder.txt_post_username_admin_comment_1.setVisibility(View.GONE);
                    holder.txt_post_content_admin_comment_1.setVisibility(View.GONE);
                    holder.img_post_avatar_admin_comment_1.setVisibility(View.GONE);

                    holder.txt_post_data_comment_1.setText(Utils.getDateForTimeline(item.getComments().get(countComments - 1).getDate()));
                    holder.txt_post_username_comment_1.setText(item.getComments().get(countComments - 1).getName());
                    holder.txt_post_content_comment_1.setText(Utils.decodeString(item.getComments().get(countComments - 1).getContent()));
                    openFullText(holder.rr_post_comment_1, holder.txt_post_content_comment_1);
                    Picasso.with(mContext).load(Utils.getAvatarURL(item.getComments().get(countComments - 1).getName())).placeholder(R.drawable.ic_avatar_default).into(holder.img_post_avatar_comment_1);
                }
            } catch (Exception ignored) {
                holder.rr_post_comment_1.setVisibility(View.GONE);
            }
        } else {
            holder.rr_post_comment_1.setVisibility(View.GONE);
            holder.rr_post_comment_2.setVisibility(View.GONE);
            holder.txt_post_comments_view_all.setVisibility(View.GONE);
        }

        try {
            // The unlocked image is shown only for free posts, admin viewers or posts that are no
            // longer locked, and only when Utils.unlockImage returns a non-empty URL. After an ad
            // unlocks a post, isLocked is false, so rebinding keeps the full image.
            if ((getPostType(item, POST_TYPE_FREE) || mIsAdmin || !item.isLocked()) && !TextUtils.isEmpty(Utils.unlockImage(item, mCookie))) {
                Picasso.with(mContext).load(Utils.unlockImage(item, mCookie)).into(holder.img_post_image);
            } else {
                if (item.getCustom_fields().getImageURLBlurred().length > 0 && !TextUtils.isEmpty(item.getCustom_fields().getImageURLBlurred()[0])) {
                    // The first blurred URL gets the cookie as an auth_cookie query parameter.
                    // With no blurred URL the row falls back to the bundled background drawable.
                    Picasso.with(mContext).load(item.getCustom_fields().getImageURLBlurred()[0] + "?auth_cookie=" + URLEncoder.encode(mCookie, "UTF-8")).into(holder.img_post_image);
                } else {
                    Picasso.with(mContext).load(R.drawable.background).into(holder.img_post_image);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this catch is only here
            // because encode declares the checked exception.
            e.printStackTrace();
        }
        // Set on every bind so a recycled row from a video post does not keep its play icon.
        if (TYPE_VIDEO.equals(item.getCustom_fields().getPostType()[0])) {
            holder.img_play.setVisibility(View.VISIBLE);
        } else {
            holder.img_play.setVisibility(View.GONE);
        }

        holder.img_post_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A video URL stored on the item by playVideo opens at once, skipping both
                // resolution and the ad. Otherwise the URL is resolved from the videoURL custom
                // field first, then from a Vimeo id, and an error is shown when neither exists.
                if (TYPE_VIDEO.equals(item.getCustom_fields().getPostType()[0])) {
                    if (item.getVideoUrl() != null && !TextUtils.isEmpty(item.getVideoUrl())) {
                        Utils.openVideoFullScreen(mContext, item.getVideoUrl());
                    } else {
                        // The dialog is indeterminate and not cancelable. Whichever outcome
                        // follows closes it: an error, the free branch of playVideo, a button in
                        // the exclusive dialog, or the ad listener.
                        progress = ProgressDialog.show(mContext, "",mContext.getString(R.string.loading), true, false);
                        if (item.getCustom_fields().getVideoURL() != null && item.getCustom_fields().getVideoURL().length > 0) {

                            if (progress != null && progress.isShowing()) {
                                // The URL is already at hand, so the dialog closes here, before
                                // playVideo may request an ad.
                                progress.dismiss();
                            }

                            String videoUrl = item.getCustom_fields().getVideoURL()[0];
                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                videoURL = videoUrl;
                                playVideo(item, videoURL);
                            } else {
                                Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                            }
                        } else if (item.getCustom_fields().getVideoId() != null && item.getCustom_fields().getVideoId().length > 0) {
                            String videoId = item.getCustom_fields().getVideoId()[0];
                            // Resolves the id through ApiUtil.getVimeoVideo. The callback picks a
                            // progressive file and passes its URL on to playVideo.
                            ApiUtil.getVimeoVideo(videoId).enqueue(new Callback<VimeoVideoModel>() {
                                @Override
                                public void onResponse(Call<VimeoVideoModel> call, final Response<VimeoVideoModel> response) {
                                    // A missing body or a missing progressive list ends the flow
                                    // with the error toast.
                                    if (response == null || response.body() == null || response.body().getRequest().getFiles().getProgressive() == null) {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    ArrayList<VimeoVideoModel.Request.Files.Progressive> urlList = response.body().getRequest().getFiles().getProgressive();
                                    // Cleared first so a URL left from an earlier click cannot
                                    // pass the emptiness check below.
                                    videoURL = "";
                                    for (VimeoVideoModel.Request.Files.Progressive itemVideo : urlList) {
                                        // Takes the first progressive file whose profile equals
                                        // 165. If none matches, videoURL stays empty and the error
                                        // is shown.
                                        if (itemVideo.getProfile() == 165) {
                                            videoURL = itemVideo.getUrl();
                                            break;
                                        }
                                    }
                                    if (TextUtils.isEmpty(videoURL)) {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    playVideo(item, videoURL);
                                }
                                @Override
                                public void onFailure(Call<VimeoVideoModel> call, Throwable t) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Image posts: a locked, non-free post seen by a non-admin is either
                    // exclusive, which shows the profile dialog, or paid, which requests an ad.
                    // All other image posts open full screen.
                    String imageHD_URL;

                    if (!getPostType(item, POST_TYPE_FREE) && item.isLocked() && !mIsAdmin) {
                        if (getPostType(item, POST_TYPE_EXCLUSIVE)) {
                            alertPostExclusive();
                        } else {
                            progress = ProgressDialog.show(mContext, "",mContext.getString(R.string.loading), true, false);
                            // The listener attached below handles this request's outcome: loaded,
                            // closed or failed.
                            AdsUtil.requestNewInterstitial(mInterstitialAd);
                        }
                    } else {
                        if (item.getCustom_fields().getImageURLOriginal() != null && item.getCustom_fields().getImageURLOriginal().length > 0) {
                            // Prefers the original-resolution URL with the auth cookie appended.
                            // Without one it falls back to the URL from Utils.unlockImage.
                            imageHD_URL = Utils.appendAuthCookie(item.getCustom_fields().getImageURLOriginal()[0], mCookie);
                        } else {
                            imageHD_URL = Utils.unlockImage(item, mCookie);
                        }
                        Utils.openImageFullScreen(mContext, imageHD_URL);
                    }
                }
                // Set on every image click, free posts included, so the shared ad always reports
                // back to this row's item and holder.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Closing the ad unlocks the post. The image is then reloaded past both
                        // the memory and network caches so the unlocked image replaces the blurred
                        // one, with the current drawable kept as the placeholder meanwhile.
                        item.setLocked(false);
                        Picasso.with(mContext)
                                .load(Utils.unlockImage(item, mCookie))
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .placeholder(holder.img_post_image.getDrawable())
                                .into(holder.img_post_image);
                        if (TYPE_VIDEO.equals(item.getCustom_fields().getPostType()[0])) {
                            // For a video post this opens the URL that playVideo stored on the
                            // item before it requested the ad.
                            Utils.openVideoFullScreen(mContext, item.getVideoUrl());
                        }
                    }
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (progress != null && progress.isShowing())
                            progress.dismiss();
                        // The ad is shown as soon as it loads, after the loading dialog is closed.
                        mInterstitialAd.show();
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // No ad was watched, so a video post that playVideo unlocked locks again.
                        item.setLocked(true);
                        // Clearing the stored URL makes the next tap resolve the video and go
                        // through playVideo again instead of opening it directly.
                        item.setVideoUrl(null);
                        if (progress != null && progress.isShowing())
                            progress.dismiss();
                        Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Toggles the like locally and updates the row right away, without waiting for the server.
        holder.img_post_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLike = isUserLike(item);
                // Parses the stored count. For example, "7" with the user already in user_likes
                // becomes 6, and a user not yet in the list makes it 8.
                int postLikesCounter = Integer.parseInt(item.getCustom_fields().getPost_likes()[0]);
                ArrayList<String> userLikesList = item.getCustom_fields().getUser_likes();
                // A post with no likes list gets a new one, which setUser_likes then stores on the
                // post.
                if (userLikesList == null) {
                    userLikesList = new ArrayList<>();
                }
                if (isLike) {
                    holder.img_post_like.setSelected(false);
                    // remove(Object) removes only the first entry equal to the user id string.
                    userLikesList.remove(String.valueOf(mUserId).trim());
                    item.getCustom_fields().setUser_likes(userLikesList);
                    postLikesCounter--;
                } else {
                    holder.img_post_like.setSelected(true);
                    userLikesList.add(String.valueOf(mUserId).trim());
                    item.getCustom_fields().setUser_likes(userLikesList);
                    postLikesCounter++;
                }
                item.getCustom_fields().setUser_likes(item.getCustom_fields().getUser_likes());
                // Writing the count back into the post_likes array keeps the next bind of this row
                // consistent with the tap.
                item.getCustom_fields().getPost_likes()[0] = String.valueOf(postLikesCounter);
                holder.txt_post_likes.setText(String.valueOf(postLikesCounter));

                // The same addLike request is sent whether the tap liked or unliked. Both
                // callbacks are empty, so the local change stays whatever the server answers.
                ApiUtil.addLike(item.getId(), mCookie).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
            }
        });
        holder.img_post_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ActivityComments.class);
                // ActivityComments gets the row's position at the time of the click and the post.
                // Its result returns to mContext under REQUEST_CODE_COMMENTS.
                i.putExtra("position", holder.getAdapterPosition());
                i.putExtra("post", item);
                mContext.startActivityForResult(i, ActivityDashboard.REQUEST_CODE_COMMENTS);
                mContext.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        // Opens ActivityComments exactly as the comment icon does.
        holder.txt_post_comments_view_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ActivityComments.class);
                i.putExtra("position", holder.getAdapterPosition());
                i.putExtra("post", item);
                mContext.startActivityForResult(i, ActivityDashboard.REQUEST_CODE_COMMENTS);
                mContext.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        // Shows a yes/no confirmation dialog before deleting the post.
        holder.img_post_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.alert_delete_post)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // position is the row's position at the time of the click. The
                                // entry is removed locally before deletePost is sent, and only a
                                // request that fails to reach the server is reported.
                                int position = holder.getAdapterPosition();
                                // Removal from the list is skipped when the position is at or past
                                // the list's end, but notifyItemRemoved still runs.
                                if (position < mList.size()) {
                                    mList.remove(position);
                                }
                                // Rows after this one shift down by one. That is why the handlers
                                // read getAdapterPosition when clicked instead of the position
                                // captured at bind time.
                                notifyItemRemoved(position);
                                // Sends the cookie, the author's id and the post's id.
                                ApiUtil.deletePost(mCookie, mAuthor.getId(), item.getId()).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    }
                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // "No" only closes the confirmation. Nothing changes.
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
        holder.img_post_subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscription is handled by the dashboard, not by the adapter.
                mContext.initSubscription();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reflects mList directly, so the delete handler's remove changes the count at once.
        return mList.size();
    }

    /**
     * Linear scan of user_likes comparing each entry with mUserId as a string, so id 42 matches
     * "42". A null list means the user has not liked the post.
     */
    private boolean isUserLike(PostModel item) {
        boolean isUserLike = false;
        if (item.getCustom_fields().getUser_likes() != null) {
            for (String userId : item.getCustom_fields().getUser_likes()) {
                if (String.valueOf(mUserId).equals(userId)) {
                    isUserLike = true;
                    break;
                }
            }
        }
        return isUserLike;
    }

    /**
     * Clicking rootView removes the ellipsis and the line limit from textView, so the text is
     * shown in full. Nothing here collapses it again.
     */
    private void openFullText(View rootView, final TextView textView) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setEllipsize(null);
                textView.setMaxLines(Integer.MAX_VALUE);
            }
        });
    }

    /**
     * True only when the post's first category has this id. A null or empty category array gives
     * false, so such posts are treated as non-free.
     */
    private boolean getPostType(PostModel item, int type) {
        return item.getCategories() != null && item.getCategories().length > 0 && item.getCategories()[0].getId() == type;
    }

    /**
     * Label for the admin view: the premium or exclusive string followed by "!". Any other id
     * gives an empty string, including type 0 when the post has no categories.
     */
    private String getPostType(PostModel item) {
        String postType = "";
        int type = 0;
        if (item.getCategories() != null && item.getCategories().length > 0) {
            type = item.getCategories()[0].getId();
        }
        switch (type) {
            case POST_TYPE_PREMIUM:
                postType = mContext.getString(R.string.premium) + "!";
                break;
            case POST_TYPE_EXCLUSIVE:
                postType = mContext.getString(R.string.exclusive) + "!";
                break;
            default:
                break;
        }
        return postType;
    }

    /**
     * Tells the user that a post is exclusive. The author's first name is inserted into the
     * post_exclusive string, and the dialog offers a way to the profile screen.
     */
    private void alertPostExclusive(){
        String message = String.format(mContext.getString(R.string.post_exclusive), mAuthor.getFirst_name());
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
                .setPositiveButton(R.string.profile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(mContext, ActivityProfile.class);
                        mContext.startActivity(i);
                        mContext.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        // The video path may have left the loading dialog showing, so both buttons
                        // close it.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        dialog.dismiss();
                    }
                });
        // Not cancelable, so the user must press a button, and that button also closes the loading
        // dialog.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Does nothing for an empty URL. For a paid non-admin view the URL is stored and the post is
     * marked unlocked before the ad is requested, so onAdClosed can open item.getVideoUrl(), and
     * onAdFailedToLoad undoes both. Free posts and admin viewers play at once.
     */
    private void playVideo(PostModel item, String videoURL) {
        if (!TextUtils.isEmpty(videoURL)) {
            if (!getPostType(item, POST_TYPE_FREE) && !mIsAdmin) {
                // Exclusive videos stop at the dialog. No URL is stored and no ad is requested.
                if (getPostType(item, POST_TYPE_EXCLUSIVE)) {
                    alertPostExclusive();
                } else {
                    item.setLocked(false);
                    item.setVideoUrl(videoURL);
                    AdsUtil.requestNewInterstitial(mInterstitialAd);
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                item.setLocked(false);
                item.setVideoUrl(videoURL);
                Utils.openVideoFullScreen(mContext, item.getVideoUrl());
            }
        }
    }

    /**
     * Holds the views of one inflated row. Each comment slot has a regular view set and an admin
     * view set, and the bind code shows one and hides the other.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_post_avatar;
        TextView txt_post_data;
        ImageView img_post_delete;
        TextView txt_post_content;
        TextView txt_post_likes;
        TextView txt_post_comments;
        TextView txt_post_type;
        ImageView img_post_image;
        ImageView img_post_like;
        ImageView img_post_comments;
        ImageView img_play;
        ImageView img_post_subscribe;

        RelativeLayout rr_post_comment_1;
        RelativeLayout rr_post_avatar_comment_1;
        TextView txt_post_data_comment_1;
        TextView txt_post_username_comment_1;
        TextView txt_post_content_comment_1;
        ImageView img_post_avatar_comment_1;

        RelativeLayout rr_post_comment_2;
        RelativeLayout rr_post_avatar_comment_2;
        TextView txt_post_data_comment_2;
        TextView txt_post_username_comment_2;
        TextView txt_post_content_comment_2;
        ImageView img_post_avatar_comment_2;

        RelativeLayout rr_post_avatar_admin_comment_1;
        TextView txt_post_data_admin_comment_1;
        TextView txt_post_username_admin_comment_1;
        TextView txt_post_content_admin_comment_1;
        ImageView img_post_avatar_admin_comment_1;

        RelativeLayout rr_post_avatar_admin_comment_2;
        TextView txt_post_data_admin_comment_2;
        TextView txt_post_username_admin_comment_2;
        TextView txt_post_content_admin_comment_2;
        ImageView img_post_avatar_admin_comment_2;

        TextView txt_post_comments_view_all;

        /**
         * Looks each view up once by id so that binds reuse the references instead of searching
         * the layout again.
         */
        ViewHolder(View v) {
            super(v);
            img_post_avatar = v.findViewById(R.id.img_post_avatar);
            txt_post_data = v.findViewById(R.id.txt_post_data);
            txt_post_content = v.findViewById(R.id.txt_post_content);
            txt_post_likes = v.findViewById(R.id.txt_post_likes);
            txt_post_comments = v.findViewById(R.id.txt_post_comments);
            txt_post_type = v.findViewById(R.id.txt_post_type);
            img_post_image = v.findViewById(R.id.img_post_image);
            img_post_like = v.findViewById(R.id.img_post_like);
            img_post_comments = v.findViewById(R.id.img_post_comments);
            img_post_delete = v.findViewById(R.id.img_post_delete);
            img_play = v.findViewById(R.id.img_play);
            img_post_subscribe = v.findViewById(R.id.img_post_subscribe);

            rr_post_comment_1 = v.findViewById(R.id.rr_post_comment_1);
            rr_post_avatar_comment_1 = v.findViewById(R.id.rr_post_avatar_comment_1);
            txt_post_data_comment_1 = v.findViewById(R.id.txt_post_data_comment_1);
            txt_post_username_comment_1 = v.findViewById(R.id.txt_post_username_comment_1);
            txt_post_content_comment_1 = v.findViewById(R.id.txt_post_content_comment_1);
            img_post_avatar_comment_1 = v.findViewById(R.id.img_post_avatar_comment_1);

            rr_post_comment_2 = v.findViewById(R.id.rr_post_comment_2);
            rr_post_avatar_comment_2 = v.findViewById(R.id.rr_post_avatar_comment_2);
            txt_post_data_comment_2 = v.findViewById(R.id.txt_post_data_comment_2);
            txt_post_username_comment_2 = v.findViewById(R.id.txt_post_username_comment_2);
            txt_post_content_comment_2 = v.findViewById(R.id.txt_post_content_comment_2);
            img_post_avatar_comment_2 = v.findViewById(R.id.img_post_avatar_comment_2);

            rr_post_avatar_admin_comment_1 = v.findViewById(R.id.rr_post_avatar_admin_comment_1);
            txt_post_data_admin_comment_1 = v.findViewById(R.id.txt_post_data_admin_comment_1);
            txt_post_username_admin_comment_1 = v.findViewById(R.id.txt_post_username_admin_comment_1);
            txt_post_content_admin_comment_1 = v.findViewById(R.id.txt_post_content_admin_comment_1);
            img_post_avatar_admin_comment_1 = v.findViewById(R.id.img_post_avatar_admin_comment_1);

            rr_post_avatar_admin_comment_2 = v.findViewById(R.id.rr_post_avatar_admin_comment_2);
            txt_post_data_admin_comment_2 = v.findViewById(R.id.txt_post_data_admin_comment_2);
            txt_post_username_admin_comment_2 = v.findViewById(R.id.txt_post_username_admin_comment_2);
            txt_post_content_admin_comment_2 = v.findViewById(R.id.txt_post_content_admin_comment_2);
            img_post_avatar_admin_comment_2 = v.findViewById(R.id.img_post_avatar_admin_comment_2);

            txt_post_comments_view_all = v.findViewById(R.id.txt_post_comments_view_all);
        }
    }
}

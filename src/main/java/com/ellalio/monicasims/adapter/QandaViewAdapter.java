/*
 * Renders a question-and-answer thread between a user and a celebrity, one row per question. Every
 * row shows the user's request with an optional photo or video. Below it comes either the
 * celebrity's answer or a waiting notice, depending on whether the answer text is empty. Greeting
 * blocks are placed by position: the last row gets a header greeting, and the first row, when
 * answered, gets an extra greeting block. Tapping a photo opens it full screen; tapping a video
 * plays a direct URL or first looks up a playable file on Vimeo by id, with a shared progress
 * dialog shown meanwhile.
 */
package com.ellalio.monicasims.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalio.monicasims.ActivityPostFullScreen;
import com.ellalio.monicasims.ActivityVideoFullScreen;
import com.ellalio.monicasims.R;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.QandaViewModel;
import com.ellalio.monicasims.model.VimeoVideoModel;
import com.ellalio.monicasims.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QandaViewAdapter extends RecyclerView.Adapter<QandaViewAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<QandaViewModel> mList;
    /**
     * The first name is formatted into the greeting and waiting strings; the complete name labels
     * answers and the waiting notice.
     */
    private String mUserFirstName, mCelebCompleteName;
    /**
     * Progress dialog for the current video lookup, shared by all rows; a newer lookup replaces
     * the reference to an older one.
     */
    private ProgressDialog mProgress;

    public QandaViewAdapter(Context context, ArrayList<QandaViewModel> list, String userFirstName, String celebCompleteName) {
        mContext = context;
        mList = list;
        mUserFirstName = userFirstName;
        mCelebCompleteName = celebCompleteName;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qanda_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QandaViewModel item = mList.get(position);

        // With three items the header appears only at position 2. With a single item, position 0
        // is both first and last, so that row can show the header and also the ask block below.
        if(position == getItemCount()-1){
            holder.layout_header.setVisibility(View.VISIBLE);
            holder.txt_header_post_content.setText(String.format(mContext.getString(R.string.hello_username), mUserFirstName));
            Picasso.with(mContext).load(Utils.getAvatarURL(item.getCelebrity())).placeholder(R.drawable.ic_avatar_default).into(holder.img_header_post_avatar);
        } else {
            holder.layout_header.setVisibility(View.GONE);
        }

        //User request
        holder.txt_qanda_username.setText(item.getUsername());
        // The request date uses the same timeline formatting as the answer date.
        holder.txt_qanda_data.setText(Utils.getDateForTimeline(item.getDaterequest()));
        holder.txt_qanda_content.setText(item.getRtext());
        Picasso.with(mContext).load(Utils.getAvatarURL(item.getUsername())).placeholder(R.drawable.ic_avatar_default).into(holder.img_qanda_avatar);
        // The request and the answer share the item's single type, so both show a photo, both a
        // video, or both no media.
        setMediaLayout(item.getType(), item.getRthumb(), item.getRvideo(), item.getVideoURLQ(), holder.img_image_request, holder.img_play_request, item.getRphoto());

        //Admin answer
        if(!TextUtils.isEmpty(item.getAtext())){
            // An answer exists only when its text is non-empty; answer media with empty text still
            // leaves the row in the waiting state.
            holder.layout_qanda_answer.setVisibility(View.VISIBLE);
            holder.layout_qanda_waiting.setVisibility(View.GONE);

            holder.txt_qanda_answer_username.setText(mCelebCompleteName);
            holder.txt_qanda_answer_data.setText(Utils.getDateForTimeline(item.getDateanswer()));
            holder.txt_qanda_answer_content.setText(item.getAtext());
            Picasso.with(mContext).load(Utils.getAvatarURL(item.getCelebrity())).placeholder(R.drawable.ic_avatar_default).into(holder.img_qanda_answer_avatar);
            setMediaLayout(item.getType(), item.getAthumb(), item.getAvideo(), item.getVideoURLA(), holder.img_qanda_answer_image, holder.img_qanda_answer_play, item.getAphoto());

            //First ask
            if(position == 0){
                // The ask block appears only on position 0 of an answered row; the other branches
                // hide it explicitly so recycled holders don't keep it.
                holder.layout_qanda_ask.setVisibility(View.VISIBLE);
                holder.txt_post_content.setText(String.format(mContext.getString(R.string.hello_username), mUserFirstName));
                Picasso.with(mContext).load(Utils.getAvatarURL(item.getCelebrity())).placeholder(R.drawable.ic_avatar_default).into(holder.img_post_avatar);
            } else {
                holder.layout_qanda_ask.setVisibility(View.GONE);
            }

            //Celeb hasn't answered
        } else {
            // All three optional blocks get an explicit visibility here, because a recycled holder
            // may still show an answer from an earlier binding.
            holder.layout_qanda_answer.setVisibility(View.GONE);
            holder.layout_qanda_ask.setVisibility(View.GONE);
            holder.layout_qanda_waiting.setVisibility(View.VISIBLE);

            holder.txt_qanda_waiting_username.setText(mCelebCompleteName);
            // The waiting text is addressed to the user by first name, while the celebrity's name
            // and avatar head the notice.
            holder.txt_qanda_waiting_content.setText(String.format(mContext.getString(R.string.waiting_reply), mUserFirstName));
            Picasso.with(mContext).load(Utils.getAvatarURL(item.getCelebrity())).placeholder(R.drawable.ic_avatar_default).into(holder.img_qanda_waiting_avatar);
        }
    }

    /**
     * Sets up one media slot, either the request's or the answer's. For a photo it shows the
     * thumbnail, and a tap opens imageURL full screen, which can differ from the thumbnail. For a
     * video it shows the thumbnail plus the play icon, and a tap starts playback. Any other type,
     * including null or text, hides both views. The type must equal the enum constant's name
     * exactly.
     */
    private void setMediaLayout(String type, String thumbUrl, String vimeoUrl, String videoUrl, ImageView image, ImageView play, String imageURL){
        if(QandaViewModel.QANDA_TYPE.photo.toString().equals(type)){
            Picasso.with(mContext).load(thumbUrl).into(image);
            image.setVisibility(View.VISIBLE);
            play.setVisibility(View.GONE);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageFullScreen(imageURL);
                }
            });
        } else if(QandaViewModel.QANDA_TYPE.video.toString().equals(type)){
            Picasso.with(mContext).load(thumbUrl).into(image);
            image.setVisibility(View.VISIBLE);
            play.setVisibility(View.VISIBLE);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The thumbnail view is passed so its on-screen size can be handed to the
                    // full-screen player.
                    playVideo(vimeoUrl, videoUrl, image);
                }
            });
        } else {
            image.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty videoUrl is played directly. Otherwise the last path segment of vimeoUrl is
     * used as the Vimeo id, so vimeoUrl must then be non-null.
     */
    private void playVideo(String vimeoUrl, String videoUrl, ImageView imageThumb){
        // The dialog is indeterminate and not cancelable by the user, so each path below dismisses
        // it, including the direct-URL path, which does so at once.
        mProgress = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading), true, false);

        if(videoUrl == null || videoUrl.isEmpty()) {
            // split drops trailing empty strings, so "a/b/12345" and "a/b/12345/" both give the id
            // "12345"; a value without any slash is used whole.
            String[] url = vimeoUrl.split("/");
            String videoId = url[url.length-1];

            ApiUtil.getVimeoVideo(videoId).enqueue(new Callback<VimeoVideoModel>() {
                @Override
                public void onResponse(Call<VimeoVideoModel> call, Response<VimeoVideoModel> response) {
                    // Dismissed before the response is inspected, so the dialog closes whether or
                    // not a playable file is found.
                    if(mProgress != null && mProgress.isShowing())
                        mProgress.dismiss();

                    // A missing body or missing progressive list is reported the same way as a
                    // video still being processed.
                    if(response != null && response.body() != null && response.body().getRequest().getFiles().getProgressive() != null){

                        ArrayList<VimeoVideoModel.Request.Files.Progressive> urlList = response.body().getRequest().getFiles().getProgressive();
                        String newVideoURL = "";

                        for (VimeoVideoModel.Request.Files.Progressive itemVideo : urlList) {
                            // Takes the first progressive entry whose profile equals 165 and
                            // ignores the rest; if none matches, newVideoURL stays empty and the
                            // toast below appears instead of playback.
                            if(itemVideo.getProfile() == 165){
                                newVideoURL = itemVideo.getUrl();
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(newVideoURL)){
                            // The thumbnail's size is read when the response arrives and passed
                            // along as the player's width and height.
                            openVideoFullScreen(newVideoURL, imageThumb.getWidth(), imageThumb.getHeight());
                        } else {
                            Toast.makeText(mContext, R.string.please_wait_video_elaboration, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(mContext, R.string.please_wait_video_elaboration, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<VimeoVideoModel> call, Throwable t) {
                    if(mProgress != null && mProgress.isShowing())
                        mProgress.dismiss();

                    // A network failure gets the same message as a video with no usable file.
                    Toast.makeText(mContext, R.string.please_wait_video_elaboration, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if(mProgress != null && mProgress.isShowing())
                mProgress.dismiss();

            // No lookup is needed for a direct URL, so the dialog shown above closes immediately
            // and playback opens.
            openVideoFullScreen(videoUrl, imageThumb.getWidth(), imageThumb.getHeight());
        }
    }

    /**
     * The full-screen video activity receives the URL and the thumbnail's pixel size under the
     * keys "videoURL", "width" and "height".
     */
    private void openVideoFullScreen(String videoURL, int width, int height){
        Intent intent = new Intent(mContext, ActivityVideoFullScreen.class);
        intent.putExtra("videoURL", videoURL);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        mContext.startActivity(intent);
    }

    /**
     * The full-size image URL is passed under the key "url".
     */
    private void openImageFullScreen(String imageURL){
        Intent i = new Intent(mContext, ActivityPostFullScreen.class);
        i.putExtra("url", imageURL);
        mContext.startActivity(i);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds the views of the five blocks in one row (header, request, answer, ask and waiting),
     * looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout_header, layout_qanda_answer, layout_qanda_ask, layout_qanda_waiting;
        TextView txt_header_post_content;
        ImageView img_header_post_avatar;
        ImageView img_qanda_avatar;
        TextView txt_qanda_username, txt_qanda_data, txt_qanda_content;
        ImageView img_image_request, img_play_request;
        ImageView img_qanda_answer_avatar;
        TextView txt_qanda_answer_username, txt_qanda_answer_data, txt_qanda_answer_content;
        ImageView img_qanda_answer_image, img_qanda_answer_play;
        TextView txt_post_content;
        ImageView img_post_avatar;
        TextView txt_qanda_waiting_content, txt_qanda_waiting_username;
        ImageView img_qanda_waiting_avatar;

        ViewHolder(View v) {
            super(v);

            layout_header = v.findViewById(R.id.layout_header);
            txt_header_post_content = v.findViewById(R.id.txt_header_post_content);
            img_header_post_avatar = v.findViewById(R.id.img_header_post_avatar);

            img_qanda_avatar = v.findViewById(R.id.img_qanda_avatar);
            txt_qanda_username = v.findViewById(R.id.txt_qanda_username);
            txt_qanda_data = v.findViewById(R.id.txt_qanda_data);
            txt_qanda_content = v.findViewById(R.id.txt_qanda_content);
            img_image_request = v.findViewById(R.id.img_image_request);
            img_play_request = v.findViewById(R.id.img_play_request);

            layout_qanda_answer = v.findViewById(R.id.layout_qanda_answer);
            img_qanda_answer_avatar = v.findViewById(R.id.img_qanda_answer_avatar);
            txt_qanda_answer_username = v.findViewById(R.id.txt_qanda_answer_username);
            txt_qanda_answer_data = v.findViewById(R.id.txt_qanda_answer_data);
            txt_qanda_answer_content = v.findViewById(R.id.txt_qanda_answer_content);
            img_qanda_answer_image = v.findViewById(R.id.img_qanda_answer_image);
            img_qanda_answer_play = v.findViewById(R.id.img_qanda_answer_play);

            layout_qanda_ask = v.findViewById(R.id.layout_qanda_ask);
            txt_post_content = v.findViewById(R.id.txt_post_content);
            img_post_avatar = v.findViewById(R.id.img_post_avatar);

            layout_qanda_waiting = v.findViewById(R.id.layout_qanda_waiting);
            txt_qanda_waiting_content = v.findViewById(R.id.txt_qanda_waiting_content);
            txt_qanda_waiting_username = v.findViewById(R.id.txt_qanda_waiting_username);
            img_qanda_waiting_avatar = v.findViewById(R.id.img_qanda_waiting_avatar);
        }
    }
}

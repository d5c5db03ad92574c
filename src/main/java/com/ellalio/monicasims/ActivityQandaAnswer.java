/*
 * Lets a user answer one question passed in through the launching intent. It shows the question's
 * author, date and text, plus any photo or video thumbnail, enables only the media buttons that
 * match the question's type, and posts the answer. Capture and gallery buttons start other
 * activities whose results arrive in onActivityResult, which stores the chosen media in uriImage
 * or uriVideo and shows a preview; sendAnswer later reads those fields to decide what to upload.
 * Video playback either opens the answer video the user chose or resolves the question's video
 * address and caches it in videoURL. A successful post finishes with RESULT_OK and the original
 * list position.
 */
package com.ellalio.monicasims;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ellalio.monicasims.adapter.QandaViewAdminAdapter;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.QandaAnswerModel;
import com.ellalio.monicasims.model.QandaViewModel;
import com.ellalio.monicasims.model.QandaViewsModel;
import com.ellalio.monicasims.model.VimeoVideoModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.PermissionsUtil;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityQandaAnswer extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; each must stay
     * distinct from the others and from the permission code below, because they all share one
     * switch there.
     */
    private static final int PICK_IMAGE_FROM_CAMERA = 0;
    private static final int PICK_IMAGE_FROM_GALLERY = 1;
    private static final int PICK_VIDEO_FROM_CAMERA = 2;
    private static final int PICK_VIDEO_FROM_GALLERY = 3;

    /**
     * Used for the runtime storage permission request and also as a case in onActivityResult,
     * where it re-runs the permission check.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 99;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.img_qanda_avatar)
    ImageView img_qanda_avatar;

    @BindView(R.id.txt_qanda_data)
    TextView txt_qanda_data;

    @BindView(R.id.txt_qanda_username)
    TextView txt_qanda_username;

    @BindView(R.id.txt_qanda_content)
    TextView txt_qanda_content;

    @BindView(R.id.btn_text_qa)
    Button btn_text_qa;

    @BindView(R.id.btn_image_qa)
    Button btn_image_qa;

    @BindView(R.id.btn_video_qa)
    Button btn_video_qa;

    @BindView(R.id.btn_send_answer)
    Button btn_send_answer;

    @BindView(R.id.img_button_camera)
    ImageView img_button_camera;

    @BindView(R.id.img_button_video)
    ImageView img_button_video;

    @BindView(R.id.img_button_folder)
    ImageView img_button_folder;

    @BindView(R.id.img_image_request)
    ImageView img_image_request;

    @BindView(R.id.img_image_qa)
    ImageView img_image_qa;

    @BindView(R.id.et_text)
    EditText et_text;

    @BindView(R.id.img_play_request)
    ImageView img_play_request;

    private LinearLayoutManager mLlm;
    private QandaViewAdminAdapter mAdapter;
    private ArrayList<QandaViewModel> mList;
    private QandaViewsModel qandaViews;
    private QandaViewModel qanda;
    /**
     * Index of the question in the caller's list, read from the intent and returned unchanged in
     * the success result.
     */
    private int mPosition;
    /**
     * Media chosen for the answer; sendAnswer uploads uriImage for photo questions and uriVideo
     * for video questions, and a null value there blocks sending for that type.
     */
    private Uri uriImage;
    private Uri uriVideo;
    /**
     * Output file given to the latest camera capture; it is copied into uriImage or uriVideo only
     * when that capture returns RESULT_OK.
     */
    private Uri uriCapture;
    /**
     * Shared by playVideo and sendAnswer; each callback dismisses whatever dialog is held here at
     * that moment.
     */
    private ProgressDialog progress;
    private AuthCookieModel authCookieModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qanda_answer);

        //Bind annotations to this class.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.qa_answer));

        // Without extras there is no question to show, so the activity cancels and returns before
        // initUI, which would otherwise dereference a null qanda.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            qanda = bundle.getParcelable("qanda");
            mPosition = bundle.getInt("position");
        }else{
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return;
        }

        // Falls back to null when no cookie is stored; sendAnswer reads the cookie string from
        // this model.
        authCookieModel = (AuthCookieModel)FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);

        initUI();
    }

    /**
     * Fills the header from qanda and sets the selection states that gate the media buttons,
     * because openCamera, openVideo and openFolder do nothing unless their view is selected. Text
     * questions select none of them, photo questions select camera and folder, and every other
     * type selects video and folder and shows the play overlay on the question thumbnail.
     */
    private void initUI() {
        et_text.setHint(R.string.type_answer);

        txt_qanda_data.setText(Utils.getDateForTimeline(qanda.getDaterequest()));
        txt_qanda_username.setText(qanda.getUsername());
        txt_qanda_content.setText(qanda.getRtext());

        Picasso.with(this).load(Utils.getAvatarURL(qanda.getUsername())).placeholder(R.drawable.ic_avatar_default).into(img_qanda_avatar);

        if (QandaViewModel.QANDA_TYPE.text.toString().equals(qanda.getType())) {

            img_button_camera.setSelected(false);
            img_button_video.setSelected(false);
            img_button_folder.setSelected(false);

            btn_send_answer.setText(String.format(getString(R.string.send_x_answer), getString(R.string.text)));

            btn_text_qa.setSelected(true);
            btn_image_qa.setSelected(false);
            btn_video_qa.setSelected(false);
        } else if (QandaViewModel.QANDA_TYPE.photo.toString().equals(qanda.getType())) {

            img_button_camera.setSelected(true);
            img_button_video.setSelected(false);
            img_button_folder.setSelected(true);

            btn_send_answer.setText(String.format(getString(R.string.send_x_answer), getString(R.string.image)));

            btn_text_qa.setSelected(false);
            btn_image_qa.setSelected(true);
            btn_video_qa.setSelected(false);

            Picasso.with(this).load(qanda.getRthumb()).into(img_image_request);

            // Tapping the thumbnail opens the full-size photo address from getRphoto, not the
            // thumbnail shown here.
            img_image_request.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openImageFullScreen(ActivityQandaAnswer.this, qanda.getRphoto());
                }
            });

        }else{
            img_button_camera.setSelected(false);
            img_button_video.setSelected(true);
            img_button_folder.setSelected(true);

            btn_send_answer.setText(String.format(getString(R.string.send_x_answer), getString(R.string.video)));

            btn_text_qa.setSelected(false);
            btn_image_qa.setSelected(false);
            btn_video_qa.setSelected(true);

            Picasso.with(this).load(qanda.getRthumb()).into(img_image_request);

            // Showing the overlay exposes its click handler, which plays the question's own video
            // through playVideoRequest.
            findViewById(R.id.img_play_request).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Acts only when the tapped view is selected, which initUI does just for photo questions, and
     * only after the storage permission check returns true.
     */
    public void openCamera(View v){
        if(v.isSelected()) {
            if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE)) {
                // Each tap creates a new target file, which replaces uriImage once the capture
                // succeeds. The camera writes to this Uri, so onActivityResult loads from it
                // rather than from the result intent.
                uriCapture = Utils.generateTempFile(this, ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCapture);
                PermissionsUtil.capturePermission(this, intent, uriCapture);
                startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
            }
        }
    }

    /**
     * Same flow as openCamera but for video: the recorder writes an .mp4 into uriCapture, which
     * becomes uriVideo when the recording succeeds.
     */
    public void openVideo(View v){
        if(v.isSelected()) {
            if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE)) {
                uriCapture = Utils.generateTempFile(this, ".mp4");
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCapture);
                PermissionsUtil.capturePermission(this, intent, uriCapture);
                startActivityForResult(intent, PICK_VIDEO_FROM_CAMERA);
            }
        }
    }

    /**
     * Picks from the image gallery for photo questions and from the video gallery for any other
     * type; since initUI leaves the folder button unselected for text questions, they never get
     * past the first check.
     */
    public void openFolder(View v){
        if(v.isSelected()) {
            if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE)) {
                if (QandaViewModel.QANDA_TYPE.photo.toString().equals(qanda.getType())) {

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);

                } else {

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PICK_VIDEO_FROM_GALLERY);

                }
            }
        }
    }

    /**
     * Plays the question's own video, whereas playVideo(View) plays the answer video the user
     * picked or recorded.
     */
    @OnClick(R.id.img_play_request)
    public void playVideoRequest(View v){
        playVideo(false);
    }

    public void playVideo(View v){
        playVideo(true);
    }

    private String videoURL;

    /**
     * With isVideoAnswer true, resolves uriVideo to a file path and plays it. Otherwise plays the
     * question's video, trying in order the cached videoURL, the direct address from getVideoURLQ,
     * and finally a lookup by video id; the address found is kept in videoURL so later taps skip
     * the lookup.
     */
    private void playVideo(boolean isVideoAnswer) {

        if(isVideoAnswer){
            Utils.openVideoFullScreen(ActivityQandaAnswer.this, Utils.getRealPathFromURIByGallery(this, uriVideo));
        } else if(videoURL != null && !TextUtils.isEmpty(videoURL)){
            Utils.openVideoFullScreen(ActivityQandaAnswer.this, videoURL);
        }else{

            // Shown before it is known whether a network lookup is needed; the direct-address
            // branch dismisses it straight away.
            progress = ProgressDialog.show(this, "", getString(R.string.loading), true, false);

            String videoUrl = qanda.getVideoURLQ();

            if(videoUrl != null && !videoUrl.isEmpty()){

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                videoURL = videoUrl;

                if(!TextUtils.isEmpty(videoURL)) {

                    Utils.openVideoFullScreen(ActivityQandaAnswer.this, videoURL);

                }else{
                    Toast.makeText(ActivityQandaAnswer.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                }


            }else{

                // The id is the last path segment of getRvideo, so a value such as a/b/42 yields
                // the id 42.
                String[] url = qanda.getRvideo().split("/");
                String videoId = url[url.length -1];

                // The call is asynchronous, so each callback path must dismiss the progress dialog
                // itself.
                ApiUtil.getVimeoVideo(videoId).enqueue(new retrofit2.Callback<VimeoVideoModel>() {
                    @Override
                    public void onResponse(Call<VimeoVideoModel> call, Response<VimeoVideoModel> response) {

                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        // Only a body with a non-null progressive file list is searched; any other
                        // response shows the error toast.
                        if (response != null && response.body() != null && response.body().getRequest().getFiles().getProgressive() != null) {
                            ArrayList<VimeoVideoModel.Request.Files.Progressive> urlList = response.body().getRequest().getFiles().getProgressive();
                            // Takes the first entry whose profile equals 165 and stops; if none
                            // matches, videoURL stays empty and the error toast is shown.
                            for (VimeoVideoModel.Request.Files.Progressive itemVideo : urlList) {
                                if (itemVideo.getProfile() == 165) {
                                    videoURL = itemVideo.getUrl();
                                    break;
                                }
                            }

                            if (!TextUtils.isEmpty(videoURL)) {

                                Utils.openVideoFullScreen(ActivityQandaAnswer.this, videoURL);

                            } else {
                                Toast.makeText(ActivityQandaAnswer.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(ActivityQandaAnswer.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<VimeoVideoModel> call, Throwable t) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        Toast.makeText(ActivityQandaAnswer.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
    }

    /**
     * Requires non-empty trimmed text for every question type. Text questions then post at once;
     * photo and video questions also need uriImage or uriVideo, otherwise a media warning appears.
     * The type is sent lowercased, while the comparisons here use getType unchanged.
     */
    public void sendAnswer(View v){

        String authCookie = authCookieModel.getCookie();
        String atext = et_text.getText().toString().trim();
        String type = qanda.getType().toLowerCase();
        int postId = qanda.getId();
        Uri file = null;

        if(QandaViewModel.QANDA_TYPE.photo.toString().equals(qanda.getType())){
            file = uriImage;
        }else if(QandaViewModel.QANDA_TYPE.video.toString().equals(qanda.getType())){
            file = uriVideo;
        }

        if(!TextUtils.isEmpty(atext)){
            if(qanda.getType().equals(QandaViewModel.QANDA_TYPE.text.toString()) || file != null){

                progress = ProgressDialog.show(this, "", getString(R.string.loading), true, false);

                ApiUtil.qandaAnswer(this, authCookie, postId, type, atext, file).enqueue(new retrofit2.Callback<QandaAnswerModel>() {
                    @Override
                    public void onResponse(Call<QandaAnswerModel> call, Response<QandaAnswerModel> response) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        // Only a body whose result is 1 counts as success; the caller then gets
                        // RESULT_OK with the same position it passed in, so it can find the
                        // answered entry.
                        if(response.body() != null && response.body().getResult() == 1){

                            //Intent data
                            Intent i = new Intent();
                            i.putExtra("position", mPosition);
                            setResult(RESULT_OK, i);
                            finish();
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                        }else{
                            Toast.makeText(ActivityQandaAnswer.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<QandaAnswerModel> call, Throwable t) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        Toast.makeText(ActivityQandaAnswer.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    }
                });

            }else{
                Toast.makeText(this, R.string.warning_add_media, Toast.LENGTH_SHORT).show();
            }

        }else{
            Toast.makeText(this, R.string.warning_add_text, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE_FROM_CAMERA:
                    // The photo was written to the file set as EXTRA_OUTPUT, so the saved
                    // uriCapture is used instead of the returned intent.
                    uriImage = uriCapture;
                    findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                    // Skipping both Glide caches makes the preview load from the Uri each time
                    // rather than show a cached copy.
                    Glide.with(this).load(uriImage).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img_image_qa);
                    break;
                case PICK_IMAGE_FROM_GALLERY:
                    uriImage = data.getData();
                    findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                    Glide.with(this).load(data.getData()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img_image_qa);
                    break;
                case PICK_VIDEO_FROM_CAMERA:
                    uriVideo = uriCapture;
                    // uriVideo is replaced before the thumbnail check, so it already holds the new
                    // recording even if the activity then finishes.
                    findViewById(R.id.img_play_qa).setVisibility(View.VISIBLE);
                    Bitmap bitmap = Utils.getBitmapFromURI(this, uriVideo);
                    // A video whose frame cannot be read closes the whole screen with
                    // RESULT_CANCELED instead of keeping the selection.
                    if(bitmap != null) {
                        findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                        img_image_qa.setImageBitmap(bitmap);
                    }else{
                        Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    break;
                case PICK_VIDEO_FROM_GALLERY:
                    // Unlike the camera case, uriVideo changes only after a thumbnail has been
                    // obtained.
                    findViewById(R.id.img_play_qa).setVisibility(View.VISIBLE);
                    Bitmap bitmapVideoFromGallery = Utils.getBitmapFromURI(this, data.getData());
                    if(bitmapVideoFromGallery != null) {
                        findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                        uriVideo = data.getData();
                        img_image_qa.setImageBitmap(bitmapVideoFromGallery);
                    }else{
                        Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    break;
                // Re-runs the permission check when a result arrives with the permission request
                // code.
                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                    break;
            }
        }

    }

    /**
     * Passes the grant results of the storage request to PermissionsUtil, together with the
     * drawer_layout view and the message to use when the permission is denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                PermissionsUtil.hasPermissionEnabled(ActivityQandaAnswer.this, findViewById(R.id.drawer_layout), grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_denied_write_external_storage, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                break;
        }
    }

    /**
     * The Up arrow finishes the screen with the same slide-out transition used on every other
     * exit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls finish after super so the custom transition can be applied after leaving.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}

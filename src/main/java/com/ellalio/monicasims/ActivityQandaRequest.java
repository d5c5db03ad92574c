/*
 * Screen where the signed-in user writes a paid question as text, image or video, pays for it
 * through in-app billing and then uploads it. The three type buttons set requestType and choose
 * which media buttons are selected. openCamera, openVideo and openFolder only act when their
 * button is selected, and their results arrive in onActivityResult, which stores uriImage or
 * uriVideo and shows a preview. buyProduct checks the text and media, queries the inventory, buys
 * the SKU that fits requestType, reports the purchase and then calls sendRequest, which uploads
 * the question and closes the screen on success.
 */
package com.ellalio.monicasims;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.billing.IabHelper;
import com.ellalio.monicasims.billing.IabResult;
import com.ellalio.monicasims.billing.Inventory;
import com.ellalio.monicasims.billing.Purchase;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.QandaRequestModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.PermissionsUtil;
import com.ellalio.monicasims.util.PlayStoreUtil;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityQandaRequest extends AppCompatActivity {


    /**
     * Request kinds; requestType holds one of these, and it picks both the SKU in buyProduct and
     * the type string sent in sendRequest.
     */
    private static final int TYPE_TEXT = 4;
    private static final int TYPE_IMAGE = 5;
    private static final int TYPE_VIDEO = 6;

    /**
     * One request code serves every storage-permission check here; onRequestPermissionsResult uses
     * it, and onActivityResult also has a case for it.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 99;


    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which field receives the returned media and how it is previewed.
     */
    private static final int PICK_IMAGE_FROM_CAMERA = 0;
    private static final int PICK_IMAGE_FROM_GALLERY = 1;
    private static final int PICK_VIDEO_FROM_CAMERA = 2;
    private static final int PICK_VIDEO_FROM_GALLERY = 3;

    /**
     * Both models are read from the GeneralPref preferences in onCreate, and initUI, buyProduct
     * and sendRequest dereference them without a null check.
     */
    private AuthCookieModel authCookieModel;
    private ConfigModel configModel;

    /**
     * Starts as text to match the text button that initUI marks as selected.
     */
    private int requestType = TYPE_TEXT;
    /**
     * uriImage and uriVideo hold the chosen media for each kind. uriCapture is the temp file a
     * camera intent writes into, copied to one of them on RESULT_OK. file is the media that
     * buyProduct picks for upload, which sendRequest later sends and deletes.
     */
    private Uri uriImage;
    private Uri uriVideo;
    private Uri uriCapture;
    private Uri file;

    private PlayStoreUtil playStoreUtil;


    private ProgressDialog progress;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.img_header_post_avatar)
    ImageView img_header_post_avatar;

    @BindView(R.id.txt_header_post_content)
    TextView txt_header_post_content;

    @BindView(R.id.img_button_camera)
    ImageView img_button_camera;

    @BindView(R.id.img_button_video)
    ImageView img_button_video;

    @BindView(R.id.img_button_folder)
    ImageView img_button_folder;

    @BindView(R.id.btn_text_qa)
    Button btn_text_qa;

    @BindView(R.id.btn_image_qa)
    Button btn_image_qa;

    @BindView(R.id.btn_video_qa)
    Button btn_video_qa;

    @BindView(R.id.btn_send_request)
    Button btn_send_request;

    @BindView(R.id.img_image_qa)
    ImageView img_image_qa;

    @BindView(R.id.img_play_qa)
    ImageView img_play_qa;

    @BindView(R.id.et_text)
    EditText et_text;

    @BindView(R.id.txt_request_info)
    TextView txt_request_info;

    /**
     * Kept in a field because the billing callbacks and the consume-and-retry path read it after
     * buyProduct has returned.
     */
    private String mSkuProduct;

    // True while a camera or gallery activity is open, so its result is not passed to the billing helper
    private boolean returnFromActivity;

    /**
     * Views are bound before initUI touches them, and both models are loaded before initUI reads
     * the user's first name and the author username.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qanda_request);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.qa_request));

        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class,null);
        configModel = (ConfigModel) FileManager.readObjectPref(this, "GeneralPref", "Config", ConfigModel.class,null);

        initUI();

        // Created last; buyProduct and onActivityResult use it, so billing is only available once
        // onCreate has finished.
        playStoreUtil = new PlayStoreUtil(this);

    }


    /**
     * Fills the header greeting and author avatar, starts in text mode with every media button
     * unselected, and wires the three type buttons. The selection state of the media buttons is
     * what the open methods check, so each type button sets it: text clears all three, image
     * selects camera and folder, and video selects video and folder.
     */
    private void initUI() {
        txt_header_post_content.setText(String.format(getString(R.string.hello_username), authCookieModel.getUser().getFirstname()));
        Picasso.with(this).load(Utils.getAvatarURL(configModel.getAuthor_username())).placeholder(R.drawable.ic_avatar_default).into(img_header_post_avatar);
        img_button_camera.setSelected(false);
        img_button_video.setSelected(false);
        img_button_folder.setSelected(false);
        btn_send_request.setText(String.format(getString(R.string.send_x_request), getString(R.string.text)));

        btn_text_qa.setSelected(true);
        txt_request_info.setText(getString(R.string.send_request_info));

        btn_text_qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_send_request.setText(String.format(getString(R.string.send_x_request), getString(R.string.text)));
                img_button_camera.setSelected(false);
                img_button_video.setSelected(false);
                img_button_folder.setSelected(false);
                btn_text_qa.setSelected(true);
                btn_image_qa.setSelected(false);
                btn_video_qa.setSelected(false);
                requestType = TYPE_TEXT;
                // Clears the preview. uriImage and uriVideo keep their values, but in text mode
                // buyProduct does not read them.
                img_image_qa.setImageResource(0);
                img_play_qa.setVisibility(View.GONE);
            }
        });
        btn_image_qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_send_request.setText(String.format(getString(R.string.send_x_request), getString(R.string.image)));
                img_button_camera.setSelected(true);
                img_button_video.setSelected(false);
                img_button_folder.setSelected(true);
                btn_text_qa.setSelected(false);
                btn_image_qa.setSelected(true);
                btn_video_qa.setSelected(false);
                // Image mode hides the play icon but keeps any image preview already shown.
                requestType = TYPE_IMAGE;
                img_play_qa.setVisibility(View.GONE);
            }
        });
        btn_video_qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_send_request.setText(String.format(getString(R.string.send_x_request), getString(R.string.video)));
                img_button_camera.setSelected(false);
                img_button_video.setSelected(true);
                img_button_folder.setSelected(true);
                btn_image_qa.setSelected(false);
                btn_text_qa.setSelected(false);
                btn_video_qa.setSelected(true);
                requestType = TYPE_VIDEO;
                // Video mode clears the image preview; a video preview frame is only shown again
                // after a new capture or pick.
                img_image_qa.setImageResource(0);
            }
        });
    }


    /**
     * Does nothing unless the camera button is selected, which happens only in image mode. If
     * checkPermission returns false, no camera is started. The flag is set before launch so that
     * the camera result skips the billing helper in onActivityResult.
     */
    public void openCamera(View v) {

        if (v.isSelected()) {
            if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE)) {

                returnFromActivity = true;
                // The camera app writes the photo into this temp file through EXTRA_OUTPUT; on
                // RESULT_OK onActivityResult copies uriCapture into uriImage.
                uriCapture = Utils.generateTempFile(this, ".jpg");
                Intent intentSnapPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentSnapPicture.putExtra(MediaStore.EXTRA_OUTPUT, uriCapture);

                PermissionsUtil.capturePermission(ActivityQandaRequest.this, intentSnapPicture, uriCapture);

                startActivityForResult(intentSnapPicture, PICK_IMAGE_FROM_CAMERA);

            }
        }


    }

    /**
     * Video counterpart of openCamera: it runs only when the video button is selected, which
     * happens in video mode, and captures into a temp .mp4 that onActivityResult copies into
     * uriVideo.
     */
    public void openVideo(View v) {

        if (v.isSelected()) {
            if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE)) {

                returnFromActivity = true;
                uriCapture = Utils.generateTempFile(this, ".mp4");
                Intent intentCaptureVideo = new Intent(
                        MediaStore.ACTION_VIDEO_CAPTURE);
                intentCaptureVideo.putExtra(MediaStore.EXTRA_OUTPUT, uriCapture);
                PermissionsUtil.capturePermission(ActivityQandaRequest.this, intentCaptureVideo, uriCapture);


                startActivityForResult(intentCaptureVideo, PICK_VIDEO_FROM_CAMERA);
            }
        }

    }


    /**
     * The folder button is selected in both image and video mode, so requestType chooses whether
     * the image or the video gallery opens. In text mode the button is unselected and nothing
     * happens.
     */
    public void openFolder(View v) {
        if (v.isSelected()) {
            if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE)) {

                returnFromActivity = true;
                if (requestType == TYPE_IMAGE) {

                    Intent intentBrowse = new Intent(
                            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intentBrowse, PICK_IMAGE_FROM_GALLERY);

                } else if (requestType == TYPE_VIDEO) {
                    Intent intentBrowse = new Intent(
                            Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intentBrowse, PICK_VIDEO_FROM_GALLERY);
                }
            }
        }
    }

    /**
     * Resolves uriVideo to a file path and plays it full screen; uriVideo is only set after a
     * video has been captured or picked.
     */
    public void playVideo(View v) {
        Utils.openVideoFullScreen(this, Utils.getRealPathFromURIByGallery(this, uriVideo));
    }

    /**
     * Checks the input, then runs the billing chain: inventory query, purchase, server callback,
     * upload. Text is always required, and image or video mode also needs its media. The
     * consume-and-retry path calls this again with a null view, which works because v is never
     * read.
     */
    public void buyProduct(View v) {

        // Cleared so that the purchase result coming back through onActivityResult reaches the
        // billing helper.
        returnFromActivity = false;
        final String rtext = et_text.getText().toString().trim();
        mSkuProduct = "monicasims_textquestion_1";

        if (requestType == TYPE_IMAGE) {
            // Picks the media that matches the current type for upload; the SKU is also switched
            // to the matching product.
            file = uriImage;
            mSkuProduct = "monicasims_imagequestion_1";
        } else if (requestType == TYPE_VIDEO) {
            file = uriVideo;
            mSkuProduct = "monicasims_videoquestion_1";
        }
        if (!TextUtils.isEmpty(rtext)) {
            // Example: in image mode with no image picked, file is null, so the add-media warning
            // is shown and no purchase starts.
            if(requestType == TYPE_TEXT || file != null) {
                // The inventory is kept as inv so that later callbacks can look up the existing
                // purchase for consuming and the SKU price for the upload.
                playStoreUtil.queryInventory(Utils.getSkuList(), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, final Inventory inv) {

                        playStoreUtil.buyProduct(ActivityQandaRequest.this, mSkuProduct, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                if (result.isFailure()) {
                                    // Response code -1005 only shows a toast; every other failure
                                    // goes to the consume-and-retry path below.
                                    if (result.getResponse() == -1005) {
                                        Toast.makeText(ActivityQandaRequest.this, R.string.inapp_failure_user_close, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Consume the existing purchase of this product, then retry
                                        playStoreUtil.consumeProduct(inv.getPurchase(mSkuProduct), new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                // On success buyProduct runs again from the start,
                                                // so it re-reads the text and media and queries the
                                                // inventory anew.
                                                if (result.isSuccess()) {
                                                    buyProduct(null);
                                                } else {
                                                    Toast.makeText(ActivityQandaRequest.this, R.string.inapp_failure_user_close, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                } else if (purchase.getSku().equals(mSkuProduct)) {
                                    // Only a purchase of the requested SKU is accepted. The server
                                    // is told about the purchase without waiting for its reply,
                                    // and the upload starts at once using the price string from
                                    // the inventory details.
                                    final Call<ResponseBody> callbackRequest = ApiUtil.callbackGoogleInappPayment(authCookieModel.getUser().getUsername(), configModel.getAuthor_username(), purchase.toString());
                                    callbackRequest.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    });
                                    sendRequest(rtext, inv.getSkuDetails(mSkuProduct).getPrice());
                                } else {
                                    // A purchase of any other SKU is treated as an internal error,
                                    // and nothing is uploaded.
                                    Toast.makeText(ActivityQandaRequest.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }else{
                Toast.makeText(this, R.string.warning_add_media, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.warning_add_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog the user cannot cancel, maps requestType to the type string the API
     * expects, and uploads the text, price and file. Both callbacks dismiss the dialog first so it
     * never stays on screen.
     */
    private void sendRequest(String text, String price) {

        progress = ProgressDialog.show(this, "", getString(R.string.loading), true,
                false);

        // Defaults to text; for example, TYPE_VIDEO gives video and TYPE_IMAGE gives photo.
        String type = "text";
        if (requestType == TYPE_IMAGE)
            type = "photo";
        if (requestType == TYPE_VIDEO) {
            type = "video";
        }

        final Call<QandaRequestModel> call = ApiUtil.qandaRequest(this, configModel.getAuthor_username(), authCookieModel.getCookie(), type, price, text, file);
        call.enqueue(new Callback<QandaRequestModel>() {
            @Override
            public void onResponse(Call<QandaRequestModel> call, Response<QandaRequestModel> response) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                // After any server response, success or not, the local file at the media path is
                // deleted if it exists.
                if (file != null) {
                    File f = new File(file.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
                if (response.body() != null) {
                    // Result 1 means the request was accepted: the caller gets RESULT_OK and the
                    // screen closes with the slide-out animation. Any other result, or an empty
                    // body, shows an error and leaves the screen open.
                    if (response.body().getResult() == 1) {
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    } else {

                        Toast.makeText(ActivityQandaRequest.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(ActivityQandaRequest.this, R.string.internal_error, Toast.LENGTH_SHORT).show();

                }


            }

            @Override
            public void onFailure(Call<QandaRequestModel> call, Throwable t) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(ActivityQandaRequest.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Billing and media results share this callback. When returnFromActivity is false, the billing
     * helper looks first, and the superclass handles whatever the helper does not consume. Media
     * results are then handled only on RESULT_OK, so a cancelled camera or gallery leaves the
     * earlier URIs unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!returnFromActivity) {
            if (!playStoreUtil.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case PICK_IMAGE_FROM_CAMERA:
                    // The captured image is read from the temp file named in the intent, not from
                    // data.
                    uriImage = uriCapture;
                    findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                    // Disk and memory caching are skipped so that each newly captured or picked
                    // image is loaded fresh into the preview.
                    Glide.with(this).load(uriImage).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img_image_qa);
                    break;
                case PICK_IMAGE_FROM_GALLERY:
                    uriImage = data.getData();
                    findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                    Glide.with(this).load(data.getData()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img_image_qa);
                    break;
                case PICK_VIDEO_FROM_CAMERA:
                    uriVideo = uriCapture;
                    img_play_qa.setVisibility(View.VISIBLE);
                    // A frame from the video serves as the preview. If none can be read, the
                    // screen closes with RESULT_CANCELED.
                    Bitmap bitmap = Utils.getBitmapFromURI(this, uriVideo);
                    if (bitmap != null) {
                        findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                        img_image_qa.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    break;
                case PICK_VIDEO_FROM_GALLERY:
                    img_play_qa.setVisibility(View.VISIBLE);
                    Bitmap bitmapVideoFromGallery = Utils.getBitmapFromURI(this, data.getData());
                    if (bitmapVideoFromGallery != null) {
                        findViewById(R.id.rr_media_qa).setVisibility(View.VISIBLE);
                        // For gallery videos, uriVideo is set only after a preview frame was read,
                        // whereas the camera case sets it before reading.
                        uriVideo = data.getData();
                        img_image_qa.setImageBitmap(bitmapVideoFromGallery);
                    } else {
                        Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    break;
                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }
        }
    }


    /**
     * Forwards the storage-permission result with the permission-denied message and the same
     * request code; other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                PermissionsUtil.hasPermissionEnabled(this, findViewById(R.id.drawer_layout), grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_denied_write_external_storage, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                break;
        }
    }

    /**
     * The up arrow closes the screen with the same slide animation as back; the superclass call
     * still runs afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same slide-out exit animation as every other way of leaving this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}

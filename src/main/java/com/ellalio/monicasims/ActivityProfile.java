/*
 * Profile screen that shows the signed-in user and lets them edit first and last name, replace
 * their avatar and buy a subscription. onCreate loads the auth cookie, config and in-app state
 * from the GeneralPref store through FileManager, and initUI fills the views from the user. The
 * avatar path runs from changeImage to onActivityResult for the gallery or camera result, then
 * through a square crop, then to an upload through ApiUtil.setAvatar. Purchases go through
 * PlayStoreUtil, whose helper also consumes activity results, so the returnFromActivity flag marks
 * which flow started the pending result. On leaving, the new_subscription extra tells the caller
 * whether a purchase succeeded.
 */
package com.ellalio.monicasims;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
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
import com.ellalio.monicasims.billing.Purchase;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.AvatarModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.InAppModel;
import com.ellalio.monicasims.model.UserModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.PermissionsUtil;
import com.ellalio.monicasims.util.PlayStoreUtil;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityProfile extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txt_profile_display_name)
    TextView txt_profile_display_name;
    @BindView(R.id.txt_profile_username)
    TextView txt_profile_username;
    @BindView(R.id.txt_profile_email)
    TextView txt_profile_email;
    @BindView(R.id.txt_profile_app_version)
    TextView txt_profile_app_version;
    @BindView(R.id.img_profile_avatar)
    ImageView img_profile_avatar;
    @BindView(R.id.et_profile_first_name)
    EditText et_profile_first_name;
    @BindView(R.id.et_profile_last_name)
    EditText et_profile_last_name;
    @BindView(R.id.btn_profile_subscription)
    Button btn_profile_subscription;
    @BindView(R.id.txt_profile_subscription)
    TextView txt_profile_subscription;

    /**
     * Shared request code for gallery pick and camera capture; the result handler tells them apart
     * by whether the returned intent carries data.
     */
    private static final int PICK_FROM_GALLERY_CAMERA = 0;
    /**
     * Used as a request code both in onActivityResult and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Loaded once in onCreate. It supplies the user and the cookie sent with the update,
     * subscription and avatar calls, and it is written back after a name change.
     */
    private AuthCookieModel authCookieModel;
    /**
     * Supplies the upload token for avatars and the author username sent with purchases.
     */
    private ConfigModel configModel;
    /**
     * Replaced by a fresh InAppModel when nothing is stored, so later reads need no null check.
     */
    private InAppModel inAppModel;
    /**
     * Cropped avatar file. It is deleted when an upload fails and again in onDestroy.
     */
    private Uri resultUri;
    private ProgressDialog progress;

    private PlayStoreUtil playStoreUtil;
    /**
     * True while a gallery or camera pick is pending and false once a subscription starts;
     * onActivityResult uses it to decide whether the billing helper sees the result.
     */
    private boolean returnFromActivity;
    /**
     * Last purchase outcome, returned to the caller as new_subscription on Back or Up.
     */
    private boolean hasNewSubscription;
    /**
     * Temp .jpg created for each image choice. The camera writes into it, and the cropper then
     * writes its output over it.
     */
    private Uri mImageCaptureUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.profile));

        // The AuthCookie entry must hold a user, since initUI reads it immediately.
        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        configModel = (ConfigModel) FileManager.readObjectPref(this, "GeneralPref", "Config", ConfigModel.class, null);
        inAppModel = (InAppModel) FileManager.readObjectPref(this, "GeneralPref", "InApp", InAppModel.class, null);
        if (inAppModel == null) {
            inAppModel = new InAppModel();
        }

        playStoreUtil = new PlayStoreUtil(this);

        initUI(authCookieModel.getUser());
    }

    private void initUI(final UserModel user) {
        // First and last name joined by a space; "Ana" and "Lee" give "Ana Lee".
        txt_profile_display_name.setText(String.format("%s %s", user.getFirstname(), user.getLastname()));
        txt_profile_username.setText(user.getUsername());
        txt_profile_email.setText(user.getEmail());

        et_profile_first_name.setText(user.getFirstname());
        et_profile_last_name.setText(user.getLastname());

        // Button and label both key off hasSubscription_1. When subscribed, both read subscribed;
        // otherwise the button invites subscribing and the label reads free.
        btn_profile_subscription.setText(inAppModel != null && inAppModel.hasSubscription_1() ? getString(R.string.subscribed) : getString(R.string.subscribe_now));
        txt_profile_subscription.setText(inAppModel != null && inAppModel.hasSubscription_1() ? getString(R.string.subscribed) : getString(R.string.free));
        // The version text is a fixed string in code and is not read from the installed package.
        txt_profile_app_version.setText(String.format("%s: %s", getString(R.string.app_version), "1.0.3"));

        // Memory and disk caches are skipped so an avatar just uploaded under the same URL is
        // fetched again rather than shown from cache.
        Glide.with(this).load(Utils.getAvatarURL(user.getUsername()))
                .placeholder(R.drawable.ic_avatar_default)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(img_profile_avatar);
    }

    /**
     * The chooser dialog is shown only when checkPermission reports write-storage access;
     * otherwise nothing is shown from here.
     */
    public void changeImage(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.profile_change_image, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Set before launching so onActivityResult keeps this result away from the billing
                // helper.
                returnFromActivity = true;
                mImageCaptureUri = Utils.generateTempFile(ActivityProfile.this, ".jpg");
                Intent intent;
                // Item 0 picks from the gallery. Any other item captures with the camera into
                // mImageCaptureUri, after PermissionsUtil.capturePermission prepares the intent
                // for that URI.
                if (which == 0) {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    PermissionsUtil.capturePermission(ActivityProfile.this, intent, mImageCaptureUri);
                }
                startActivityForResult(intent, PICK_FROM_GALLERY_CAMERA);
            }
        });
        if (PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE))
            builder.create().show();
    }

    /**
     * Opens the same reset page as the login screen, in an external viewer.
     */
    public void changePassword(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.appbackend.example/wp/password-reset/"));
        startActivity(intent);
    }

    /**
     * An empty first or last name after trimming aborts with a toast. On success the names are
     * written into the cached user, saved under AuthCookie and redrawn by initUI.
     */
    private void saveProfile() {
        final String firstName = et_profile_first_name.getText().toString().trim();
        final String lastName = et_profile_last_name.getText().toString().trim();

        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            progress = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
            final Call<ResponseBody> call = ApiUtil
                    .updateUser(authCookieModel.getCookie(), firstName, lastName);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // A non-2xx reply takes the same path as a network error. The dialog is
                    // already dismissed, so only the toast remains.
                    if (!response.isSuccessful()) {
                        onFailure(call, null);
                        return;
                    }
                    authCookieModel.getUser().setFirstname(firstName);
                    authCookieModel.getUser().setLastname(lastName);

                    FileManager.saveObjectPref(ActivityProfile.this, "GeneralPref", "AuthCookie", authCookieModel, null);

                    initUI(authCookieModel.getUser());

                    Toast.makeText(ActivityProfile.this, R.string.profile_saved_successfully, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    Toast.makeText(ActivityProfile.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, R.string.fields_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears returnFromActivity so the purchase result reaches the billing helper. Does nothing
     * when a subscription is already recorded.
     */
    public void initSubscription(View v) {
        returnFromActivity = false;
        if (!inAppModel.hasSubscription_1()) {
            playStoreUtil.initSubscription("monicasims_subscription_1", new PlayStoreUtil.SubscriptionFinishedListener() {
                @Override
                public void onSuccess(final Purchase purchase) {
                    // The local state is updated before the server is told of the purchase, and
                    // the payment call's reply is ignored.
                    setSubscription(true);
                    if (purchase != null) {
                        final Call<ResponseBody> callInApp = ApiUtil.
                                callbackGoogleInappPayment(authCookieModel.getUser().getUsername(), configModel.getAuthor_username(), purchase.toString());
                        callInApp.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                            }
                        });
                    }
                }

                @Override
                public void onFailure() {
                    setSubscription(false);
                }
            });
        }
    }

    /**
     * Records the outcome in memory, in the InApp pref and in both views, then reports it to the
     * server with the auth cookie and ignores the reply. A failed purchase stores false; only true
     * shows the success alert.
     */
    private void setSubscription(final boolean result) {
        hasNewSubscription = result;
        inAppModel.setHasSubscription_1(result);
        FileManager.saveObjectPref(this, "GeneralPref", "InApp", inAppModel, null);

        btn_profile_subscription.setText(inAppModel != null && inAppModel.hasSubscription_1() ? getString(R.string.subscribed) : getString(R.string.subscribe_now));
        txt_profile_subscription.setText(inAppModel != null && inAppModel.hasSubscription_1() ? getString(R.string.subscribed) : getString(R.string.free));

        final Call<ResponseBody> callSubs = ApiUtil.setSubscribed(authCookieModel.getCookie(), result);
        callSubs.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        if (result) {
            alertSubscriptionSuccess();
        }
    }

    public void alertSubscriptionSuccess() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.subscription_success)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The billing helper sees the result only when no image pick is pending. If the helper
        // does not consume it, the default handling runs. The switch below runs in every case,
        // filtered by resultCode and requestCode.
        if (!returnFromActivity && !playStoreUtil.getIabHelper().handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Cancelled or failed results are ignored, which leaves the dialogs and files untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_GALLERY_CAMERA:
                    Uri imageUri;
                    // A gallery pick returns the image URI as data. A camera capture carries no
                    // data here, so the file the camera wrote into mImageCaptureUri is used.
                    if (intent != null && intent.getData() != null) {
                        imageUri = intent.getData();
                    } else {
                        imageUri = mImageCaptureUri;
                    }

                    // The crop is fixed at 1:1 and requested at 256 by 256, written over
                    // mImageCaptureUri. Its result comes back to this method under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(imageUri)
                            .setAspectRatio(1, 1)
                            .setAutoZoomEnabled(true)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setRequestedSize(256, 256)
                            .setFixAspectRatio(true)
                            .setOutputUri(mImageCaptureUri)
                            .start(this);
                    break;

                // A result under the permission code runs the write-permission check again.
                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                    break;

                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    progress = ProgressDialog.show(ActivityProfile.this, "", getString(R.string.loading), true, false);
                    final CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                    // Kept in the field so the failure callback or onDestroy can delete the
                    // cropped file.
                    resultUri = result.getUri();
                    final String token = configModel.getUpload_token();
                    // The author name comes from the username view, which initUI filled from the
                    // cached user.
                    final String authorName = txt_profile_username.getText().toString();
                    final String auth = authCookieModel.getCookie();

                    final Call<AvatarModel> call = ApiUtil.setAvatar(ActivityProfile.this, token, authorName, auth, resultUri);
                    call.enqueue(new Callback<AvatarModel>() {
                        @Override
                        public void onResponse(Call<AvatarModel> call, Response<AvatarModel> response) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            // Success requires a body with a non-null avatar. The view then shows
                            // the local cropped file rather than reloading from the server.
                            if (response == null || response.body() == null || response.body().getAvatar() == null) {
                                Toast.makeText(ActivityProfile.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Glide.with(ActivityProfile.this).load(resultUri)
                                        .placeholder(R.drawable.ic_avatar_default)
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(img_profile_avatar);
                            }
                        }

                        @Override
                        public void onFailure(Call<AvatarModel> call, Throwable t) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(ActivityProfile.this, R.string.internal_error, Toast.LENGTH_SHORT).show();

                            // The cropped file is removed right away only on a network failure;
                            // otherwise onDestroy removes it.
                            Utils.removeFileByURI(ActivityProfile.this, resultUri);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // Passes the grant results and the root view to PermissionsUtil, which handles a
                // denial with the given message.
                PermissionsUtil.hasPermissionEnabled(this, findViewById(R.id.ll_root), grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_denied_write_external_storage, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and Back both return RESULT_OK with new_subscription, so the caller learns
                // whether a purchase succeeded while the screen was open.
                setResult(RESULT_OK, new Intent().putExtra("new_subscription", hasNewSubscription));
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            case R.id.profile_done:
                // The done item saves the edited names.
                saveProfile();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("new_subscription", hasNewSubscription));
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onDestroy() {
        // Deletes any cropped file and releases the billing helper that onCreate created.
        super.onDestroy();
        if (resultUri != null) {
            Utils.removeFileByURI(this, resultUri);
        }
        playStoreUtil.dispose();
    }
}

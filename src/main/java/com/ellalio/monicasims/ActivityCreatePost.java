/*
 * Collects a caption and a category for media chosen earlier and uploads them as a new post.
 * onCreate loads the saved login cookie and server config from preferences and shows a preview of
 * the media Uri. sendPost checks the text, maps the checked radio button to a category id and
 * enqueues ApiUtil.createPost. The Retrofit callback closes the progress dialog. It then either
 * returns a result to the caller or shows an error toast and leaves the screen open for another
 * try.
 */
package com.ellalio.monicasims;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The celebrity's new post: the picked or captured photo or video (extras "uri" and "image"), its
 * text and its category. On success it returns RESULT_OK with "new_post", and the feed reloads.
 */
public class ActivityCreatePost extends AppCompatActivity {
    /**
     * The category ids PostsAdapter reads.
     */
    private static final int POST_TYPE_FREE = 2;
    private static final int POST_TYPE_PREMIUM = 3;
    private static final int POST_TYPE_EXCLUSIVE = 13;

    private EditText et_create_post_text;
    private RadioGroup rg_create_post_category;
    /**
     * Created in sendPost just before the upload and dismissed in both callback branches. It is
     * shown as not cancelable, so the user waits for the network answer.
     */
    private ProgressDialog progress;

    private Uri uri;
    private boolean isPhoto;
    /**
     * Both are read in onCreate with null as the default. sendPost needs both: the upload token
     * comes from configModel, and the cookie and user id come from authCookieModel.
     */
    private AuthCookieModel authCookieModel;
    private ConfigModel configModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.create_post));
        et_create_post_text = findViewById(R.id.et_create_post_text);
        rg_create_post_category = findViewById(R.id.rg_create_post_category);

        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        configModel = (ConfigModel) FileManager.readObjectPref(this, "GeneralPref", "Config", ConfigModel.class, null);
        uri = getIntent().getParcelableExtra("uri");
        // Defaults to true, so a caller that leaves out "image" is treated as sending a photo.
        isPhoto = getIntent().getBooleanExtra("image", true);

        ImageView img_create_post_media = findViewById(R.id.img_create_post_media);
        if (isPhoto) {
            // Both Glide caches are skipped, so the preview is always decoded from the Uri rather
            // than taken from an earlier load.
            Glide.with(this).load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img_create_post_media);
        } else {
            // A null frame leaves the ImageView as the layout set it.
            Bitmap frame = Utils.getBitmapFromURI(this, uri);
            if (frame != null) {
                img_create_post_media.setImageBitmap(frame);
            }
        }
    }

    public void sendPost(View v) {
        Utils.hideKeyboard(this);
        // The text is trimmed before Utils.encodeString, and the emptiness check runs on the
        // encoded result.
        String text = Utils.encodeString(et_create_post_text.getText().toString().trim());
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.warning_add_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // Free is the fallback. When neither premium nor exclusive is checked, including when no
        // button is checked (getCheckedRadioButtonId gives -1), category stays 2.
        int category = POST_TYPE_FREE;
        if (rg_create_post_category.getCheckedRadioButtonId() == R.id.rb_premium) {
            category = POST_TYPE_PREMIUM;
        } else if (rg_create_post_category.getCheckedRadioButtonId() == R.id.rb_exclusive) {
            category = POST_TYPE_EXCLUSIVE;
        }

        progress = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
        // The category is sent as its decimal string; for example, premium sends "3".
        ApiUtil.createPost(this, configModel.getUpload_token(), String.valueOf(category), isPhoto, text,
                authCookieModel.getCookie(), String.valueOf(authCookieModel.getUser().getId()), uri).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progress.dismiss();
                // Only a 2xx status counts as success, and the body is not read.
                if (response.isSuccessful()) {
                    setResult(RESULT_OK, new Intent().putExtra("new_post", true));
                    finish();
                } else {
                    // On a non-2xx answer the screen stays open with the text intact, so send can
                    // be pressed again.
                    Toast.makeText(ActivityCreatePost.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(ActivityCreatePost.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate finishes without setting a result, so the caller
        // receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

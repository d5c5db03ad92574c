/*
 * Shows a splash image scaled to the screen width and fetches the remote config. It stores the
 * config in the "GeneralPref" preferences, then after a fixed delay opens the dashboard when both
 * an auth cookie and user metadata are stored, or the login screen otherwise. A failed or empty
 * config response keeps the user here with a persistent retry prompt that repeats the same
 * request, so navigation happens only after a config has been saved. The back key is swallowed
 * while this screen is shown.
 */
package com.ellalio.monicasims;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.UserMetaModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySplash extends AppCompatActivity {
    /**
     * Delay in seconds before leaving the screen; it is multiplied by 1000 for postDelayed, so 2
     * gives 2000 ms.
     */
    private final int SPLASH_TIME = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        setCropTop();
        initConfig();
    }

    private void setCropTop(){
        ImageView im = findViewById(R.id.img_splash);

        Matrix matrix = im.getImageMatrix();
        float imageWidth = im.getDrawable().getIntrinsicWidth();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Float division, because imageWidth is a float: a 1080-pixel screen and a 540-pixel-wide
        // drawable give 2.0, applied to both axes to keep the aspect ratio.
        float scaleRatio = screenWidth / imageWidth;
        matrix.postScale(scaleRatio, scaleRatio);
        // No translation is added, so when the view uses the matrix scale type the scaled image
        // stays anchored at its top-left and any overflow is cut from the bottom.
        im.setImageMatrix(matrix);
    }

    private void initConfig(){
        ApiUtil.getConfig().enqueue(new Callback<ConfigModel>() {
            @Override
            public void onResponse(Call<ConfigModel> call, Response<ConfigModel> response) {
                if(response != null && response.body() != null) {
                    // Saved before the delayed jump is scheduled; a retry after a failure reaches
                    // this point again and overwrites the stored value.
                    FileManager.saveObjectPref(ActivitySplash.this, "GeneralPref", "Config", response.body(), null);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i;
                            // Both objects must be present; if either one is missing the user goes
                            // to login even though the other is stored.
                            if(Utils.objectExists(ActivitySplash.this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null) && Utils.objectExists(ActivitySplash.this, "GeneralPref", "UserMeta", UserMetaModel.class, null)){
                                i = new Intent(ActivitySplash.this, ActivityDashboard.class);
                            } else {
                                i = new Intent(ActivitySplash.this, ActivityLogin.class);
                            }
                            startActivity(i);
                            // finish drops the splash from the back stack so back from the next
                            // screen cannot return here; the transition override follows
                            // startActivity so it applies to that launch.
                            finish();
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }, 1000 * SPLASH_TIME);
                } else {
                    showSnackbar();
                }
            }

            @Override
            public void onFailure(Call<ConfigModel> call, Throwable t) {
                showSnackbar();
            }
        });
    }

    private void showSnackbar(){
        // LENGTH_INDEFINITE keeps the prompt until the action is tapped; tapping reissues
        // initConfig, and another failure shows a fresh snackbar.
        Snackbar.make(findViewById(R.id.rr_root_splash), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initConfig();
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back prevents leaving during the delay or while the retry prompt is up; every
        // other key gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

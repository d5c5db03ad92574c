/*
 * Login screen. signIn reads the trimmed username and password, fetches a nonce through ApiUtil
 * with Retrofit, and hands username, password and nonce to LoginUtil.login, passing this activity
 * as the IConnection listener. LoginUtil reports back through onSuccess, which opens the dashboard
 * and closes this screen, or through onFailure, which shows a message. The progress dialog created
 * in signIn is shared state that both callbacks dismiss, so a failure at either the nonce step or
 * the login step ends the loading state.
 */
package com.ellalio.monicasims;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.api.IConnection;
import com.ellalio.monicasims.api.LoginUtil;
import com.ellalio.monicasims.model.NonceModel;
import com.ellalio.monicasims.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements IConnection so LoginUtil can report the login result straight back to this activity.
 */
public class ActivityLogin extends AppCompatActivity implements IConnection {

    @BindView(R.id.wrapper_username)
    TextInputLayout wrapper_username;
    @BindView(R.id.wrapper_password)
    TextInputLayout wrapper_password;
    /**
     * Set only when signIn starts a request and null before the first attempt, which is why both
     * callbacks check it before dismissing.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must follow setContentView, because the wrapper fields are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
    }

    /**
     * Click handler wired from the layout. Empty fields after trimming show a toast and send no
     * request; a password of three spaces, for example, trims to empty.
     */
    public void signIn(View view) {
        Utils.hideKeyboard(this);
        final String username = wrapper_username.getEditText().getText().toString().trim();
        final String password = wrapper_password.getEditText().getText().toString().trim();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            progress = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
            final Call<NonceModel> callNonce = ApiUtil.getNonceGenerateAuthCookie();
            callNonce.enqueue(new Callback<NonceModel>() {
                @Override
                public void onResponse(Call<NonceModel> call, Response<NonceModel> response) {
                    // A missing body or an empty nonce is treated like a network failure and sent
                    // to the activity's onFailure, so the dialog is still dismissed.
                    if (response != null && response.body() != null) {
                        final NonceModel nonceModel = response.body();
                        if (nonceModel != null && !TextUtils.isEmpty(nonceModel.getNonce())) {
                            LoginUtil.login(ActivityLogin.this, username, password, nonceModel.getNonce(), ActivityLogin.this);
                        } else {
                            ActivityLogin.this.onFailure(R.string.internal_error);
                        }
                    } else {
                        ActivityLogin.this.onFailure(R.string.internal_error);
                    }
                }

                @Override
                public void onFailure(Call<NonceModel> call, Throwable t) {
                    // The ActivityLogin.this prefix is required, because a bare onFailure here
                    // would resolve only against this Callback's two-argument method.
                    ActivityLogin.this.onFailure(R.string.internal_error);
                }
            });
        } else {
            Toast.makeText(ActivityLogin.this, R.string.fields_empty, Toast.LENGTH_SHORT).show();
        }
    }

    public void createAccount(View view) {
        final Intent i = new Intent(ActivityLogin.this, ActivityCreateAccount.class);
        ActivityLogin.this.startActivity(i);
        // finish() drops login from the back stack, so Back from account creation does not return
        // here.
        ActivityLogin.this.finish();
        ActivityLogin.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void forgotPassword(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.appbackend.example/wp/password-reset/"));
        startActivity(intent);
    }

    @Override
    public void onSuccess() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // Dashboard replaces this screen, with the same slide transition used for account
        // creation.
        final Intent intent = new Intent(ActivityLogin.this, ActivityDashboard.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onFailure(int messageId) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        Toast.makeText(ActivityLogin.this, messageId, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Registration screen. It checks six text fields locally, then chains two requests: a registration
 * nonce, then the register call that uses it. When registration succeeds it logs in with the same
 * username, password and nonce. LoginUtil reports back through the IConnection methods onSuccess
 * and onFailure implemented here; both dismiss the shared progress dialog, then either open
 * ActivityDashboard or show a message. Every failure along the chain ends in onFailure with a
 * string resource. The agreement text carries a clickable span that opens the terms document.
 */
package com.ellalio.monicasims;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.api.IConnection;
import com.ellalio.monicasims.api.LoginUtil;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.NonceModel;
import com.ellalio.monicasims.model.RegisterModel;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCreateAccount extends AppCompatActivity implements IConnection {
    @BindView(R.id.wrapper_first_name) TextInputLayout wrapper_first_name;
    @BindView(R.id.wrapper_last_name) TextInputLayout wrapper_last_name;
    @BindView(R.id.wrapper_email) TextInputLayout wrapper_email;
    @BindView(R.id.wrapper_username) TextInputLayout wrapper_username;
    @BindView(R.id.wrapper_psw) TextInputLayout wrapper_psw;
    @BindView(R.id.wrapper_retype_psw) TextInputLayout wrapper_retype_psw;
    @BindView(R.id.txt_terms) TextView txt_terms;

    /**
     * Created only when signUp passes its checks; it is dismissed by onSuccess, onFailure and
     * closeActivity, each of which checks for null first.
     */
    private ProgressDialog progress;
    /**
     * Stored config read from "GeneralPref"; its author username is sent with the register
     * request.
     */
    private ConfigModel mConfigModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        ButterKnife.bind(this);
        mConfigModel = (ConfigModel) FileManager.readObjectPref(ActivityCreateAccount.this, "GeneralPref", "Config", ConfigModel.class, null);
        initUI();
    }

    private void initUI() {
        String terms_conditions = getString(R.string.terms_and_privacy);
        // The terms phrase is formatted into the agreement text so that setSpanOnLink can find it
        // again and make only that part clickable.
        String txt = String.format(getString(R.string.agreement), terms_conditions);
        SpannableString ss = new SpannableString(txt);
        ClickableSpan click_terms_conditions = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens the fixed document address in whatever app handles ACTION_VIEW.
                Uri uri = Uri.parse("https://www.terms-host.example/legal/terms.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        };
        setSpanOnLink(ss, terms_conditions, click_terms_conditions);
        txt_terms.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        txt_terms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks run in this order: all six fields are non-empty, the email is valid, the password has
     * at least 6 characters, and the two passwords match. The first check that fails shows its
     * toast and sends nothing. For example, "abc12" (5 characters) shows password_short with 6.
     */
    public void signUp(View v) {
        Utils.hideKeyboard(ActivityCreateAccount.this);
        final String first_name = wrapper_first_name.getEditText().getText().toString().trim();
        final String last_name = wrapper_last_name.getEditText().getText().toString().trim();
        final String email = wrapper_email.getEditText().getText().toString().trim();
        final String username = wrapper_username.getEditText().getText().toString().trim();
        // The password is trimmed, so spaces at either end do not count toward the length of 6.
        final String password = wrapper_psw.getEditText().getText().toString().trim();
        String retype_psw = wrapper_retype_psw.getEditText().getText().toString().trim();
        if (!TextUtils.isEmpty(first_name) && !TextUtils.isEmpty(last_name) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(
                password) && !TextUtils.isEmpty(retype_psw)) {
            if (Utils.validateEmail(email)) {
                if (password.length() < 6) {
                    Toast.makeText(ActivityCreateAccount.this, String.format(getString(R.string.password_short), String.valueOf(6)), Toast.LENGTH_SHORT).show();
                } else if (password.equals(retype_psw)) {
                    // The dialog cannot be cancelled, so it stays up until onSuccess, onFailure or
                    // closeActivity dismisses it.
                    progress = ProgressDialog.show(ActivityCreateAccount.this, "", getString(R.string.loading), true, false);
                    // The nonce is requested first because both the register call and the later
                    // login need it.
                    ApiUtil.getNonceRegister().enqueue(new Callback<NonceModel>() {
                        @Override
                        public void onResponse(Call<NonceModel> call, Response<NonceModel> response) {
                            // A missing body or an empty nonce stops the chain with
                            // internal_error.
                            if (response != null && response.body() != null) {
                                final NonceModel nonceModel = response.body();
                                if (nonceModel != null && !TextUtils.isEmpty(nonceModel.getNonce())) {
                                    ApiUtil.register(first_name, last_name, username, email, nonceModel.getNonce(), password, mConfigModel.getAuthor_username())
                                            .enqueue(new Callback<RegisterModel>() {
                                                @Override
                                                public void onResponse(Call<RegisterModel> call, Response<RegisterModel> response) {
                                                    // Login is attempted only when a body is present and
                                                    // reports an OK status; every other response goes to
                                                    // the error-body branch.
                                                    if (response != null && response.body() != null && response.body().isStatusOK()) {
                                                        if (response.body().isStatusOK()) {
                                                            // This activity is passed as the IConnection, so the
                                                            // login outcome arrives at onSuccess or onFailure,
                                                            // and the dialog stays up until then.
                                                            LoginUtil.login(ActivityCreateAccount.this, username, password, nonceModel.getNonce(), ActivityCreateAccount.this);
                                                        } else {
                                                            ActivityCreateAccount.this.onFailure(R.string.internal_error);
                                                        }
                                                    } else {
                                                        try {
                                                            // The error body can only be read once
                                                            String error = response != null ? response.errorBody().string() : null;
                                                            // Known server messages are matched as substrings of
                                                            // the error body to choose a more specific string;
                                                            // any other text, or a missing body, gives
                                                            // internal_error.
                                                            if (error != null && error.contains("Username already exists.")) {
                                                                ActivityCreateAccount.this.onFailure(R.string.username_exists);
                                                            } else if (error != null && error.contains("E-mail address is already in use.")) {
                                                                ActivityCreateAccount.this.onFailure(R.string.email_exists);
                                                            } else if (error != null && error.contains("Username is invalid.")) {
                                                                ActivityCreateAccount.this.onFailure(R.string.username_invalid);
                                                            } else {
                                                                ActivityCreateAccount.this.onFailure(R.string.internal_error);
                                                            }
                                                        } catch (Exception e) {
                                                            // Any exception while reading the error body is also
                                                            // shown as internal_error.
                                                            ActivityCreateAccount.this.onFailure(R.string.internal_error);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<RegisterModel> call, Throwable t) {
                                                    ActivityCreateAccount.this.onFailure(R.string.internal_error);
                                                }
                                            });
                                } else {
                                    ActivityCreateAccount.this.onFailure(R.string.internal_error);
                                }
                            } else {
                                ActivityCreateAccount.this.onFailure(R.string.internal_error);
                            }
                        }

                        @Override
                        public void onFailure(Call<NonceModel> call, Throwable t) {
                            ActivityCreateAccount.this.onFailure(R.string.internal_error);
                        }
                    });
                } else {
                    Toast.makeText(ActivityCreateAccount.this, R.string.passwords_different, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ActivityCreateAccount.this, R.string.email_not_valid, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ActivityCreateAccount.this, R.string.fields_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes after starting ActivityDashboard, so pressing back from there does not return to
     * this form.
     */
    @Override
    public void onSuccess() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Intent i = new Intent(ActivityCreateAccount.this, ActivityDashboard.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onFailure(int resourceId) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Toast.makeText(ActivityCreateAccount.this, resourceId, Toast.LENGTH_SHORT).show();
    }

    private void setSpanOnLink(SpannableString ss, String termsAndConditions, ClickableSpan cs) {
        String text = ss.toString();
        int start = text.indexOf(termsAndConditions);
        int end = start + termsAndConditions.length();

        ss.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void goBack(View v) {
        closeActivity();
    }

    /**
     * Returns to the login screen by starting ActivityLogin explicitly, then finishes this
     * activity, after dismissing any open dialog.
     */
    private void closeActivity() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Intent i = new Intent(ActivityCreateAccount.this, ActivityLogin.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }
}

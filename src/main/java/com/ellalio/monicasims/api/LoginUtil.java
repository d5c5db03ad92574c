/*
 * Logs a user in with two chained asynchronous requests. The first exchanges username, password
 * and nonce for an auth cookie, and the second uses that cookie to fetch the user's metadata. Both
 * results are stored as objects in the "GeneralPref" preferences. The caller's IConnection is told
 * once, with onSuccess or with onFailure and a message resource.
 */
package com.ellalio.monicasims.api;

import android.content.Context;

import com.ellalio.monicasims.R;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.UserMetaModel;
import com.ellalio.monicasims.util.FileManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginUtil {
    public static void login(Context ctx, String username, String password, String nonce, final IConnection callback) {
        ApiUtil.generateAuthCookie(username, password, nonce).enqueue(new Callback<AuthCookieModel>() {
            @Override
            public void onResponse(Call<AuthCookieModel> call, Response<AuthCookieModel> response) {
                // A missing body, such as on a non-2xx response (which Retrofit delivers here
                // rather than to onFailure), is reported as an internal error.
                if(response == null || response.body() == null) {
                    callback.onFailure(R.string.internal_error);
                    return;
                }
                AuthCookieModel info = response.body();
                if (!info.isStatusOK()) {
                    callback.onFailure(R.string.fields_invalid);
                    return;
                }

                // The cookie is stored before the metadata request, so it stays saved even if that
                // request later fails.
                FileManager.saveObjectPref(ctx, "GeneralPref", "AuthCookie", response.body(), null);

                ApiUtil.getUserMeta(info.getCookie()).enqueue(new Callback<UserMetaModel>() {
                    @Override
                    public void onResponse(Call<UserMetaModel> call, Response<UserMetaModel> response) {
                        if(response == null || response.body() == null) {
                            callback.onFailure(R.string.internal_error);
                            return;
                        }
                        FileManager.saveObjectPref(ctx, "GeneralPref", "UserMeta", response.body(), null);
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Call<UserMetaModel> call, Throwable t) {
                        callback.onFailure(R.string.internal_error);
                    }
                });
            }

            @Override
            public void onFailure(Call<AuthCookieModel> call, Throwable t) {
                callback.onFailure(R.string.internal_error);
            }
        });
    }

}

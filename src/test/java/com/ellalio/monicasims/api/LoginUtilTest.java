/*
 * Drives LoginUtil.login against a local BackendStandIn that is started fresh for each test, and
 * turns its asynchronous callback into one number: 0 for success, or the failure's string
 * resource. The login and into helpers share a list that the callback fills, and the test reads it
 * once Host.waitFor sees it non-empty. The tests cover wrong credentials, a nonce the backend
 * never issued, a stopped backend, two sign-ins at once and where the password sits in the built
 * requests.
 */
package com.ellalio.monicasims.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ellalio.monicasims.R;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.UserMetaModel;
import com.ellalio.monicasims.util.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;

import standin.backend.BackendStandIn;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Logs in and returns the message the failure reports (0 on success). */
    private int login(String username, String password, String nonce) {
        List<Integer> answer = new ArrayList<>();
        LoginUtil.login(ctx, username, password, nonce, into(answer));
        Host.waitFor(() -> !answer.isEmpty());
        // Only the first answer is read, so a later answer from the same call would go unnoticed
        // here.
        return answer.get(0);
    }

    /** A callback that adds each answer to the list: the failure's message, or 0 on success. */
    private static IConnection into(List<Integer> answer) {
        return new IConnection() {
            @Override
            public void onSuccess() {
                // 0 can stand for success because Android resource ids are never 0.
                answer.add(0);
            }

            @Override
            public void onFailure(int resId) {
                answer.add(resId);
            }
        };
    }

    private Object saved(String key, Class<?> type) {
        return FileManager.readObjectPref(ctx, "GeneralPref", key, type, null);
    }

    /** Sign-in fails on a wrong password, a nonce never issued or no backend, and saves nothing. */
    @Test
    public void failuresReportTheirMessageAndSaveNothing() throws Exception {
        // The nonce must be one the backend issued: for any other nonce its sign-in handler
        // answers "unverifiable nonce" with status 400, and the second assertion relies on that.
        String nonce = ApiUtil.getNonceGenerateAuthCookie().execute().body().getNonce();
        // The backend reports a wrong password as an error body under HTTP status 200, while the
        // two internal_error cases below get status 400 or no connection at all.
        assertEquals(R.string.fields_invalid, login("fan", "wrong-password", nonce));
        assertEquals(R.string.internal_error, login("fan", "fan-password", "0123456789"));
        // From here on no request can connect, so the third sign-in fails without any answer from
        // the server.
        backend.stop();
        assertEquals(R.string.internal_error, login("fan", "fan-password", nonce));
        assertNull(saved("AuthCookie", AuthCookieModel.class));
        assertNull(saved("UserMeta", UserMetaModel.class));
    }

    /** Two sign-ins under way at once each hear their own answer, once. */
    @Test
    public void eachSignInHearsItsOwnAnswer() throws Exception {
        // One nonce serves both sign-ins, because the backend only checks that a nonce was issued
        // and never removes it.
        String nonce = ApiUtil.getNonceGenerateAuthCookie().execute().body().getNonce();
        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        LoginUtil.login(ctx, "fan", "wrong-password", nonce, into(first));
        LoginUtil.login(ctx, "fan", "fan-password", nonce, into(second));
        // Both requests are in flight together, and each list is compared whole, so a swapped
        // answer, or a repeated one already delivered, fails the test.
        Host.waitFor(() -> !first.isEmpty() && !second.isEmpty());
        assertEquals(Arrays.asList(R.string.fields_invalid), first);
        assertEquals(Arrays.asList(0), second);
    }

    /** Passwords travel in the request's body, not in its address, which logs and caches keep. */
    @Test
    public void passwordsStayOutOfTheAddress() {
        // The backend merges a form-encoded POST body into the same parameter map as the query, so
        // moving the password into the body changes nothing on its side.
        Request login = ApiUtil.generateAuthCookie("fan", "fan-password", "nonce").request();
        Request register = ApiUtil.register("Frank", "Fan", "frank", "frank@example.com", "nonce", "frank-secret", "star").request();
        assertEquals("POST", login.method());
        assertEquals("POST", register.method());
        assertFalse(login.url().toString().contains("fan-password"));
        assertFalse(register.url().toString().contains("frank-secret"));
    }
}

/*
 * Checks Utils and FileManager helpers against the shapes of data the backend produces: encoded
 * text that comes back wrapped in paragraph HTML, dates written with a space or a T, objects kept
 * in shared preferences, and image URLs that carry the auth cookie. The tests are independent of
 * each other and need only the Robolectric application context, which backs the preferences.
 */
package com.ellalio.monicasims.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.PostModel;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Texts sent to the backend come back, plain or as its rendered HTML, as they were typed. */
    @Test
    public void encodedTextDecodesBackAsTyped() {
        String text = "Caff\u00e8 \u2615 \ud83d\ude00 d\u00e9j\u00e0 vu\nnext line <b>bold</b> & C:\\dir \\u0041";
        String encoded = Utils.encodeString(text);
        // Encoded text must be printable ASCII, 0x20 to 0x7e, with no angle brackets or ampersand,
        // so the newline and every non-ASCII character must be escaped too; the failure message
        // shows the encoding.
        assertTrue(encoded, encoded.matches("[\\x20-\\x7e]*") && !encoded.matches(".*[<>&].*"));
        assertEquals(text, Utils.decodeString(encoded));
        // When rendering, the backend wraps stored text as <p>text</p> followed by a newline, and
        // decoding must strip exactly that wrapper.
        assertEquals(text, Utils.decodeString("<p>" + encoded + "</p>\n"));
    }

    /** Posts and comments show the backend's dates, in either of its formats, readably. */
    @Test
    public void readsBothBackendDateFormats() throws Exception {
        assertEquals("12 May 2024, 18:30", Utils.getDateForTimeline("2024-05-12 18:30:00"));
        // Post dates keep the space, while the backend's comments endpoint replaces it with a T,
        // so both forms must parse.
        assertEquals("12 May 2024, 18:30", Utils.getDateForTimeline("2024-05-12T18:30:00"));
        // Text that matches neither format comes back unchanged.
        assertEquals("yesterday", Utils.getDateForTimeline("yesterday"));
        String now = Utils.getCurrentDate();
        assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        long parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(now).getTime();
        // Both sides use the default time zone, so staying within 60000 ms, one minute, shows that
        // getCurrentDate formats the local clock.
        assertTrue(Math.abs(System.currentTimeMillis() - parsed) < 60000);
    }

    /** The session is kept in preferences and read back; absent or removed gives the fallback. */
    @Test
    public void keepsAndForgetsObjectsInPreferences() {
        AuthCookieModel cookie = new Gson().fromJson("{\"status\":\"ok\",\"cookie\":\"fan|1|x\",\"user\":{\"id\":2,\"username\":\"fan\"}}", AuthCookieModel.class);
        // An absent key yields the fallback as given, here a String, even though an
        // AuthCookieModel is asked for.
        assertEquals("none", FileManager.readObjectPref(ctx, "GeneralPref", "AuthCookie", AuthCookieModel.class, "none"));
        FileManager.saveObjectPref(ctx, "GeneralPref", "AuthCookie", cookie, null);
        AuthCookieModel read = (AuthCookieModel) FileManager.readObjectPref(ctx, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        assertEquals("fan|1|x", read.getCookie());
        assertEquals(2, read.getUser().getId());
        assertEquals("fan", read.getUser().getUsername());
        FileManager.removeObjectPref(ctx, "GeneralPref", "AuthCookie");
        // After removal the read gives the fallback again, just as for a key that was never saved.
        assertNull(FileManager.readObjectPref(ctx, "GeneralPref", "AuthCookie", AuthCookieModel.class, null));
    }

    /** Full images are asked for with the URL-encoded cookie; a post without an image gives "". */
    @Test
    public void unlocksImagesWithTheEncodedCookie() {
        Gson gson = new Gson();
        PostModel post = gson.fromJson("{\"custom_fields\":{\"imageURL\":[\"http://127.0.0.1/media/a.jpg\"]}}", PostModel.class);
        // Form encoding turns | into %7C, the space into + and & into %26, so the cookie survives
        // as one query value. The backend reads auth_cookie to serve media/ images, and only their
        // blurred copies are served without a cookie.
        assertEquals("http://127.0.0.1/media/a.jpg?auth_cookie=fan%7C1+2%26x", Utils.unlockImage(post, "fan|1 2&x"));
        // A missing imageURL key and an empty imageURL array both give the empty string.
        assertEquals("", Utils.unlockImage(gson.fromJson("{\"custom_fields\":{}}", PostModel.class), "c"));
        assertEquals("", Utils.unlockImage(gson.fromJson("{\"custom_fields\":{\"imageURL\":[]}}", PostModel.class), "c"));
    }
}

package com.ellalio.monicasims.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ellalio.monicasims.ActivityPostFullScreen;
import com.ellalio.monicasims.ActivityVideoFullScreen;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.PostModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * The feed reloads on return when the app was stopped for longer than this.
     */
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] SERVER_DATE_FORMATS = {SERVER_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss"};

    public static boolean objectExists(Context ctx, String prefName, String key, Class<?> type, Object fallback) {
        return FileManager.readObjectPref(ctx, prefName, key, type, fallback) != null;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Marks the window secure, so it can't be captured in screenshots.
     */
    public static void screenCaptureDisabled(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static String getAvatarURL(String username) {
        return ApiUtil.getBaseUrl() + "private/avatars/" + username + ".jpg";
    }

    /**
     * A new empty file in the app's external files, as a file:// Uri for the camera to write.
     */
    public static Uri generateTempFile(Context ctx, String extension) {
        try {
            File file = File.createTempFile("media_", extension, ctx.getExternalFilesDir(null));
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the app was stopped, as the dashboard saves under "TimeLapse", longer ago than
     * the refresh interval.
     */
    public static boolean needUpdate(Context ctx) {
        Long stoppedAt = (Long) FileManager.readObjectPref(ctx, "GeneralPref", "TimeLapse", Long.class, null);
        return stoppedAt == null || System.currentTimeMillis() - stoppedAt > REFRESH_INTERVAL_MS;
    }

    /**
     * The form in which text is sent, shown and stored: plain ASCII, with each character outside
     * printable ASCII, and each of \ < > &, written as \\uXXXX.
     */
    public static String encodeString(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c > 0x7e || "\\<>&".indexOf(c) >= 0) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns encodeString's form, and the backend's rendered HTML of it, back into plain text.
     */
    public static String decodeString(String text) {
        if (text == null) {
            return "";
        }
        if (text.contains("<")) {
            text = Html.fromHtml(text).toString().trim();
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("\\u", i) && i + 6 <= text.length() && text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(text.charAt(i++));
            }
        }
        return sb.toString();
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * A readable date from one of the backend's formats; text in no known format is shown as it is.
     */
    public static String getDateForTimeline(String date) {
        if (date == null) {
            return "";
        }
        for (String format : SERVER_DATE_FORMATS) {
            try {
                Date parsed = new SimpleDateFormat(format, Locale.US).parse(date);
                return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(parsed);
            } catch (ParseException ignored) {
            }
        }
        return date;
    }

    public static void openImageFullScreen(Context ctx, String url) {
        Intent intent = new Intent(ctx, ActivityPostFullScreen.class);
        intent.putExtra("url", url);
        ctx.startActivity(intent);
    }

    public static void openVideoFullScreen(Context ctx, String url) {
        Intent intent = new Intent(ctx, ActivityVideoFullScreen.class);
        intent.putExtra("videoURL", url);
        ctx.startActivity(intent);
    }

    /**
     * The file path that MediaStore records for the Uri, else the Uri's own path.
     */
    public static String getRealPathFromURIByGallery(Context ctx, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                if (path != null) {
                    return path;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return uri.getPath();
    }

    /**
     * A frame of the video, or null when none can be read.
     */
    public static Bitmap getBitmapFromURI(Context ctx, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(ctx, uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The post's full image address with the cookie, or "" when the post has none.
     */
    public static String unlockImage(PostModel post, String cookie) {
        String[] imageURL = post.getCustom_fields().getImageURL();
        if (imageURL == null || imageURL.length == 0 || TextUtils.isEmpty(imageURL[0])) {
            return "";
        }
        return appendAuthCookie(imageURL[0], cookie);
    }

    public static String appendAuthCookie(String url, String cookie) {
        try {
            return url + "?auth_cookie=" + URLEncoder.encode(cookie, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void removeFileByURI(Context ctx, Uri uri) {
        File file = new File(getRealPathFromURIByGallery(ctx, uri));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The products the Q&A screens buy, one for each type of question.
     */
    public static ArrayList<String> getSkuList() {
        return new ArrayList<>(Arrays.asList("monicasims_textquestion_1", "monicasims_imagequestion_1", "monicasims_videoquestion_1"));
    }
}

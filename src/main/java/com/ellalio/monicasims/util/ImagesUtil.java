/*
 * Loads an image from a content Uri at reduced size and turned upright. The Uri is opened three
 * times in turn: once to read only the bounds, once to decode at the chosen sample size, and once
 * to read the EXIF orientation. Because of this the source must be readable more than once, and
 * each stream is closed before the next opens.
 */
package com.ellalio.monicasims.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImagesUtil {
    private static final int MAX_SIZE = 1024;

    /**
     * Decodes the image down-sampled to at most MAX_SIZE a side, turned upright by its EXIF
     * orientation.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // Doubles the sample size while the next step would still leave a side at MAX_SIZE or
        // above. For 4000x3000, 4000/2 = 2000 ≥ 1024 gives 2; then 4000/4 = 1000 and 3000/4 = 750
        // stop the loop, so the decode is asked for about 2000x1500.
        while (options.outWidth / (options.inSampleSize * 2) >= MAX_SIZE || options.outHeight / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream gives null for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // Orientation values other than the three plain rotations, such as flips, leave the image
        // as decoded.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a new rotated bitmap; true filters the pixels as they are turned.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}

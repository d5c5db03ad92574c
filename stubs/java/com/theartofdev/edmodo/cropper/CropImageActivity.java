// Stand-in for the Android Image Cropper's CropImageActivity: no UI. It crops the largest centred
// area of the requested aspect ratio, scales it to the requested size, writes it as a JPEG to the
// output Uri and finishes with RESULT_OK, or with RESULT_CANCELED on any failure.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
            Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
            int ax = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
            int ay = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int cw = w;
            int ch = h;
            if ((long) w * ay > (long) h * ax) {
                cw = (int) ((long) h * ax / ay);
            } else {
                ch = (int) ((long) w * ay / ax);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
            Bitmap scaled = Bitmap.createScaledBitmap(cropped,
                    getIntent().getIntExtra(CropImage.EXTRA_WIDTH, cw),
                    getIntent().getIntExtra(CropImage.EXTRA_HEIGHT, ch), true);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

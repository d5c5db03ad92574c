/*
 * Shows one image across the screen: Picasso loads the URL from the "url" extra into the layout's
 * ImageView.
 */
package com.ellalio.monicasims;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at extra "url" on the whole screen.
 */
public class ActivityPostFullScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_full_screen);
        // Picasso fetches the image off the main thread and sets it once it arrives.
        Picasso.with(this).load(getIntent().getStringExtra("url")).into((ImageView) findViewById(R.id.img_full_screen));
    }
}

package com.ellalio.monicasims;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at extra "videoURL". When the caller gives the thumbnail's "width" and
 * "height", the player keeps that shape across the screen's width.
 */
public class ActivityVideoFullScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_full_screen);

        VideoView video_full_screen = findViewById(R.id.video_full_screen);
        int width = getIntent().getIntExtra("width", 0);
        int height = getIntent().getIntExtra("height", 0);
        if (width > 0 && height > 0) {
            video_full_screen.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels * height / width;
        }
        video_full_screen.setMediaController(new MediaController(this));
        video_full_screen.setVideoURI(Uri.parse(getIntent().getStringExtra("videoURL")));
        video_full_screen.start();
    }
}

package com.solretra.ife.views.activities;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.bugsnag.android.Bugsnag;
import com.solretra.ife.R;

/**
 * Video player activity.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Below API 16 full screen is set by window flag.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_player);
        // Volume keys adjust media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bugsnag.setContext(PlayerActivity.class.getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // Back goes to the manifest parent activity instead of the previous screen.
        NavUtils.navigateUpFromSameTask(this);
    }
}

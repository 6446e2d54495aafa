/*
 * Error screen: it reads a PlaybackError from the launching intent, picks a header and message
 * string pair for it, and shows them. Resume and pause leave crash-report breadcrumbs and start or
 * pause the analytics lifecycle, so those two calls must stay paired.
 */
package com.solretra.ife.views.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.solretra.ife.R;
import com.solretra.ife.utils.AnalyticsTracker;
import com.solretra.ife.utils.LanguageNames;

/**
 * Explains why no title can be shown: a header and a message for the PlaybackError in the
 * "LANDING_STATE_INTENT_EXTRA" extra.
 */
public class LandingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // Tags crash reports from here with this screen's class name.
        Bugsnag.setContext(LandingActivity.class.getSimpleName());

        // getSerializableExtra returns null when the extra is absent, and the cast fails if
        // another type was stored under that key.
        final LanguageNames.PlaybackError state =
                (LanguageNames.PlaybackError) getIntent().getSerializableExtra("LANDING_STATE_INTENT_EXTRA");
        // A missing extra becomes NONE, because switching on null throws a NullPointerException.
        // Element 0 is the header and element 1 the message.
        final int[] texts = texts(state != null ? state : LanguageNames.PlaybackError.NONE);
        ((TextView) findViewById(R.id.header)).setText(texts[0]);
        ((TextView) findViewById(R.id.description)).setText(texts[1]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Breadcrumbs for resume and pause give crash reports the recent screen history.
        Bugsnag.leaveBreadcrumb(LandingActivity.class.getSimpleName() + ":onResume");
        // Paired with pauseLifecycle in onPause on every resume.
        AnalyticsTracker.getInstance().startLifecycle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugsnag.leaveBreadcrumb(LandingActivity.class.getSimpleName() + ":onPause");
        AnalyticsTracker.getInstance().pauseLifecycle();
    }

    /**
     * Maps each state to its header and message string ids. For example, NOWIFI gives
     * landing_nowifi_header and landing_nowifi_message, while NONE and any state without its own
     * case fall to the landing_none pair.
     */
    private static int[] texts(LanguageNames.PlaybackError state) {
        switch (state) {
            case NOTASPFLIGHT:
                return new int[]{R.string.landing_notaspflight_header, R.string.landing_notaspflight_message};
            case NOWIFI:
                return new int[]{R.string.landing_nowifi_header, R.string.landing_nowifi_message};
            case NOVIDEO:
                return new int[]{R.string.landing_novideo_header, R.string.landing_novideo_message};
            case DRM_LICENSE_FAIL:
                return new int[]{R.string.landing_drm_license_fail_header, R.string.landing_drm_license_fail_message};
            case EXPIRED:
                return new int[]{R.string.landing_expired_header, R.string.landing_expired_message};
            case DRM_AUTH_FAIL:
                return new int[]{R.string.landing_drm_auth_fail_header, R.string.landing_drm_auth_fail_message};
            case ACC_GRADE_LOG_FAIL:
                return new int[]{R.string.landing_acc_grade_log_fail_header, R.string.landing_acc_grade_log_fail_message};
            case INDIV_AUTH_FAIL:
                return new int[]{R.string.landing_indiv_auth_fail_header, R.string.landing_indiv_auth_fail_message};
            case INDIV_LIC_FAIL:
                return new int[]{R.string.landing_indiv_lic_fail_header, R.string.landing_indiv_lic_fail_message};
            case PLAYER_ERROR:
                return new int[]{R.string.landing_player_error_header, R.string.landing_player_error_message};
            case NO_VIDEO_SERVICE:
                return new int[]{R.string.landing_no_video_service_header, R.string.landing_no_video_service_message};
            default:
                return new int[]{R.string.landing_none_header, R.string.landing_none_message};
        }
    }
}

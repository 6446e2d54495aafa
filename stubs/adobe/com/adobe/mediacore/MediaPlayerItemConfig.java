/* Stand-in for the Adobe player SDK's MediaPlayerItemConfig, written for this project; it renders nothing. */
package com.adobe.mediacore;

import android.content.Context;

import com.adobe.mediacore.metadata.AdSignalingMode;
import com.adobe.mediacore.metadata.Metadata;

/** The stand-in plays no ads, so these settings are accepted and ignored. */
public class MediaPlayerItemConfig {

    public MediaPlayerItemConfig(Context context) {
    }

    public void setAdSignalingMode(AdSignalingMode mode) {
    }

    public void setAdvertisingMetadata(Metadata metadata) {
    }

    public void setAdTags(String[] tags) {
    }

    public void setSubscribeTags(String[] tags) {
    }
}

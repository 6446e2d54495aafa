/* Stand-in for the Adobe player SDK's DRMMetadataInfoEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface DRMMetadataInfoEventListener extends MediaPlayerEventListener {
    void onDRMMetadataInfo(DRMMetadataInfoEvent event);
}

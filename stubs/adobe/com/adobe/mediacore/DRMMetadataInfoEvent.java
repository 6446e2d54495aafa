/* Stand-in for the Adobe player SDK's DRMMetadataInfoEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

import com.adobe.mediacore.drm.DRMMetadataInfo;

public class DRMMetadataInfoEvent {
    private final DRMMetadataInfo info;

    public DRMMetadataInfoEvent(DRMMetadataInfo info) {
        this.info = info;
    }

    public DRMMetadataInfo getDRMMetadataInfo() {
        return info;
    }
}

/* Stand-in for the Adobe player SDK's DRMMetadataInfo, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public class DRMMetadataInfo {
    private final DRMMetadata metadata;
    private final long prefetchTimestamp;

    public DRMMetadataInfo(DRMMetadata metadata, long prefetchTimestamp) {
        this.metadata = metadata;
        this.prefetchTimestamp = prefetchTimestamp;
    }

    public DRMMetadata getDRMMetadata() {
        return metadata;
    }

    public long getPrefetchTimestamp() {
        return prefetchTimestamp;
    }
}

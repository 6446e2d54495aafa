/* Stand-in for the Adobe player SDK's DRMMetadata, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public class DRMMetadata {
    private final String serverUrl;
    private final DRMPolicy policy;

    public DRMMetadata(String serverUrl, DRMPolicy policy) {
        this.serverUrl = serverUrl;
        this.policy = policy;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public DRMPolicy[] getPolicies() {
        return new DRMPolicy[] {policy};
    }
}

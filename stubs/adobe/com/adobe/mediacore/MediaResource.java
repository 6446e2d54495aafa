/* Stand-in for the Adobe player SDK's MediaResource, written for this project; it renders nothing. */
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaResource {
    public enum Type { HLS }

    private final String url;

    public MediaResource(String url, Type type, Metadata metadata) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

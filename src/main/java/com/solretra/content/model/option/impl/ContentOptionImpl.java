package com.solretra.content.model.option.impl;

import com.solretra.content.model.option.ContentOption;

/**
 * Immutable option that maps its fields onto MediaMetadata: value is the cache id, displayName the
 * locale info, id the media id.
 */
public final class ContentOptionImpl implements ContentOption {

    private final String id;
    private final String value;
    private final String displayName;
    private final boolean enabled;
    private final boolean selected;

    public ContentOptionImpl(String id, String value, String displayName, boolean enabled, boolean selected) {
        this.id = id;
        this.value = value;
        this.displayName = displayName;
        this.enabled = enabled;
        this.selected = selected;
    }

    @Override
    public final String getCacheId() {
        return value;
    }

    @Override
    public final String getLocaleInfo() {
        return displayName;
    }

    @Override
    public final String getMediaId() {
        return id;
    }

    @Override
    public final boolean isFreeVideo() {
        // The free-video flag is the selected field, not enabled.
        return selected;
    }
}

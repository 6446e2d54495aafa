package com.solretra.content.model.item.impl;

import com.solretra.content.model.item.ContentItem;

/**
 * Immutable item that maps its fields onto MediaMetadata: value is the cache id, displayName the
 * locale info, id the media id.
 */
public final class ContentItemImpl implements ContentItem {

    private final String id;
    private final String value;
    private final String displayName;
    private final boolean enabled;
    private final boolean selected;

    public ContentItemImpl(String id, String value, String displayName, boolean enabled, boolean selected) {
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

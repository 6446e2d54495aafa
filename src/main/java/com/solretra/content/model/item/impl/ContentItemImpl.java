package com.solretra.content.model.item.impl;

import com.solretra.content.model.item.ContentItem;

/**
 * Immutable item that maps its fields onto MediaMetadata: language is the language code,
 * displayName the label, id the track id.
 */
public final class ContentItemImpl implements ContentItem {

    private final String id;
    private final String language;
    private final String displayName;
    private final boolean enabled;
    private final boolean selected;

    public ContentItemImpl(String id, String language, String displayName, boolean enabled, boolean selected) {
        this.id = id;
        this.language = language;
        this.displayName = displayName;
        this.enabled = enabled;
        this.selected = selected;
    }

    @Override
    public final String getLanguage() {
        return language;
    }

    @Override
    public final String getLabel() {
        return displayName;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final boolean isSelected() {
        return selected;
    }
}

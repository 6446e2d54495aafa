package com.solretra.content.model.option.impl;

import com.solretra.content.model.option.ContentOption;

/**
 * Immutable option that maps its fields onto MediaMetadata: language is the language code,
 * displayName the label, id the track id.
 */
public final class ContentOptionImpl implements ContentOption {

    private final String id;
    private final String language;
    private final String displayName;
    private final boolean enabled;
    private final boolean selected;

    public ContentOptionImpl(String id, String language, String displayName, boolean enabled, boolean selected) {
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

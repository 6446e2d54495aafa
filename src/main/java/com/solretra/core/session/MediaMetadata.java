package com.solretra.core.session;

/**
 * Read-only accessors for one audio or subtitle option: id, language code, label, selected flag.
 */
public interface MediaMetadata {

    String getId();

    String getLanguage();

    String getLabel();

    boolean isSelected();
}

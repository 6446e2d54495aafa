package com.solretra.core.session;

/**
 * Read-only accessors for one media item's identifiers, locale string and free-video flag.
 */
public interface MediaMetadata {

    String getMediaId();

    String getCacheId();

    String getLocaleInfo();

    boolean isFreeVideo();
}

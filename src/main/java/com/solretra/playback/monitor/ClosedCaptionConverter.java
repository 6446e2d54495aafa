package com.solretra.playback.monitor;

import com.adobe.mediacore.info.ClosedCaptionsTrack;
import com.solretra.content.model.option.ContentOption;
import com.solretra.content.model.option.impl.ContentOptionImpl;

final class ClosedCaptionConverter {

    public static ContentOption toContentOption(ClosedCaptionsTrack catalogItem, boolean isEnabled) {
        // The id comes from the track's hashCode, so two tracks with equal hash codes get the same
        // id.
        return new ContentOptionImpl(String.valueOf(catalogItem.hashCode()), catalogItem.getLanguage(), catalogItem.getName(), catalogItem.isDefault(), isEnabled);
    }
}

/*
 * Converts a closed-caption track into a content option. The option's id is the track's hash code
 * as text, and it carries the track's language, name, default flag and the caller's selection
 * flag.
 */
package com.solretra.playback.monitor;

import com.adobe.mediacore.info.ClosedCaptionsTrack;
import com.solretra.content.model.option.ContentOption;
import com.solretra.content.model.option.impl.ContentOptionImpl;

final class ClosedCaptionConverter {

    public static ContentOption toContentOption(ClosedCaptionsTrack track, boolean isSelected) {
        return new ContentOptionImpl(String.valueOf(track.hashCode()), track.getLanguage(), track.getName(), track.isDefault(), isSelected);
    }
}

/* Stand-in for the Adobe player SDK's MediaPlayerItem, written for this project; it renders nothing. */
package com.adobe.mediacore;

import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.ClosedCaptionsTrack;

import java.util.List;

/** The tracks read from a master playlist; the DEFAULT=YES ones start selected. */
public class MediaPlayerItem {
    private final List<AudioTrack> audioTracks;
    private final List<ClosedCaptionsTrack> captionsTracks;
    private AudioTrack selectedAudio;
    private ClosedCaptionsTrack selectedCaptions;

    public MediaPlayerItem(List<AudioTrack> audioTracks, List<ClosedCaptionsTrack> captionsTracks) {
        this.audioTracks = audioTracks;
        this.captionsTracks = captionsTracks;
        selectedAudio = audioTracks.isEmpty() ? null : audioTracks.get(0);
        for (AudioTrack track : audioTracks) {
            if (track.isDefault()) {
                selectedAudio = track;
                break;
            }
        }
        for (ClosedCaptionsTrack track : captionsTracks) {
            if (track.isDefault()) {
                selectedCaptions = track;
                break;
            }
        }
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<ClosedCaptionsTrack> getClosedCaptionsTracks() {
        return captionsTracks;
    }

    public AudioTrack getSelectedAudioTrack() {
        return selectedAudio;
    }

    public ClosedCaptionsTrack getSelectedClosedCaptionsTrack() {
        return selectedCaptions;
    }

    public void selectAudioTrack(AudioTrack track) {
        selectedAudio = track;
    }

    public void selectClosedCaptionsTrack(ClosedCaptionsTrack track) {
        selectedCaptions = track;
    }
}

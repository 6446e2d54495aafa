/* Stand-in for the Adobe player SDK's MediaPlayer, written for this project; it renders nothing. */
package com.adobe.mediacore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adobe.mediacore.drm.DRMManager;
import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.ClosedCaptionsTrack;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.Notification;
import com.adobe.mediacore.qos.PlaybackInformation;
import com.adobe.mediacore.utils.TimeRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a status, reads the tracks and duration from the resource's HLS master playlist and
 * moves a clock while PLAYING. Every event is dispatched on the main looper.
 */
public class MediaPlayer {
    public enum Visibility { VISIBLE, INVISIBLE }

    /** Notification code of OPERATION_FAILED when an operation is refused. */
    public static final int OPERATION_REFUSED = 1000;

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Context context;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<MediaPlayerEvent, List<MediaPlayerEventListener>> listeners = new EnumMap<>(MediaPlayerEvent.class);
    private final Map<MediaPlayerStatus, Long> statusTimes = new EnumMap<>(MediaPlayerStatus.class);
    private MediaPlayerStatus status = MediaPlayerStatus.IDLE;
    private MediaPlayerStatus statusBeforeSuspend;
    private MediaResource resource;
    private MediaPlayerItem currentItem;
    private TimeRange range = new TimeRange(0, 0);
    private Visibility ccVisibility = Visibility.INVISIBLE;
    /** The position in ms at clockStart; it moves on with the clock only while PLAYING. */
    private long position;
    private long clockStart;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaPlayer.this) {
                if (status == MediaPlayerStatus.PLAYING) {
                    setStatus(MediaPlayerStatus.COMPLETE);
                    position = range.getEnd();
                }
            }
        }
    };

    public MediaPlayer(Context context) {
        this.context = context;
        this.view = new View(context);
        for (MediaPlayerEvent event : MediaPlayerEvent.values()) {
            listeners.put(event, new CopyOnWriteArrayList<MediaPlayerEventListener>());
        }
    }

    public void addEventListener(MediaPlayerEvent event, MediaPlayerEventListener listener) {
        listeners.get(event).add(listener);
    }

    public void removeEventListener(MediaPlayerEvent event, MediaPlayerEventListener listener) {
        listeners.get(event).remove(listener);
    }

    /** Refused (OPERATION_FAILED only, no exception) once released. */
    public synchronized void replaceCurrentResource(MediaResource resource, MediaPlayerItemConfig config) {
        if (status == MediaPlayerStatus.RELEASED) {
            reportRefused("replaceCurrentResource");
            return;
        }
        this.resource = resource;
        currentItem = null;
        range = new TimeRange(0, 0);
        position = 0;
        statusTimes.clear();
        setStatus(MediaPlayerStatus.INITIALIZING);
        setStatus(MediaPlayerStatus.INITIALIZED);
    }

    public void prepareToPlay() {
        prepareToPlay(0);
    }

    /**
     * Reads the playlist on a background thread, then goes PREPARED (or ERROR). Refused
     * (OPERATION_FAILED only, no exception) unless INITIALIZED.
     */
    public synchronized void prepareToPlay(final long startPosition) {
        if (status != MediaPlayerStatus.INITIALIZED) {
            reportRefused("prepareToPlay");
            return;
        }
        setStatus(MediaPlayerStatus.PREPARING);
        final MediaResource loading = resource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AudioTrack> audioTracks = new ArrayList<>();
                List<ClosedCaptionsTrack> captionsTracks = new ArrayList<>();
                double seconds = 0;
                MediaPlayerItem item = null;
                try {
                    URL master = new URL(loading.getUrl());
                    String variant = null;
                    for (String line : readLines(master)) {
                        if (line.startsWith("#EXT-X-MEDIA:")) {
                            Map<String, String> attributes = new HashMap<>();
                            Matcher matcher = ATTRIBUTE.matcher(line.substring(13));
                            while (matcher.find()) {
                                attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
                            }
                            String type = attributes.get("TYPE");
                            String name = attributes.get("NAME");
                            String language = attributes.get("LANGUAGE");
                            boolean isDefault = "YES".equals(attributes.get("DEFAULT"));
                            if ("AUDIO".equals(type)) {
                                audioTracks.add(new AudioTrack(name, language, isDefault));
                            } else if ("CLOSED-CAPTIONS".equals(type) || "SUBTITLES".equals(type)) {
                                captionsTracks.add(new ClosedCaptionsTrack(name, language, isDefault));
                            }
                        } else if (line.startsWith("#EXTINF:")) {
                            seconds += extinf(line);
                        } else if (variant == null && !line.isEmpty() && !line.startsWith("#")) {
                            variant = line;
                        }
                    }
                    if (seconds == 0 && variant != null) {
                        for (String line : readLines(new URL(master, variant))) {
                            if (line.startsWith("#EXTINF:")) {
                                seconds += extinf(line);
                            }
                        }
                    }
                    item = new MediaPlayerItem(audioTracks, captionsTracks);
                } catch (IOException | RuntimeException e) {
                    // item stays null: the player goes ERROR
                }
                prepared(loading, item, Math.round(seconds * 1000), startPosition);
            }
        }).start();
    }

    public synchronized void play() {
        checkPrepared("play");
        setStatus(MediaPlayerStatus.PLAYING);
    }

    public synchronized void pause() {
        checkPrepared("pause");
        setStatus(MediaPlayerStatus.PAUSED);
    }

    /** Keeps the status, except that a seek from COMPLETE goes PAUSED. */
    public synchronized void seek(long ms) {
        checkPrepared("seek");
        fire(MediaPlayerEvent.SEEK_BEGIN, new SeekEvent());
        position = Math.max(0, Math.min(ms, range.getEnd()));
        clockStart = System.currentTimeMillis();
        if (status == MediaPlayerStatus.COMPLETE) {
            setStatus(MediaPlayerStatus.PAUSED);
        }
        scheduleCompletion();
        fire(MediaPlayerEvent.SEEK_END, new SeekEvent());
    }

    public synchronized void suspend() {
        checkPrepared("suspend");
        if (status != MediaPlayerStatus.SUSPENDED) {
            statusBeforeSuspend = status;
            setStatus(MediaPlayerStatus.SUSPENDED);
        }
    }

    /** Goes back to the status before suspend(), PAUSED if it was PLAYING. */
    public synchronized void restore() {
        if (status != MediaPlayerStatus.SUSPENDED) {
            throw refuse("restore");
        }
        setStatus(statusBeforeSuspend == MediaPlayerStatus.PLAYING ? MediaPlayerStatus.PAUSED : statusBeforeSuspend);
    }

    public synchronized void release() {
        setStatus(MediaPlayerStatus.RELEASED);
    }

    public synchronized MediaPlayerStatus getStatus() {
        return status;
    }

    /** When the player last entered the status for the current resource, in ms; 0 if it has not. */
    public synchronized long getStatusTime(MediaPlayerStatus status) {
        Long time = statusTimes.get(status);
        return time == null ? 0 : time;
    }

    public synchronized long getCurrentTime() {
        if (status != MediaPlayerStatus.PLAYING) {
            return position;
        }
        return Math.min(position + System.currentTimeMillis() - clockStart, range.getEnd());
    }

    public synchronized MediaPlayerItem getCurrentItem() {
        return currentItem;
    }

    public synchronized TimeRange getPlaybackRange() {
        return range;
    }

    /**
     * Always zeros in this stub, unlike the Adobe SDK, which reports metrics measured during
     * playback.
     */
    public PlaybackInformation getPlaybackMetrics() {
        return new PlaybackInformation(0, 0, 0);
    }

    public synchronized void setCCVisibility(Visibility visibility) {
        ccVisibility = visibility;
    }

    public synchronized Visibility getCCVisibility() {
        return ccVisibility;
    }

    /**
     * A plain empty View in this stub, unlike the Adobe SDK, whose view displays the video.
     */
    public View getView() {
        return view;
    }

    public DRMManager getDRMManager() {
        return DRMManager.getSharedManager(context);
    }

    private synchronized void prepared(MediaResource loaded, MediaPlayerItem item, long duration, long startPosition) {
        if (loaded != resource || status != MediaPlayerStatus.PREPARING) {
            return;
        }
        if (item == null) {
            setStatus(MediaPlayerStatus.ERROR);
            return;
        }
        currentItem = item;
        range = new TimeRange(0, duration);
        position = Math.max(0, Math.min(startPosition, duration));
        setStatus(MediaPlayerStatus.PREPARED);
    }

    private void setStatus(MediaPlayerStatus next) {
        if (next == status) {
            return;
        }
        position = getCurrentTime();
        clockStart = System.currentTimeMillis();
        status = next;
        if (!statusTimes.containsKey(next)) {
            statusTimes.put(next, clockStart);
        }
        scheduleCompletion();
        fire(MediaPlayerEvent.STATUS_CHANGED, new MediaPlayerStatusChangeEvent(next));
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (status == MediaPlayerStatus.PLAYING && range.getEnd() > 0) {
            handler.postDelayed(completion, range.getEnd() - position);
        }
    }

    private void checkPrepared(String operation) {
        if (status.ordinal() < MediaPlayerStatus.PREPARED.ordinal()
                || status == MediaPlayerStatus.ERROR || status == MediaPlayerStatus.RELEASED) {
            throw refuse(operation);
        }
    }

    /** Reports OPERATION_FAILED and returns the exception for the caller to throw. */
    private MediaPlayerException refuse(String operation) {
        reportRefused(operation);
        return new MediaPlayerException("ILLEGAL_STATE", operation + " is not allowed while " + status);
    }

    private void reportRefused(String operation) {
        Metadata metadata = new Metadata();
        metadata.setValue("operation", operation);
        metadata.setValue("status", status.name());
        fire(MediaPlayerEvent.OPERATION_FAILED, new NotificationEvent(
                new Notification(Notification.Type.ERROR, OPERATION_REFUSED, metadata, null)));
    }

    /** Posts the event to the main looper; listeners removed before it runs do not get it. */
    private void fire(final MediaPlayerEvent type, final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaPlayerEventListener listener : listeners.get(type)) {
                    switch (type) {
                        case STATUS_CHANGED:
                            ((StatusChangeEventListener) listener).onStatusChanged((MediaPlayerStatusChangeEvent) event);
                            break;
                        case SEEK_BEGIN:
                            ((SeekBeginEventListener) listener).onSeekBegin((SeekEvent) event);
                            break;
                        case SEEK_END:
                            ((SeekEndEventListener) listener).onSeekEnd((SeekEvent) event);
                            break;
                        case OPERATION_FAILED:
                            ((NotificationEventListener) listener).onNotification((NotificationEvent) event);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private static double extinf(String line) {
        return Double.parseDouble(line.substring(8).split(",")[0].trim());
    }

    private static List<String> readLines(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line.trim());
            }
        } finally {
            connection.disconnect();
        }
        return lines;
    }
}

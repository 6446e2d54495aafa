/*
 * Holds one title's metadata and playback state, built from a JSON node, a database cursor row, or
 * a Parcel. License expiry travels as epoch milliseconds, where 0 means none, and is kept as a
 * null Date when absent. writeToParcel and the private Parcel constructor must handle the same
 * fields in the same order.
 */
package com.solretra.ife.gogo_vision.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bugsnag.android.Bugsnag;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem implements Parcelable {
    private int duration;
    private String boxArt;
    private String logicalMediaId;
    private String synopsis;
    private String title;
    private String appData;
    private int playbackElapsedTime;
    private long playbackStartTime;
    private int subtitleIndex;
    private Date licenseExpiry;

    /**
     * logicalMediaId and appData are required, and getString throws JSONException if either is
     * missing. The other keys are optional and leave duration at 0 and the strings null. Playback
     * starts now, with zero elapsed time and subtitle index 0.
     */
    public MediaItem(JSONObject jsonNode) throws JSONException {
        playbackStartTime = System.currentTimeMillis();
        subtitleIndex = 0;
        logicalMediaId = jsonNode.getString("logicalMediaId");
        appData = jsonNode.getString("appData");

        if (jsonNode.has("duration")) {
            duration = jsonNode.getInt("duration");
        }
        if (jsonNode.has("ima")) {
            boxArt = jsonNode.getString("ima");
        }
        if (jsonNode.has("sy")) {
            synopsis = jsonNode.getString("sy");
        }
        if (jsonNode.has("ti")) {
            title = jsonNode.getString("ti");
        }
        playbackElapsedTime = 0;
    }

    /**
     * A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which is
     * reported rather than rethrown. Fields read before the failure keep their values and later
     * ones stay at defaults. For example, if "title" is absent, only duration, boxArt,
     * logicalMediaId and synopsis are set.
     */
    public MediaItem(Cursor c) {
        try {
            duration = c.getInt(c.getColumnIndexOrThrow("duration"));
            boxArt = c.getString(c.getColumnIndexOrThrow("box_art"));
            logicalMediaId = c.getString(c.getColumnIndexOrThrow("logicalMediaId"));
            synopsis = c.getString(c.getColumnIndexOrThrow("synopsis"));
            title = c.getString(c.getColumnIndexOrThrow("title"));
            playbackElapsedTime = c.getInt(c.getColumnIndexOrThrow("playback_elapsed_time"));
            playbackStartTime = c.getLong(c.getColumnIndexOrThrow("playback_start_time"));
            appData = c.getString(c.getColumnIndexOrThrow("app_data"));
            subtitleIndex = c.getInt(c.getColumnIndexOrThrow("playback_subtitle_index"));
            long expiry = c.getLong(c.getColumnIndexOrThrow("license_expiry"));
            // A stored expiry of 0 or less means no expiry, so licenseExpiry stays null and
            // isExpired returns false.
            if (expiry > 0) {
                licenseExpiry = new Date(expiry);
            }

        } catch (IllegalArgumentException e) {
            Bugsnag.notify(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no expiry is set, and true only once the current time is strictly past
     * the expiry instant.
     */
    public boolean isExpired() {
        if (licenseExpiry != null) {
            Date currentDate = new Date();
            return currentDate.after(licenseExpiry);
        }

        return false;
    }

    public int getDuration() {
        return duration;
    }

    public String getBoxArt() {
        return boxArt;
    }

    public String getLogicalMediaId() {
        return logicalMediaId;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String getTitle() {
        return title;
    }

    public String getAppData() {
        return appData;
    }

    public int getPlaybackElapsedTime() {
        return playbackElapsedTime;
    }

    public long getPlaybackStartTime() {
        return playbackStartTime;
    }

    public void setPlaybackElapsedTime(int playbackElapsedTime) {
        this.playbackElapsedTime = playbackElapsedTime;
    }

    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    public void setLicenseExpiry(Date licenseExpiry) {
        this.licenseExpiry = licenseExpiry;
    }

    public Date getLicenseExpiry() {
        return licenseExpiry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(duration);
        out.writeString(boxArt);
        out.writeString(logicalMediaId);
        out.writeString(synopsis);
        out.writeString(title);
        out.writeInt(playbackElapsedTime);
        out.writeLong(playbackStartTime);
        out.writeString(appData);
        out.writeInt(subtitleIndex);
        // A null expiry is written as 0, which the Parcel constructor reads back as null.
        out.writeLong(licenseExpiry != null ? licenseExpiry.getTime() : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes, since Parcel values carry no field names.
     * Changing one side without the other misaligns every later field.
     */
    private MediaItem(Parcel in) {
        duration = in.readInt();
        boxArt = in.readString();
        logicalMediaId = in.readString();
        synopsis = in.readString();
        title = in.readString();
        playbackElapsedTime = in.readInt();
        playbackStartTime = in.readLong();
        appData = in.readString();
        subtitleIndex = in.readInt();
        long expiryTime = in.readLong();
        if (expiryTime > 0) {
            licenseExpiry = new Date(expiryTime);
        }
    }
}

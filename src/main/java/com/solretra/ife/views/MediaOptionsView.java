package com.solretra.ife.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solretra.content.model.item.ContentItem;
import com.solretra.content.model.option.ContentOption;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.adapter.MediaOptionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the available audio tracks and subtitles in the player.
 */
public class MediaOptionsView extends LinearLayout {

    /**
     * Audio adapter positions are passed to the listener as they are, because this list has no
     * "None" entry.
     */
    private final List<ContentItem> audioTracks = new ArrayList<>();
    /**
     * Index 0 is always the "None" entry. Subtitle indices sent to the listener are therefore one
     * less than the adapter position.
     */
    private final List<ContentOption> subtitles = new ArrayList<>();
    private final RecyclerView audioRecyclerView;
    private final RecyclerView subtitlesRecyclerView;
    private MediaOptionSelectedListener listener;

    /**
     * Constructor for the View. Inflates the View from a given <code>Context</code>.
     *
     * @param context The Context in which we should inflate our View.
     * @param attrs   The attributes for this View.
     */
    public MediaOptionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final View view = inflate(context, R.layout.view_media_options, this);

        // the subtitles menu has an extra "None" option at the top
        subtitles.add(createEmptyTrack(true));

        audioRecyclerView = view.findViewById(R.id.recycler_view_audio);
        audioRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        audioRecyclerView.setAdapter(new MediaOptionAdapter(audioTracks, new MediaOptionAdapter.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(final View view, final int position) {
                if (listener != null) {
                    listener.onAudioTrackSelected(position);
                }
                // Rebinds every row so the selection marks can follow the listener's change. This
                // also happens when no listener is set.
                audioRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }));

        subtitlesRecyclerView = view.findViewById(R.id.recycler_view_subtitles);
        subtitlesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        subtitlesRecyclerView.setAdapter(new MediaOptionAdapter(subtitles, new MediaOptionAdapter.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(final View view, final int position) {
                if (listener != null) {
                    if(position==0) { //the "None" option added by default to the menu
                        listener.onSubtitlesDisabled();
                    } else {
                        listener.onSubtitleSelected(position - 1); //skip the "None" option
                    }
                }
                subtitlesRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }));

        final Button closeButton = view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onCloseRequested();
                }
            }
        });
    }

    /**
     * Update the List of available audio tracks.
     *
     * @param audioTracks A list of audio tracks.
     */
    public void setAudioTracks(final List<ContentItem> audioTracks) {
        // Replaces the whole list. An empty input leaves the audio menu with no rows.
        this.audioTracks.clear();
        this.audioTracks.addAll(audioTracks);
        audioRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Update the List of available subtitles.
     *
     * @param subtitles A list of subtitles.
     */
    public void setSubtitles(final List<ContentOption> subtitles) {
        this.subtitles.clear();
        // "None" starts selected only when no given subtitle reports itself as selected. For
        // example, three unselected options give four rows with "None" marked.
        boolean isAnySelected = false;
        for(ContentOption option : subtitles) {
            if(option.isSelected()) {
                isAnySelected = true;
                break;
            }
        }
        // clear() removed the "None" entry, so it is added again on every call. It must stay first
        // so that position 0 keeps meaning "disabled".
        this.subtitles.add(createEmptyTrack(!isAnySelected));
        this.subtitles.addAll(subtitles);
        subtitlesRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Set a callback for media option selection.
     *
     * @param listener A {@link MediaOptionSelectedListener}
     */
    public void setOnMediaOptionSelectedListener(final MediaOptionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Listener for events of track selections (audio or text) during playback.
     */
    public interface MediaOptionSelectedListener {

        /**
         * An audio track option was selected by the user.
         *
         * @param selectedIndex The track selection index.
         */
        void onAudioTrackSelected(int selectedIndex);
        /**
         * The index leaves out the "None" row, so adapter position 3 arrives here as 2.
         */
        void onSubtitleSelected(int selectedIndex);
        /**
         * Called when the "None" row at position 0 is picked.
         */
        void onSubtitlesDisabled();
        /**
         * Sent from the close button. The view does not hide itself.
         */
        void onCloseRequested();

    }


    /**
     * Creates the ContentOption that stands for the "None" option in the subtitles menu.
     */
    private ContentOption createEmptyTrack(final boolean isSelected) {
        // The selection flag is fixed when the entry is created, so a new entry is built each time
        // the selection may change.
        return new ContentOption() {
            @Override
            public boolean isSelected() {
                return isSelected;
            }

            @Override
            public String getId() {
                // Fixed id. The language is null because no real track backs this entry.
                return "EMPTY";
            }

            @Override
            public String getLanguage() {
                return null;
            }

            @Override
            public String getLabel() {
                return "None";
            }
        };
    }
}

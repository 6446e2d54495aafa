/*
 * Shows a library of media titles in a RecyclerView, one row per MediaItem with box art, title, a
 * "played / total" time and a progress bar. Binding reads each item by the holder's current
 * adapter position, fills the cached views, loads the image with Picasso and wires a click that
 * reports the position to the caller's listener. The progress bar can only be sized after layout,
 * so binding adds a one-shot global layout listener that scales the variable bar against the
 * measured fixed bar.
 */
package com.solretra.ife.gogo_vision.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The items list is held by reference, so a caller that changes it must notify the adapter itself.
 */
public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.LibraryViewHolder> {

    private final List<MediaItem> items;
    final private OnItemClickListener listener;
    private final Context context;

    public LibraryAdapter(Context context, List<MediaItem> items, OnItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Receives the row's adapter position at click time, so the index matches the current list
     * even after rows moved.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    @NonNull
    public LibraryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates into the parent without attaching it, as RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_library_list_v2, parent, false);
        return new LibraryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final LibraryViewHolder holder, int position) {
        final MediaItem item = items.get(holder.getAdapterPosition());

        final int playbackElapsed = item.getPlaybackElapsedTime();
        // Duration is scaled to milliseconds to match the elapsed time: 5,400 becomes 5,400,000,
        // shown as "1:30:00".
        final int durationMillis = item.getDuration() * 1000;
        final String playbackInfo = String.format("%s / %s", formatDuration(playbackElapsed), formatDuration(durationMillis));

        holder.titleView.setText(item.getTitle());
        holder.playbackView.setText(playbackInfo);
        // A failing image load is reported and the row still shows its title and time.
        try {
            Picasso.with(context)
                    .load(item.getBoxArt())
                    .into(holder.iconView);
        } catch (IllegalArgumentException e) {
            Bugsnag.notify(e);
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        // Size the progress bar once the fixed bar has been measured
        holder.fixedView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Multiplies as long before dividing so width times milliseconds cannot
                        // overflow int: 600 px * 2,700,000 / 5,400,000 = 300 px. A title with no
                        // known duration shows an empty bar.
                        long percentage = durationMillis > 0
                                ? ((long) holder.fixedView.getMeasuredWidth() * playbackElapsed) / durationMillis : 0;
                        final ViewGroup.LayoutParams layoutParams = holder.variableView.getLayoutParams();
                        layoutParams.width = (int) percentage;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            holder.fixedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            holder.fixedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // Asks for a new layout pass so the changed width takes effect.
                        holder.fixedView.invalidate();
                        holder.fixedView.requestLayout();
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return items != null ? items.size() : 0;
    }

    /**
     * Splits milliseconds into hours and the minute and second remainders: 3,725,000 ms gives 1
     * hour, 62 − 60 = 2 minutes and 3,725 − 3,720 = 5 seconds, shown as "1:02:05".
     */
    private String formatDuration(int duration) {
        return String.format(Locale.getDefault(), "%d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    /**
     * Caches the row's views once per inflated row, so binding does no view lookups.
     */
    static class LibraryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView playbackView;
        /**
         * The fixed bar's measured width is the full-length reference, and the variable bar's
         * width is set to the played share of it.
         */
        private final ImageView fixedView;
        private final ImageView variableView;

        LibraryViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imgIconDefault);
            titleView = itemView.findViewById(R.id.txtTitle);
            playbackView = itemView.findViewById(R.id.txtPlayback);
            fixedView = itemView.findViewById(R.id.fixed);
            variableView = itemView.findViewById(R.id.variable);
        }
    }
}

/*
 * Lists selectable media options in a RecyclerView, one row per MediaMetadata entry. The list
 * takes a wildcard type, so lists of content items or content options both fit. Each bind resolves
 * a display title from the language code, falling back to the label, shows a check mark for the
 * selected option, and forwards clicks with the bound position to an optional listener.
 */
package com.solretra.ife.gogo_vision.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.solretra.core.session.MediaMetadata;
import com.solretra.ife.R;
import com.solretra.ife.utils.LanguageNames;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Each row shows an option's language name and a check mark when it is selected.
 */
public class MediaOptionAdapter extends RecyclerView.Adapter<MediaOptionAdapter.MediaOptionViewHolder> {

    private final List<? extends MediaMetadata> options;
    private final OnOptionSelectedListener listener;

    public MediaOptionAdapter(List<? extends MediaMetadata> options, OnOptionSelectedListener listener) {
        this.options = options;
        this.listener = listener;
    }

    @Override
    @NonNull
    public MediaOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_media_option, parent, false);

        return new MediaOptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaOptionViewHolder holder, int position) {
        // Passes the bind-time position, so a click reports where the row was when last bound.
        holder.bind(options.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        if (options == null) {
            return 0;
        }
        return options.size();
    }

    static class MediaOptionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView enabledCheck;

        MediaOptionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.media_option_title);
            enabledCheck = itemView.findViewById(R.id.media_option_enabled_check);
        }

        void bind(final MediaMetadata option, final int position, final OnOptionSelectedListener listener) {
            // A null entry is skipped, and its row gets neither text nor click listener.
            if (option == null) {
                return;
            }
            String title;
            // A code with no language name falls back to the option's label; a failure is
            // reported only when a language code was present.
            try {
                title = LanguageNames.getLanguageName(option.getLanguage());
            } catch (NoSuchElementException e) {
                if (option.getLanguage() != null) {
                    Bugsnag.notify(e);
                }
                title = option.getLabel();
            } catch (NullPointerException e) {
                Bugsnag.notify(e);
                title = "None";
            }

            titleView.setText(title);
            // INVISIBLE keeps the check mark's space, so titles stay aligned whether or not a row
            // is selected.
            enabledCheck.setVisibility(option.isSelected() ? View.VISIBLE : View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, clicks are ignored.
                    if (listener != null) {
                        listener.onOptionSelected(v, position);
                    }
                }
            });
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(View v, int position);
    }

}

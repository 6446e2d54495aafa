/*
 * Lets other code react to size changes of a frame layout: listeners registered with
 * addSizeChangedListener are each called, in registration order, after every onSizeChanged pass.
 */
package com.solretra.ife.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PlayerFrameLayout extends FrameLayout {

    /**
     * Duplicates are kept, so a listener added twice is called twice per size change.
     */
    private final List<SizeChangedListener> listeners = new ArrayList<>();

    public PlayerFrameLayout(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSizeChangedListener(final SizeChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean performClick() {
        // Runs the base click handling but reports the click as handled whatever the base returns.
        super.performClick();
        return true;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyListeners();
    }

    private void notifyListeners() {
        for (final SizeChangedListener listener : listeners) {
            listener.onSizeChanged();
        }
    }

    public interface SizeChangedListener {
        void onSizeChanged();
    }
}

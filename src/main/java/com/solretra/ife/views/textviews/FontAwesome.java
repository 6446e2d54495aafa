/*
 * A text view that, whichever of its three constructors runs, loads the FontAwesome font from the
 * app's assets and applies it once the superclass has finished building the view.
 */
package com.solretra.ife.views.textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * This class adds support for custom fonts. Uses the FontAwesome font.
 **/
public class FontAwesome extends AppCompatTextView {
    public FontAwesome(Context context) {
        super(context);
        applyFont(context);
    }

    public FontAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public FontAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    /**
     * Runs last in each constructor, so this typeface replaces any typeface the superclass set
     * from XML attributes or a style.
     */
    private void applyFont(final Context context) {
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.otf");
        setTypeface(typeface);
        // Turns off long-press handling, so the view does not react to long presses.
        setLongClickable(false);
    }
}

/*
 * A text view that applies the DIN Office Pro Light font, read from the app's assets folder, right
 * after the superclass constructor runs, whichever of the three constructors is used.
 */
package com.solretra.ife.views.textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * This class adds support for custom fonts. Uses the DIN Office Pro Light font.
 **/
public class OfficeProLight extends AppCompatTextView {
    public OfficeProLight(Context context) {
        super(context);
        applyFont(context);
    }

    public OfficeProLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public OfficeProLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    /**
     * Because this is called after super(...), the typeface set here overrides any font chosen
     * through layout attributes or the default style.
     */
    private void applyFont(final Context context) {
        // The path is relative to the assets directory, so the font file must sit under
        // assets/fonts with exactly this name.
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINOffcPro-Light.otf");
        setTypeface(typeface);
        setLongClickable(false);
    }
}

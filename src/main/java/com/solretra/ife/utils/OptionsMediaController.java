/*
 * Extends the platform media controller with an options button and reports show, hide and option
 * clicks to a listener. The controls appear only when a listener is set and the options menu is
 * viewable.
 */
package com.solretra.ife.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.solretra.ife.R;

public class OptionsMediaController extends MediaController
{
    private static final String TAG = "f";

    private final Context context;

    private MediaOptionsListener listener;
    private Button optionsButton;

    private boolean optionsMenuViewable = true;

    public OptionsMediaController(Context context)
    {
        super(context);

        this.context = context;
    }

    public void setOptionsMenuViewable(boolean viewable)
    {
        this.optionsMenuViewable = viewable;
    }

    @Override
    public void show()
    {
        try
        {
            // With no listener, nothing is shown at all, so setMediaOptionsListener must be called
            // before the controls can appear.
            if(this.listener != null && this.optionsMenuViewable)
            {
                super.show();

                this.listener.onControlsShown();
            }
        }
        catch(IllegalStateException e)
        {
            AppLogger.getInstance().warn(TAG, "IllegalStateException while trying to add DecorView");
        }
    }

    @Override
    public void show(int timeout)
    {
        try
        {
            if(this.listener != null && this.optionsMenuViewable)
            {
                super.show(timeout);

                this.listener.onControlsShown();
            }
        }
        catch(IllegalStateException e)
        {
            AppLogger.getInstance().warn(TAG, "IllegalStateException while trying to add DecorView");
        }
    }

    @Override
    public void hide()
    {
        // Unlike show, hiding always happens, and the listener is told whenever one is set.
        super.hide();

        if(this.listener != null)
            this.listener.onControlsHidden();
    }

    @Override
    public void setAnchorView(View view)
    {
        super.setAnchorView(view);

        // Each call creates and adds another button, so calling this more than once leaves several
        // buttons in the controller.
        this.optionsButton = new Button(this.context);
        this.optionsButton.setBackgroundResource(R.drawable.speech_bubble_text);
        this.optionsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(listener != null)
                    listener.onOptionsClick();
            }
        });

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.context.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(px, px);
        buttonParams.gravity = Gravity.END;
        // The top margin is four fifths of the button, e.g. 40 px for 50 px.
        int space = (int) (px * 0.8);
        // The right margin equals the button's size, so the button sits one button-width in from
        // the end edge.
        buttonParams.setMargins(0, space, px, 0);
        addView(this.optionsButton, buttonParams);
    }

    public void setMediaOptionsListener(MediaOptionsListener listener)
    {
        this.listener = listener;
    }

    public interface MediaOptionsListener
    {
        void onControlsShown();
        void onControlsHidden();
        void onOptionsClick();
    }
}

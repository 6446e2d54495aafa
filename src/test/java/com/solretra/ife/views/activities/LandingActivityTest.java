/*
 * Checks that LandingActivity shows the header and message strings that match the PlaybackError
 * passed in its intent. The test walks every enum constant and derives the expected resource names
 * from the constant's lower-cased name. It launches the activity through shown and compares both
 * text views with the resources that string looks up by name.
 */
package com.solretra.ife.views.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.solretra.ife.R;
import com.solretra.ife.utils.LanguageNames.PlaybackError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    private String[] shown(Intent intent) {
        final LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        return new String[]{((TextView) landing.findViewById(R.id.header)).getText().toString(),
                ((TextView) landing.findViewById(R.id.description)).getText().toString()};
    }

    private String string(String name) {
        final android.content.res.Resources resources = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        return resources.getString(resources.getIdentifier(name, "string", "com.solretra.ife"));
    }

    @Test
    public void showsHeaderAndMessageOfEachState() {
        for (PlaybackError state : PlaybackError.values()) {
            // For the constant NOWIFI this gives landing_nowifi, so the expected resources are
            // landing_nowifi_header and landing_nowifi_message. Locale.ROOT keeps the lower-casing
            // independent of the device locale.
            final String name = "landing_" + state.name().toLowerCase(Locale.ROOT);
            final String[] texts = shown(new Intent().putExtra("LANDING_STATE_INTENT_EXTRA", state));
            assertEquals(state.name(), string(name + "_header"), texts[0]);
            assertEquals(state.name(), string(name + "_message"), texts[1]);
        }
        // An intent with no state extra must fall back to the header of the NONE state.
        assertEquals(string("landing_none_header"), shown(new Intent())[0]);
    }
}

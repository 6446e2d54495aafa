/*
 * Checks the reported version string, and that AppContext keeps the first non-null application
 * context it is given.
 */
package com.solretra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.solretra.core.context.AppContext;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

    @Test
    public void versionAndFirstNonNullContextWins() throws Exception {
        assertEquals("1.7.1.000", VersionInfo.getVersion());

        // Clears the static field by reflection, since an earlier test in this JVM may have set
        // it.
        final Field held = AppContext.class.getDeclaredField("appContext");
        held.setAccessible(true);
        held.set(null, null);
        final Application app = RuntimeEnvironment.getApplication();
        // A null context is ignored.
        AppContext.init(null);
        assertFalse(AppContext.isInitialized());
        // A wrapper is stored as its application context, which is the app itself.
        AppContext.init(new ContextWrapper(app));
        assertSame(app, AppContext.getContext());
        // A later context whose application context is itself does not replace the stored one.
        AppContext.init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertSame(app, AppContext.getContext());
    }
}

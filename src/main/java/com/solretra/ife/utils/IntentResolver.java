/*
 * Static check, for use before starting an activity, that asks the package manager whether any
 * component matches the intent.
 */
package com.solretra.ife.utils;

import android.content.Context;
import android.content.Intent;

public final class IntentResolver {

    /**
     * True when an installed activity can handle the intent.
     */
    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}

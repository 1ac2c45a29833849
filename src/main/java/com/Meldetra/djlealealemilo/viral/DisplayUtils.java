package com.Meldetra.djlealealemilo.viral;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {
    /**
     * Key of the settings screen's adaptive columns checkbox.
     */
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    /**
     * The smaller side of the display in pixels, so the value does not change with rotation.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

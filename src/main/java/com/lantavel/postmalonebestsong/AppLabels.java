/*
 * Reads the label resource id from the application info, and turns any string resource id into its
 * text.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;

/**
 * The app's display name, as the manifest labels the application.
 */
final class AppLabels {
    private AppLabels() {
    }

    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}

/*
 * Answers two questions about the device screen from the context's resources: whether it is
 * tablet-sized and how wide it is in pixels.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;

final class ScreenUtil {
    private ScreenUtil() {
    }

    static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change when the device rotates, so the answer is the same
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

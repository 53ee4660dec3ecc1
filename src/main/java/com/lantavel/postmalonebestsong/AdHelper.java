/*
 * Keeps the ad area out of the layout: loadAd hides a non-null container, and refresh does
 * nothing.
 */
package com.lantavel.postmalonebestsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows no ad: the app's code names no ad SDK. The ad container is left empty and hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        // A missing container is skipped.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}

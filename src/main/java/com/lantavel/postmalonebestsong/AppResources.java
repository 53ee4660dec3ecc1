/*
 * Holds the AspectRatioImageView attribute array under a Styleable class, so custom views read it
 * from this one place.
 */
package com.lantavel.postmalonebestsong;

/**
 * Attribute sets read by the app's custom views.
 */
final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        /** grow flags, height ratio, id of the capping ancestor, width ratio (in this order). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

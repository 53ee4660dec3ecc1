/*
 * Reads the chosen player type, falling back to STREAM when no type is stored.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}

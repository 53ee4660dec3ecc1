/*
 * It has only one constant, so 0 is the only valid stored ordinal.
 */
package com.lantavel.postmalonebestsong;

/**
 * How the audio screens play their tracks. The PLAYER_TYPE extra carries the ordinal, so STREAM
 * stays first (0).
 */
public enum PlayerType {
    STREAM
}

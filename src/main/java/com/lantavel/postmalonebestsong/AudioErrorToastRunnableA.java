/*
 * Runnable that closes dialog 3 of an Audio598623 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.lantavel.postmalonebestsong;

import android.widget.Toast;

/**
 * An error toast Runnable (Audio598623).
 */
final class AudioErrorToastRunnableA implements Runnable {

    final Audio598623 audio;
    AudioErrorToastRunnableA(Audio598623 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
};

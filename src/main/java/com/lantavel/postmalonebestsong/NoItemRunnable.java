/*
 * Runnable bound to one Audio598621 screen that reports a failed track-info lookup to the user.
 */
package com.lantavel.postmalonebestsong;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio598621 audio;

    NoItemRunnable(Audio598621 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

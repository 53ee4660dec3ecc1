/*
 * Runs the audio screen Audio598621 against a real AudioService bound in place of the system one,
 * with Robolectric's MediaPlayer shadow reporting 3000 ms tracks. run() hands each intent the
 * screen starts to the service, idles the main looper after each, then advances the fake clock so
 * the player's timers and the screen's refresh run. Helpers tap rows and buttons, read the shown
 * text and visibility, and record local broadcasts. The tests check play, pause, skip, seek, stop,
 * repeat modes and error reporting through what the screen shows and what the service reports.
 */
package com.lantavel.postmalonebestsong;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs of the audio screen, run through Audio598621 and the real AudioService. The
 * screen's startService calls are handed to the service as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every track lasts 3000 ms, so TimeFormatter shows the total as 0:03.
     */
    private static final int TRACK_MS = 3000;

    private Application app;
    private AudioService service;
    private Audio598621 screen;
    /**
     * The second argument is a 50 ms prepare delay. The same object is returned for every source,
     * so an error scheduled on it hits every track.
     */
    private ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 50);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService now returns this instance's binder, so the screen drives this
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(Audio598621.class).setup().get();
        run(0);
    }

    /** Delivers the commands the screen started to the service, then lets time pass. */
    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                // Start id 1 is passed every time.
                service.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // idleFor advances the fake clock, running the player's progress and completion and the
        // screen's updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tapRow(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // 200 ms is past the 50 ms prepare delay, so the track is playing when tapRow returns.
        run(200);
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        run(200);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<Intent> listen(String action) {
        final List<Intent> got = new ArrayList<>();
        // Broadcast names are this prefix plus the action, such as ERROR or STATE_CHANGED.
        IntentFilter filter = new IntentFilter("com.lantavel.postmalonebestsong.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the rest of the test, so got keeps filling.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    @Test
    public void tappingRowPlaysThatTrack() {
        openScreen();
        tapRow(1);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the track length in milliseconds.
        assertEquals(TRACK_MS, bar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("Track 2", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        run(1500);
        // About 150 ms played during the tap, plus 1500 ms more, gives roughly 1650 ms, which
        // shows as 0:01.
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        openScreen();
        tapRow(0);
        press(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int pausedAt = service.getCurrentPosition();
        run(1000);
        // A paused track does not advance while time passes.
        assertEquals(pausedAt, service.getCurrentPosition());
        press(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        press(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        press(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to seek to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run(0);
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        // Stop from the menu; the stop button is tried separately below.
        shadowOf(screen).clickMenuItem(R.id.stop);
        run(0);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // Stopping puts the seek bar back to 0 and ends the foreground notification.
        assertEquals(0, bar.getProgress());
        assertTrue(shadowOf(service).isForegroundStopped());
        press(R.id.play);
        assertTrue(service.isPlaying());
        press(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextTrackStartsAtTheEndOfATrack() {
        openScreen();
        tapRow(0);
        // A full track length of time runs track 1 to its end.
        run(TRACK_MS);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackShowsTheErrorAsTitle() {
        // Playback fails 500 ms into any track.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        openScreen();
        List<Intent> errors = listen("ERROR");
        tapRow(2);
        run(1000);
        assertEquals(1, errors.size());
        // The error text for the track replaces the title, and the player ends stopped.
        assertEquals(app.getString(R.string.unable_to_play_track, "Track 3"), text(R.id.track_title));
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        openScreen();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        // Row 2 is the last track, so repeat-all wraps to the first.
        run(TRACK_MS);
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOneRepeatsTheTrack() {
        openScreen();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapRow(1);
        // Registered after the tap, so only states from the repeat are recorded; the first is
        // Preparing.
        List<Intent> preparing = listen("STATE_CHANGED");
        run(TRACK_MS);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("Preparing", preparing.get(0).getStringExtra("com.lantavel.postmalonebestsong.extra.STATE"));
        assertTrue(service.isPlaying());
        // A position under half the track shows it started over rather than continuing.
        assertTrue(service.getCurrentPosition() < TRACK_MS / 2);
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        openScreen();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        tapRow(2);
        run(TRACK_MS);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // After the last track with repeat off, the title is left empty.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void missingFileReportsError() {
        // A one-track playlist whose asset file does not exist.
        Playlist lost = new Playlist.PlaylistExpander("lost", "lost")
                .addTracks(new String[]{"missing.ogg"}, new String[]{"Lost"}, new String[]{""}, new String[]{"ASSET"})
                .build();
        List<Intent> errors = listen("ERROR");
        service.setPlaylist(lost);
        // Skips the screen and starts track 0 on the service directly.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", 0), 0, 1);
        run(0);
        assertEquals(app.getString(R.string.unable_to_play_track, "Lost"),
                errors.get(0).getStringExtra("com.lantavel.postmalonebestsong.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}

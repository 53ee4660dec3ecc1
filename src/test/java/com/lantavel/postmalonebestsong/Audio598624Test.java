/*
 * Runs the third audio screen in Robolectric against a real AudioService bound in place of the
 * system one. Intents the screen starts are handed over by run(): those for the playlist manager
 * go to a freshly built manager, and those for the player go to the shared service. The main
 * looper is idled after each one, so broadcasts reach the screen before the next intent is
 * handled. row() lays out the RecyclerView so its rows exist before they are read or clicked.
 */
package com.lantavel.postmalonebestsong;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third audio screen: opened from home, filled by its playlist manager, playing, track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio598624Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    /**
     * Last segment of each action sent to the playlist manager, in the order sent.
     */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() {
        // Clearing LocalBroadcastManager's singleton makes getInstance build a fresh one for this
        // test, so receivers registered by earlier tests do not carry over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source reports 2000 ms, so a track ends after two seconds of idled looper time.
        // That is why the tests idle 2100 ms to get past one track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService now returns this same instance's binder, so the screen and the
        // test talk to one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
    }

    /** Hands every started intent to its service as Android would, letting the main looper deliver broadcasts. */
    private void run() {
        // Idle first so pending main-thread work, such as the bind callback, runs before the
        // queued starts are drained.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (Audio598624_PlaylistManager.class.getName().equals(name)) {
                // Everything up to the last dot is cut off, so an action ending in ".LOAD" is
                // recorded as "LOAD".
                managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                // Each manager intent gets a newly created service, and onHandleIntent runs on the
                // test thread, so its work is done when the call returns.
                Robolectric.buildService(Audio598624_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (AudioService.class.getName().equals(name)) {
                // Start id 1 is passed every time.
                player.onStartCommand(i, 0, 1);
            }
            // Broadcasts sent by the handled intent are delivered here; they may queue further
            // starts, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio598624 open() {
        Audio598624 screen = Robolectric.buildActivity(Audio598624.class).setup().get();
        run();
        return screen;
    }

    private static View row(Audio598624 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out. At 480 by 1600
        // both rows fit, so findViewHolderForAdapterPosition returns a holder for either position
        // instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        // Position 2 of the home list is the entry for this screen.
        assertEquals("Playlist", screens.getAdapter().getItem(2));
        shadowOf(screens).performItemClick(2);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio598624.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the intent home started, so it opens as it would from the home
        // list.
        Audio598624 screen = Robolectric.buildActivity(Audio598624.class, opened).setup().get();
        assertEquals("Playlist", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void itListsItsTracksThroughItsManager() {
        Audio598624 screen = open();
        // Opening the screen makes the manager load and then expand the playlist, in that order.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals("Track 7", text(row(screen, 0), R.id.row_title));
        assertEquals("Track 8", text(row(screen, 1), R.id.row_title));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The manager leaves its playlist JSON in the app's files directory and records the SAVED
        // status.
        assertTrue(new File(app.getFilesDir(), "Audio598624_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio598624_PlaylistManager.readStatus(app));
    }

    @Test
    public void aTrackPlays() {
        Audio598624 screen = open();
        row(screen, 1).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Track 8", player.getCurrentItem().title);
        assertEquals("Track 8", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void comingBackAfterTheNextTrackStartedMarksItsRowAndStopsAfterIt() {
        // The controller is kept so the screen can be taken through pause, stop and destroy later.
        ActivityController<Audio598624> left = Robolectric.buildActivity(Audio598624.class).setup();
        run();
        row(left.get(), 0).performClick();
        run();
        // The screen goes away while the service keeps playing track 7.
        left.pause().stop().destroy();
        run();
        // 2100 ms passes the 2000 ms end of track 7, so the player moves on to track 8 with no
        // screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Track 8", player.getCurrentItem().title);

        Audio598624 screen = open();
        // A new screen activates the row of the service's current item, not the row that was
        // clicked.
        assertTrue(row(screen, 1).isActivated());
        assertFalse(row(screen, 0).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Track 8 is the last row, so when it ends, playback stops.
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void trackInfoOnARowShowsTheDialog() {
        Audio598624 screen = open();
        // ContextMenuBuilder collects the items that the row's long-press menu would show, so the
        // first item can be selected without a real long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 0).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        // The tags are read by an AsyncTask (here on the calling thread); its result comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.onContextItemSelected(info);
        // Idling delivers the task's result to the main thread, which opens the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 7", text(dialog.getWindow().getDecorView(), R.id.title_text));
    }
}

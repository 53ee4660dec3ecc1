/*
 * Drives the app's screens under Robolectric as a user would: it builds activities, clicks rows,
 * indicators and menu items, then reads back views, toasts and started intents. Robolectric does
 * not run started services, so setUp binds an AudioService built in the test, and deliverToService
 * hands it each AudioService intent the screen started, then idles the main looper so work posted
 * in response runs. Tests that play a track therefore click first and call deliverToService before
 * asserting. A media info provider gives every source the same fixed duration and no preparation
 * delay, so playback starts at once.
 */
package com.lantavel.postmalonebestsong;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as a user meets them: the home list, an audio screen's toolbar, rows, controls and
 * menus. The audio screens bind to a real AudioService; its intents are handed to it here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    /**
     * The one player instance shared by every screen the test opens; bindService to AudioService
     * reaches this object's binder, and deliverToService feeds it start intents.
     */
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any screen exists so every MediaPlayer data source the player sets
        // reports a 200000 ms duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200000, 0);
            }
        });
        // Built and created directly because Robolectric neither creates a bound service nor runs
        // started ones by itself.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Routes any bindService for the AudioService component to this service's binder, so the
        // screen talks to the same object that deliverToService drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private Audio598621 openBestSongs() {
        return Robolectric.buildActivity(Audio598621.class).setup().get();
    }

    /** Hands the intents the screen started to the player service, then lets the main looper run. */
    private void deliverToService() {
        Intent intent;
        // Drains the queue of started-service intents; intents for any other service are taken off
        // the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 0);
            }
        }
        // Without this idle, whatever the service posts to the main thread after a start command
        // would not have run when the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Uses the child index, which matches the adapter position only while the list is unscrolled
     * and every row is laid out, as it is right after setup.
     */
    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The toolbar's own menu is read, and onPrepareOptionsMenu is called first so the checked
     * states reflect the screen's current shuffle and repeat modes.
     */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Consumes the next started activity, so each call reads a fresh share intent; it fails unless
     * that intent is ACTION_SEND.
     */
    private static String sharedText(Activity activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Home screen and navigation

    @Test
    public void homeListsTheAudioScreensAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        // Three entries, in the order of the three screen title strings.
        assertEquals(3, screens.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio598621_activity_title), screens.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Audio598623_activity_title), screens.getAdapter().getItem(1));
        assertEquals(home.getString(R.string.Audio598624_activity_title), screens.getAdapter().getItem(2));
        // Clicking the entry at position i must start the activity class named at index i of the
        // classes array.
        for (int i = 0; i < classes.length; i++) {
            shadowOf(screens).performItemClick(i);
            assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // A second click on the first entry; its intent is then used to build the screen, which
        // proves the intent opens Best Songs.
        shadowOf(screens).performItemClick(0);
        Activity opened = Robolectric.buildActivity(Audio598621.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Best Songs", ((Toolbar) opened.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void upOnAnAudioScreenReturnsHome() {
        Audio598621 screen = openBestSongs();
        // Up on the toolbar must start HomeActivity and also finish the audio screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // An audio screen

    @Test
    public void audioScreenShowsTitleRowsControlsAndMarksThePlayingRow() {
        Audio598621 screen = openBestSongs();
        assertEquals("Best Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio598621_track_titles);
        // Every title gets a row view, which is what lets row() index children by position.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Before anything plays the controls show the play button and the placeholder title.
        assertEquals("No track", text(screen, R.id.track_title));

        // Row index 2 holds the third title; playing it must activate only that row, show its
        // state view, and put its title and the pause button in the controls.
        row(screen, 2).performClick();
        deliverToService();
        assertTrue(row(screen, 2).isActivated());
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(titles[2], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleWithToastsAndTheMenuShowsTheMode() {
        Audio598621 screen = openBestSongs();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        View repeat = screen.findViewById(R.id.indicator_repeat);

        // Shuffle toggles between on and off, each change shown by a toast and by the checked item
        // in the options menu.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());

        // Repeat cycles off, then current song, then all songs, then back to off: three clicks
        // return it to where it began.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_off).isChecked());

        // Choosing modes from the menu instead of the indicators must give the same state, seen in
        // the next prepared menu.
        Menu menu = optionsMenu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareInTheOptionsMenuNamesTheCurrentTrackOrTheApp() {
        // Nothing plays, and this screen's playlist has not come back from its manager yet.
        Audio598623 waiting = Robolectric.buildActivity(Audio598623.class).setup().get();
        // Audio598623 is built without running its playlist manager, so it has no playlist yet and
        // nothing plays, and share must still be handled and fall back to the app name.
        assertTrue(waiting.onOptionsItemSelected(optionsMenu(waiting).findItem(R.id.share)));
        assertEquals("Listening to " + waiting.getString(R.string.app_name), sharedText(waiting));

        Audio598621 screen = openBestSongs();
        // Row index 1 plays the second track, so the share text names Track 2.
        row(screen, 1).performClick();
        deliverToService();
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Track 2", sharedText(screen));
    }

    @Test
    public void shareInARowsContextMenuNamesThatRowsTrack() {
        Audio598621 screen = openBestSongs();
        // Asking the row itself to build its context menu tests the header and items the list
        // attaches to that row, not a menu made by the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 2).createContextMenu(menu);
        assertEquals("Track 3", menu.getHeaderTitle().toString());
        MenuItem share = null;
        // Finds the item titled Share; the share intent then names the row's own track, Track 3
        // for index 2.
        for (int i = 0; i < menu.size(); i++) {
            if ("Share".equals(menu.getItem(i).getTitle().toString())) {
                share = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(share);
        assertEquals("Listening to Track 3", sharedText(screen));
    }

    @Test
    public void goToCurrentTrackShowsItsToastOrBringsThePlayingRowOnScreen() {
        Audio598621 screen = openBestSongs();
        assertTrue(screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track)));
        // With no track playing, going to the current track only shows this toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so the count checked at the end covers only what follows.
        ShadowToast.reset();
        row(screen, 2).performClick();
        deliverToService();
        // A window one row high, scrolled back to the top.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Shrinking the list to one row's height and scrolling to the top leaves position 2
        // without a view holder, so the later check shows the command scrolled to it.
        int rowHeight = row(screen, 0).getHeight();
        list.scrollToPosition(0);
        layOut(list, rowHeight);
        assertEquals(null, list.findViewHolderForAdapterPosition(2));
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track));
        layOut(list, rowHeight);
        assertTrue(list.findViewHolderForAdapterPosition(2) != null);
        // When a track is playing, going to it must show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Measures at exactly 480 wide and the given height, then lays the view out in that box, so
     * RecyclerView binds only the rows that fit.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    @Test
    public void thePausedTimeBlinksUntilPlaybackGoesOn() {
        Audio598621 screen = openBestSongs();
        View time = screen.findViewById(R.id.time_current);
        row(screen, 0).performClick();
        deliverToService();
        screen.findViewById(R.id.pause).performClick();
        deliverToService();
        // While paused, the time view's visibility must change within 500 ms, showing that it
        // blinks.
        int before = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(time.getVisibility() != before);

        screen.findViewById(R.id.play).performClick();
        deliverToService();
        // After play resumes, 1500 ms of idling covers several blink periods, and the view must
        // end visible.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // Rules

    @Test
    public void timesReadAsMinutesAndSecondsThenHours() {
        // Times are in milliseconds and partial seconds are dropped, so 5999 gives 0:05.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // Below one hour the form is minutes:seconds, and 3599999 ms is the last value in it.
        assertEquals("59:59", TimeFormatter.format(3599999));
        // From one hour on, minutes and seconds take two digits each: 36123000 ms is 10 h, 2 min
        // and 3 s, giving 10:02:03.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}

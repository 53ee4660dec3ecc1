/*
 * Robolectric tests of playlist loading, expansion, saving and play order, and of the playlist
 * manager services that do this work from intents. bindPlayer gives each test a fresh
 * LocalBroadcastManager and an AudioService whose binder is handed to any screen that binds it.
 * runManager drains the services the screens started and runs each Audio598623_PlaylistManager
 * intent in order. rows lays the list out at 480 by 2000 px and reads the row titles. The other
 * tests drive Playlist and PlaylistExpander directly, some against a local HttpServer, and one
 * holds a worker thread so that CANCEL is sure to arrive while EXPAND runs.
 */
package com.lantavel.postmalonebestsong;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix of the extra keys the managers read and write; a key name is appended to it, as in
     * EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.lantavel.postmalonebestsong.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new player per test. Screens that bind it receive its binder, and the last test sends PLAY
     * to it directly.
     */
    private AudioService player;

    /** Binding to the player service hands out its binder, as Android does. */
    @Before
    public void bindPlayer() {
        // A new process per test: no broadcast receivers left from an earlier test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        player = Robolectric.buildService(AudioService.class).create().get();
        // A screen's bindService for AudioService then connects to this same player instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent()));
    }

    private static void idle() {
        // Delivers posted main-looper work, including local broadcasts, so their effects are seen
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs, in order, every intent the screens sent to Audio598623_PlaylistManager; returns their actions. */
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        idle();
        Intent intent;
        // Intents are taken one at a time, and handling one may start more, so the loop runs until
        // none is left. Intents for other services are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio598623_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // Keeps only the part after the last dot, so an action ending in "action.LOAD" is
                // recorded as "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A new service instance per intent. onHandleIntent runs on the test thread, so
                // the work is done before the next intent is read.
                Robolectric.buildService(Audio598623_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each intent delivers its broadcasts, which may lead the screen to start
            // the next intent.
            idle();
        }
        return actions;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The RecyclerView only creates rows during layout, so it is measured and laid out at a
        // fixed size first. 2000 px gives room for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static Playlist playlistOf(Activity activity) throws Exception {
        // The screen keeps its Playlist in a private field named "playlist". getDeclaredField
        // searches only the activity's own class, not its superclasses.
        Field f = activity.getClass().getDeclaredField("playlist");
        f.setAccessible(true);
        return (Playlist) f.get(activity);
    }

    @Test
    public void audio598621ListsItsBundledTracks() {
        Activity activity = Robolectric.buildActivity(Audio598621.class).setup().get();
        // The bundled tracks appear without a manager being run; idling is enough.
        idle();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows(activity));
    }

    @Test
    public void audio598623ExpandsAndSavesThenLoadsTheSavedFile() {
        ActivityController<Audio598623> first = Robolectric.buildActivity(Audio598623.class).setup();
        // On a first launch there is no saved file, so the LOAD is followed by an EXPAND.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(Arrays.asList("Track 4", "Track 5", "Track 6"), rows(first.get()));
        // The expanded list is written to Audio598623_playlist.json in the files directory, and
        // the status is recorded as SAVED.
        assertTrue(new File(app.getFilesDir(), "Audio598623_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio598623_PlaylistManager.readStatus(app));
        // The first screen is torn down so that the second starts on its own.
        first.pause().stop().destroy();

        Activity second = Robolectric.buildActivity(Audio598623.class).setup().get();
        List<String> actions = runManager();
        // Only checks that LOAD is present and EXPAND is absent, because the second launch may
        // send other actions as well.
        assertTrue(actions.toString(), actions.contains("LOAD"));
        assertFalse(actions.toString(), actions.contains("EXPAND"));
        assertEquals(Arrays.asList("Track 4", "Track 5", "Track 6"), rows(second));
    }

    @Test
    public void refreshExpandsAgainAndARemoteListExpands() throws Exception {
        Activity activity = Robolectric.buildActivity(Audio598623.class).setup().get();
        runManager();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh sends an EXPAND alone, with no LOAD before it.
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertEquals(Arrays.asList("Track 4", "Track 5", "Track 6"), rows(activity));

        // Port 0 lets the system choose a free port; the real port is read back when the base URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/mix.m3u", exchange -> {
            // Two entries: a 120 s track with a relative path and an "artist - title" name, and an
            // entry with duration -1 that points at an absolute URL.
            byte[] body = ("#EXTM3U\n#EXTINF:120,Band - Song\nsong.mp3\n"
                    + "#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            // A PLAYLIST track makes build fetch that m3u and put the tracks it lists in place of
            // the entry.
            Playlist remote = new Playlist.PlaylistExpander("remote", "Remote")
                    .addTracks(new String[]{base + "mix.m3u"}, new String[]{"Mix"}, new String[]{""},
                            new String[]{"PLAYLIST"}).build();
            assertEquals(2, remote.size());
            AudioItem song = remote.getItem(0);
            // The relative "song.mp3" is resolved against the list's own URL.
            assertEquals(base + "song.mp3", song.url);
            // The title "Band - Song" is split into artist "Band" and title "Song".
            assertEquals("Band", song.artist);
            assertEquals("Song", song.title);
            assertTrue(song.isDownloadable() && !song.trackType.isStream());
            // The entry with duration -1 becomes a stream.
            assertTrue(remote.getItem(1).trackType.isStream());
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void shuffleAndRepeatStaySetAfterRestart() throws Exception {
        ActivityController<Audio598621> first = Robolectric.buildActivity(Audio598621.class).setup();
        // One click each turns shuffle on and sets repeat to ONE_TRACK.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(first.get()).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlistOf(first.get()).repeatMode);
        first.pause().stop().destroy();

        // A new screen after the first was destroyed must read back both modes, along with the
        // three bundled tracks.
        Audio598621 second = Robolectric.buildActivity(Audio598621.class).setup().get();
        Playlist playlist = playlistOf(second);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(3, playlist.size());
    }

    /** The screenless manager, driven by intents only. */
    @Test
    public void managerStartedByIntentLoadsSavesAndCancels() throws Exception {
        // Actions are this prefix plus "action." and a name, and broadcasts are the prefix plus
        // "broadcast." and a name.
        final String prefix = Audioplayer_1599984780_1a04085c80_PlaylistManager.getPrefix();
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so
        // broadcasts carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // prefix.length() + 10 also skips "broadcast.", which is 10 characters, so an
                // entry reads like "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);

        Intent load = Audioplayer_1599984780_1a04085c80_PlaylistManager.createLoadIntent(app, "map.json");
        manager(load).onHandleIntent(load);
        idle();
        // No map.json exists yet, so LOAD reports NOT_LOADED with status NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);

        Playlist base = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio598621_track_files,
                R.array.Audio598621_track_titles, R.array.Audio598621_track_descriptions, R.array.Audio598621_track_types).build();
        base.id = "map";
        // The SAVE intent carries only a file name, so what it writes is the current playlist set
        // here.
        Audioplayer_1599984780_1a04085c80_PlaylistManager.setCurrentPlaylist(base);
        Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "map.json");
        manager(save).onHandleIntent(save);
        // Cleared so that the LOAD which follows must supply a new object.
        Audioplayer_1599984780_1a04085c80_PlaylistManager.setCurrentPlaylist(null);
        manager(load).onHandleIntent(load);
        idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = Audioplayer_1599984780_1a04085c80_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object that still matches the saved one.
        assertTrue(loaded != base);
        assertTrue(loaded.matches(base));

        // CANCEL arrives while EXPAND runs: the worker is held at the app's asset manager (the
        // framework locks it for each read) until CANCEL has been handled.
        heard.clear();
        final Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598624_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598624_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598624_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598624_track_types);
        final Audioplayer_1599984780_1a04085c80_PlaylistManager service = manager(expand);
        // onHandleIntent runs on its own thread so the test thread can deliver CANCEL while the
        // expansion is busy.
        Thread worker = new Thread(() -> service.onHandleIntent(expand));
        synchronized (app.getAssets()) {
            worker.start();
            // Polls every 10 ms until the worker is BLOCKED with an AssetManager frame on its
            // stack. If the worker ends first, the hold never happened and the test fails.
            while (worker.getState() != Thread.State.BLOCKED
                    || !Arrays.toString(worker.getStackTrace()).contains("AssetManager")) {
                worker.join(10);
                if (!worker.isAlive()) {
                    fail("expansion was not held");
                }
            }
            Intent cancel = new Intent(prefix + "action.CANCEL");
            // CANCEL goes through onStartCommand while the test still holds the lock, so the
            // expansion cannot read on until the cancel has been handled.
            service.onStartCommand(cancel, 0, 2);
        }
        // Leaving the synchronized block released the worker; the join waits up to 10 s for it to
        // finish.
        worker.join(10000);
        idle();
        // Only the cancellation error is broadcast; no PLAYLIST_EXPANDED follows.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1599984780_1a04085c80_PlaylistManager.readStatus(app));
        // The identity check shows the cancelled expansion left the previously loaded list in
        // place.
        assertTrue(Audioplayer_1599984780_1a04085c80_PlaylistManager.getCurrentPlaylist() == loaded);
    }

    /** Each manager hands the list it expanded to a PLAY that waits for that list. */
    @Test
    public void aPlayWaitingForItsListPlaysTheListAManagerExpanded() {
        // Gives every data source a 2000 ms duration and no preparation delay, so the player can
        // prepare whichever track it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (Class<? extends Service> cls : Arrays.asList(Audio598621_PlaylistManager.class, Audio598623_PlaylistManager.class,
                Audio598624_PlaylistManager.class, Audioplayer_1599984780_1a04085c80_PlaylistManager.class)) {
            String id = cls.getSimpleName();
            // PLAY names the playlist id, which is the class's simple name, and track index 1. It
            // also carries a PendingIntent that starts the manager class.
            Intent play = new Intent(player.getPlayAction()).putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_ID", id)
                    .putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", 1)
                    .putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, new Intent(app, cls), PendingIntent.FLAG_IMMUTABLE));
            // PLAY is sent before any list with that id exists, so the player has to wait for one.
            player.onStartCommand(play, 0, 1);

            // Each manager first gets an empty list whose id is id; the list the player ends up
            // with must carry that same id.
            ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist",
                    ReflectionHelpers.ClassParameter.from(Playlist.class, new Playlist.PlaylistExpander(id, id).build()));
            // The action drops "_PlaylistManager" from the class name, so for
            // Audio598621_PlaylistManager it is
            // "com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.EXPAND".
            Intent expand = new Intent("com.lantavel.postmalonebestsong." + id.replace("_PlaylistManager", "")
                    + ".PlaylistManager.action.EXPAND", null, app, cls)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598621_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598621_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598621_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598621_track_types);
            // Called by reflection because cls is only typed as a Service.
            ReflectionHelpers.callInstanceMethod(Robolectric.buildService(cls, expand).create().get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, expand));
            idle();
            assertEquals(id, player.getPlaylist().id);
            assertEquals(id, 3, player.getPlaylist().size());
            // Index 1 of the bundled list is "Track 2", which shows that the waiting PLAY started
            // at the index it asked for.
            assertEquals(id, "Track 2", player.getCurrentItem().title);
        }
    }

    private Audioplayer_1599984780_1a04085c80_PlaylistManager manager(Intent intent) {
        // Each call builds a new service instance. The tests rely on the current playlist and the
        // status being shared between instances.
        intent.setClass(app, Audioplayer_1599984780_1a04085c80_PlaylistManager.class);
        return Robolectric.buildService(Audioplayer_1599984780_1a04085c80_PlaylistManager.class, intent).create().get();
    }

    private static Playlist tracks(String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "ASSET");
        // The urls also serve as titles and descriptions, and every track is of type ASSET.
        return new Playlist.PlaylistExpander("p", "P").addTracks(urls, urls, urls, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks("a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        // With the default repeat mode, previous from index 0 fails.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // With the default repeat mode, a completed last track does not wrap, and the index stays
        // at 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays index 1 when the track completes, but a MANUAL next still moves on to
        // index 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksInPlaceAndNextFollowsAPlayOrderOverAllOfThem() {
        String[] urls = new String[20];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "t" + i;
        }
        Playlist p = tracks(urls);
        // An identical list that stays sequential, used as the baseline for the order checks.
        Playlist copy = tracks(urls);
        // Just built in SHUFFLE mode: the first next makes the play order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<String> played = new ArrayList<>();
        // Starting from t0, next follows the play order until it returns false, collecting each
        // track played.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(p.getCurrentItem().url);
        }
        // Each of the other 19 tracks is played exactly once, t0 is not replayed, and the order
        // differs from the sequential one.
        assertEquals(19, new HashSet<>(played).size());
        assertFalse(played.contains("t0"));
        assertNotEquals(Arrays.asList(urls).subList(1, 20), played);
        for (int i = 0; i < urls.length; i++) {
            // Shuffling changes only the play order; every track keeps its index.
            assertEquals(i, p.indexOfUrl(urls[i]));
        }

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(5);
        // Back in SEQUENTIAL mode, next from index 5 goes to t6.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("t6", p.getCurrentItem().url);
        assertTrue(p.hasSameOrder(p));
        // p keeps its shuffled play order, so it differs from copy. With the same tracks, isSameAs
        // holds, but matches, which also compares order, does not.
        assertFalse(p.hasSameOrder(copy));
        assertTrue(p.isSameAs(copy));
        assertFalse(p.matches(copy));
    }

    @Test
    public void cancelWhileAServedListIsReadEndsCancelled() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The declared length of 6 is exactly the bytes of "a.mp3\n".
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("a.mp3\n".getBytes("UTF-8"));
            }
        });
        server.start();
        // The request is held after connecting, before it is written, until cancel() has closed the connection.
        final CountDownLatch requesting = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The default CookieHandler is shared by the whole JVM, so the old one is kept and put
        // back in finally.
        CookieHandler cookies = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                // get runs on the worker while its request is under way. The countDown tells the
                // test that the request has started, and await holds it until the test has called
                // cancel.
                requesting.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "Remote").addTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"},
                    new String[]{"List"}, new String[]{""}, new String[]{"PLAYLIST"});
            // The starting value "running" tells an unfinished build apart from a build that
            // returned null.
            final AtomicReference<Object> result = new AtomicReference<>("running");
            Thread worker = new Thread(() -> {
                try {
                    result.set(expander.build());
                } catch (Throwable t) {
                    // A thrown exception is stored too, so the null assertion fails on an
                    // exception instead of passing.
                    result.set(t);
                }
            });
            worker.start();
            requesting.await();
            expander.cancel();
            cancelled.countDown();
            worker.join(10000);
            // A cancelled build returns null rather than throwing, and the expander reports that
            // it was cancelled.
            assertNull(result.get());
            assertTrue(expander.isCancelled());
        } finally {
            CookieHandler.setDefault(cookies);
            server.stop(0);
        }
    }

    @Test
    public void badIndexesAndMissingFilesAreReported() throws Exception {
        Playlist p = tracks("a", "b");
        // Indexes outside 0 to size - 1 give null rather than an exception.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.getItemUrl(7));
        assertFalse(p.isValidIndex(-1));
        try {
            // Loading a file that does not exist must throw FileNotFoundException; returning
            // normally fails the test.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}

/*
 * Tests the Track info dialog that a row's context menu opens on each of the three audio screens.
 * setUp queues every AsyncTask in background instead of running it, so a test opens the dialog,
 * sees the progress dialog, and only then calls runTasks to run the lookups and the main looper in
 * turn. Bundled tracks get their tags from the shadow metadata retriever, keyed by asset offset,
 * and streams are looked up against a local HttpServer whose status and page each test sets.
 * Helpers recreate the activity and manage Robolectric's dialog bookkeeping so rotation and
 * reopening behave as on Android.
 */
package com.lantavel.postmalonebestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Track info from a row's context menu, on the three audio screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** The screens' dialog ids. */
    private static final int TRACK_INFO = 2;
    /**
     * Id of the progress dialog shown while a lookup runs.
     */
    private static final int GETTING_INFO = 3;
    /**
     * The dialog joins its lines with the platform line separator, so the expected texts are built
     * with it.
     */
    private static final String SEP = System.lineSeparator();
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio598621.class, Audio598623.class, Audio598624.class);
    /**
     * The tests reach Audio598623 and Audio598624 playlists through their managers, and their
     * started intents are read from this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** AsyncTasks wait here until the test runs them, as a background thread would. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Each entry is the request path and User-Agent header; the list is written on the server's
     * thread and read on the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * The fields read by the assertions below: 12 and 30 appear as current listeners, 40 as peak,
     * 100 as max, 128 as bitrate, and the text after the sixth comma, comma kept, as the song
     * title.
     */
    private volatile String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,30,128,Band - Song, Live</body></html>";
    /**
     * Both fields are volatile because a test changes them while the server thread serves
     * requests.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // An AsyncTask's background work is only added to the list, so nothing runs until runTasks
        // or a test removes and runs an entry.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The shadow retriever keys a descriptor by its offset, so a bundled track can be tagged.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A player service is bound as in ScreensTest, so the screens' binding succeeds.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent()));
        // Port 0 lets the system pick a free port, which makeStream later reads back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port; some tests stop the server themselves to make the
        // stream unreachable.
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs queued tasks first in, first out, idling the main looper after each so its result is
     * delivered and anything that result starts, such as a new task or dialog, is in place before
     * the next one runs.
     */
    private void runTasks() {
        idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            idle();
        }
    }

    /** Starts a screen; the playlists of Audio598623/4 come from their managers, run here. */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        runManager();
        return activity;
    }

    /**
     * The managers' onHandleIntent is called by hand on the test thread; intents for any other
     * service, such as the player, are taken off the queue and ignored.
     */
    private void runManager() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio598623_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio598623_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio598624_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio598624_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    /**
     * Reads the screen's private playlist field; tests change the returned item's url and type in
     * place to change what the screen looks up.
     */
    private static AudioItem item(Activity activity, int row) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.getItem(row);
    }

    /** Opens the row's context menu as the list builds it and chooses "Track info". */
    private static void chooseTrackInfo(Activity activity, int row) {
        // The list is laid out 2000 pixels tall so the requested row has a view holder to build
        // the context menu from.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem choice = menu.getItem(i);
            // The item is matched by its displayed title, and a menu without it fails the test.
            if (choice.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onContextItemSelected(choice);
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    /** The text of a row of the shown dialog, or null when the row is hidden (with its heading). */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Keys the tags by the same asset@offset string that setUp's transform makes from a file
     * descriptor, so the retriever finds them when the app opens that asset; a null value leaves
     * that row empty.
     */
    private void tag(String asset, String artist, String album, String year) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Turns a playlist row into a stream served by the local server; the lookup is expected to ask
     * that server for its status page.
     */
    private AudioItem makeStream(Activity activity, int row) {
        AudioItem stream = item(activity, row);
        stream.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        stream.trackType = AudioItem.TrackType.STREAM;
        return stream;
    }

    /** Recreates the screen; Robolectric keeps no managed dialogs, so the open one is reopened as Android does. */
    private static void rotate(ActivityController<?> controller, int dialog) {
        controller.recreate();
        controller.get().showDialog(dialog);
        idle();
    }

    /** Robolectric shows a kept dialog again unprepared; removing it gets Android's fresh prepare. */
    private static void close(Activity activity) {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(TRACK_INFO);
    }

    /** The progress dialog ends by removeDialog, which under Robolectric only forgets it. */
    private static void assertProgressGone(Activity activity) {
        // Passes only once the activity no longer keeps a dialog under that id.
        assertNull(shadowOf(activity).getDialogById(GETTING_INFO));
    }

    /**
     * An empty description is hidden like a missing one, so both are expected as null.
     */
    private static String orNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    @Test
    public void bundledTrackShowsTitleTagsAndDescriptionAndHidesEmptyRows() throws Exception {
        // Tags tracks 2, 5 and 8, so track 5 gets Artist 5, Album 5 and year 1950.
        for (int n = 2; n <= 8; n += 3) {
            tag("audio/track" + n + ".ogg", "Artist " + n, "Album " + n, "19" + n + "0");
        }
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            AudioItem track = item(activity, 1);
            chooseTrackInfo(activity, 1);
            // Before the tasks run, only the progress dialog is up.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            runTasks();
            assertProgressGone(activity);
            // The character at index 5 of the row's url is taken as the track number, and it must
            // be one of the tagged numbers for the tag assertions to hold.
            String n = track.url.substring(5, 6);
            assertEquals(track.title, shown(R.id.title_text));
            assertEquals("Artist " + n, shown(R.id.artist_text));
            assertEquals("Album " + n, shown(R.id.album_text));
            assertEquals("19" + n + "0", shown(R.id.year_text));
            assertNull(shown(R.id.shoutcast_text));
            assertNull(shown(R.id.shoutcast_heading));
            assertEquals(orNull(track.description), shown(R.id.description_text));
        }
    }

    @Test
    public void streamShowsListenerAndBitrateLinesAndSongTitle() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            AudioItem stream = makeStream(activity, 0);
            // Cleared so that exactly one request, for the status page with a browser User-Agent,
            // is counted for this lookup.
            requests.clear();
            chooseTrackInfo(activity, 0);
            runTasks();
            assertEquals(Arrays.asList("/7.html Mozilla/5.0"), requests);
            assertEquals(stream.title + SEP + SEP + "Band - Song, Live", shown(R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + SEP
                    + activity.getString(R.string.metadata_current_listeners, 12, 30) + SEP
                    + activity.getString(R.string.metadata_peak_listeners, 40) + SEP
                    + activity.getString(R.string.metadata_max_listeners, 100) + SEP
                    + activity.getString(R.string.metadata_bitrate, 128), shown(R.id.shoutcast_text));
            assertNull(shown(R.id.artist_text));
            assertNull(shown(R.id.year_text));
        }
    }

    @Test
    public void failedLookupShowsTitleOnlyDialogOrToast() {
        ActivityController<Audio598621> controller = Robolectric.buildActivity(Audio598621.class).setup();
        Audio598621 activity = controller.get();
        AudioItem stream = makeStream(activity, 0);
        // A 404 makes the stream's status page fail, leaving a dialog with title and description
        // only.
        status = 404;
        chooseTrackInfo(activity, 0);
        runTasks();
        assertProgressGone(activity);
        assertEquals(stream.title, shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(stream.description, shown(R.id.description_text));
        // The server has no status page: the url is remembered and not asked again.
        close(activity);
        chooseTrackInfo(activity, 0);
        runTasks();
        // Still one request after the second lookup, showing the failed url was not asked again.
        assertEquals(1, requests.size());
        assertEquals(stream.title, shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        close(activity);

        // The answer arrives and the screen turns before its dialog is shown: the restored
        // progress dialog has no item left to look up, so it goes and a toast tells of it.
        status = 200;
        // Appending to the url gives this row an address that differs from the one remembered as
        // failed, so it is looked up again.
        makeStream(activity, 1).url += "?2";
        chooseTrackInfo(activity, 1);
        // Runs only the queued fetch, not the tasks after it.
        background.remove(0).run();
        // Steps the main looper one task at a time and stops as soon as the screen has taken up
        // its pending item, before any later posted work runs.
        while (activity.pendingItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        rotate(controller, GETTING_INFO);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogComesBackAfterRotation() throws Exception {
        tag("audio/track1.ogg", "Artist 1", null, "2001");
        ActivityController<Audio598621> controller = Robolectric.buildActivity(Audio598621.class).setup();
        chooseTrackInfo(controller.get(), 0);
        runTasks();
        // The finished result is shown again after recreation, and no new lookup is queued.
        rotate(controller, TRACK_INFO);
        assertTrue(background.isEmpty());
        assertEquals("Track 1", shown(R.id.title_text));
        assertEquals("Artist 1", shown(R.id.artist_text));
        // The album tag was null, so its row is hidden.
        assertNull(shown(R.id.album_text));
        assertEquals("2001", shown(R.id.year_text));
    }

    @Test
    public void lookupUnderWayStartsAgainAfterRotation() throws Exception {
        tag("audio/track3.ogg", "Artist 3", "Album 3", "2003");
        ActivityController<Audio598621> controller = Robolectric.buildActivity(Audio598621.class).setup();
        chooseTrackInfo(controller.get(), 2);
        // The screen is recreated while the lookup is still queued; the restored progress dialog
        // must lead to a finished dialog once the tasks run.
        rotate(controller, GETTING_INFO);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runTasks();
        assertEquals("Track 3", shown(R.id.title_text));
        assertEquals("Album 3", shown(R.id.album_text));
    }

    /** Audio598623's playlist comes back from its manager after the progress dialog is restored. */
    @Test
    public void rotationBeforeThePlaylistIsBackShowsTheRestoredItem() throws Exception {
        ActivityController<Audio598623> controller = Robolectric.buildActivity(Audio598623.class).setup();
        runManager();
        chooseTrackInfo(controller.get(), 1);
        rotate(controller, GETTING_INFO);
        // The manager runs again for the recreated screen, and only then the queued tasks, so the
        // restored lookup must wait for the playlist; row index 1 here is Track 5, with no tags.
        runManager();
        runTasks();
        assertEquals("Track 5", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void statusPageFaultsReportTheStreamUrlAndStillAnswer() {
        List<String> heard = new ArrayList<>();
        MetadataLoader.AudioItemMetadataListener listener = new MetadataLoader.AudioItemMetadataListener() {
            @Override
            public void onLoaded(LoadResult result) {
                heard.add("loaded " + result);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // Each case is HTTP status, page and expected error code; a page without the numbers, too
        // few fields or a field that is not a number gives -3, and a 404 gives -1.
        String[][] cases = {
                {"200", "<html><body><h1>Icecast Status</h1></body></html>", "-3"},
                {"200", "<html><body>12,1,40,100</body></html>", "-3"},
                {"200", "<html><body>12,1,forty,100,30,128,Song</body></html>", "-3"},
                {"404", "Not found", "-1"},
        };
        for (String[] c : cases) {
            status = Integer.parseInt(c[0]);
            page = c[1];
            heard.clear();
            new MetadataFetchTask(listener).execute(url);
            runTasks();
            // Each fault reports the url with its code and then still calls onLoaded with null;
            // the page is the failure message.
            assertEquals(c[1], Arrays.asList(url + " " + c[2], "loaded null"), heard);
        }
        // With the server stopped the connection fails, which must report -2.
        server.stop(0);
        heard.clear();
        new MetadataFetchTask(listener).execute(url);
        runTasks();
        assertEquals(Arrays.asList(url + " -2", "loaded null"), heard);
    }

    @Test
    public void unreachableStreamIsAskedAgainNextTime() {
        Audio598621 activity = open(Audio598621.class);
        AudioItem stream = makeStream(activity, 0);
        server.stop(0);
        chooseTrackInfo(activity, 0);
        runTasks();
        assertEquals(stream.title, shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        close(activity);
        chooseTrackInfo(activity, 0);
        // The earlier runTasks emptied the queue, so one entry means a new lookup was queued: an
        // unreachable stream is not remembered as failed.
        assertEquals(1, background.size());
    }

    @Test
    public void missingOrUnreadableFileShowsTitleAndDescriptionOnly() throws Exception {
        // Makes the retriever throw for tracks 2, 5 and 8, as for a file that is not audio.
        for (int n = 2; n <= 8; n += 3) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("audio/track" + n + ".ogg")) {
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new IllegalArgumentException("not audio"));
            }
        }
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Row 0 points at a file that does not exist, while row 1 keeps its unreadable asset.
            item(activity, 0).url = "missing.ogg";
            for (int row = 0; row < 2; row++) {
                chooseTrackInfo(activity, row);
                runTasks();
                assertEquals(item(activity, row).title, shown(R.id.title_text));
                assertNull(shown(R.id.artist_text));
                assertNull(shown(R.id.year_text));
                assertEquals(orNull(item(activity, row).description), shown(R.id.description_text));
                // Closed each time so the next row's dialog is prepared afresh instead of reshown.
                close(activity);
            }
        }
    }

    @Test
    public void cancelledLookupShowsNothingAndTheNextOneWorks() throws Exception {
        tag("audio/track1.ogg", "Artist 1", "Album 1", "2001");
        Audio598621 activity = open(Audio598621.class);
        chooseTrackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog before its task runs must keep the finished lookup from
        // showing a dialog.
        progress.cancel();
        runTasks();
        assertFalse(progress.isShowing());
        // The latest dialog is still the cancelled one, so no Track info dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        chooseTrackInfo(activity, 0);
        runTasks();
        assertEquals("Artist 1", shown(R.id.artist_text));
    }

    @Test
    public void downloadableTrackIsReadFromItsUrl() {
        Audio598621 activity = open(Audio598621.class);
        AudioItem remote = item(activity, 0);
        // A REMOTE track is read from its url, and its tags are keyed by that url string instead
        // of an asset offset.
        remote.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        remote.trackType = AudioItem.TrackType.REMOTE;
        ShadowMediaMetadataRetriever.addMetadata(remote.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        chooseTrackInfo(activity, 0);
        runTasks();
        assertEquals("Web Artist", shown(R.id.artist_text));
        // Only the artist was set, so the album row is hidden.
        assertNull(shown(R.id.album_text));
    }
}

/*
 * Drives AudioCacheService through its action intents against a local HTTP server that serves
 * random track bytes, HTML or 404. runUntil() plays the system's part: it builds each started
 * service on first start, passes on every queued intent with a rising start id, destroys helper
 * services that stopped on their latest id, and loops until a condition holds or 15 seconds pass.
 * A LocalBroadcastManager receiver records every cache broadcast for the assertions. The gate
 * latch lets a test freeze a download halfway through.
 */
package com.lantavel.postmalonebestsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started by its intents, with the helper services it starts run as Android
 * would run them, against tracks served by an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action, extra and broadcast names built below.
     */
    private static final String P = "com.lantavel.postmalonebestsong.";
    /**
     * Only these services are run. Any other started intent, such as the autoplay PLAY to
     * AudioService, is only kept in otherStarts to be checked.
     */
    private static final List<Class<?>> RUN = Arrays.asList(AudioCacheService.class, FileDownloader.class,
            AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    /**
     * A seeded Random fills the track the same way every run, so stored files can be compared byte
     * for byte.
     */
    private final byte[] track = new byte[100000];
    /**
     * Null unless a test sets it; when set, the server stalls after the first half of a track.
     */
    private CountDownLatch gate;
    private HttpServer server;
    private String base;
    private Application app;
    /**
     * One live controller per service class; an entry is removed when its service is destroyed,
     * and the next start builds a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last given to each class, compared with the id its service passes to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Rises across all classes, so no two starts share an id.
     */
    private int startId;
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps every cache broadcast in arrival order; broadcasts are only cleared by the tests that
     * reuse a name.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        new java.util.Random(7).nextBytes(track);
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A pooled executor keeps a request stalled at the gate from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith(".mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full length is declared up front, so the client expects 100000 bytes
                    // even while only half has been written.
                    exchange.sendResponseHeaders(200, track.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(track, 0, track.length / 2);
                    // The flush pushes the first 50000 bytes to the client before any stall at the
                    // gate.
                    out.flush();
                    // A test holds the second half back to look at the download while it runs.
                    if (gate != null)
                        gate.await(10, TimeUnit.SECONDS);
                    // After the gate opens, or after 10 seconds, the rest is sent, so the body
                    // always ends complete.
                    out.write(track, track.length / 2, track.length - track.length / 2);
                } else if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 5);
                    // Exactly the five declared bytes are written, the first five of the markup.
                    exchange.getResponseBody().write("<p>x</p>".getBytes(), 0, 5);
                } else {
                    // A length of -1 sends the 404 with no body, which the missing.ogg requests
                    // receive.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Closing in finally ends the exchange even when the wait was interrupted.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter covers all six broadcast names; adding CATEGORY_DEFAULT lets broadcasts that
        // carry that category match too.
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // A download still held at the gate is released so its server thread can finish before the
        // server stops.
        if (gate != null)
            gate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> c : services.values())
            c.destroy();
        server.stop(0);
    }

    /** Hands every started service intent to its service, as Android would, until done holds. */
    private void runUntil(String what, BooleanSupplier done) throws Exception {
        // A wall-clock deadline is used because downloads run on real threads, not on the looper.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliverAll();
            shadowOf(Looper.getMainLooper()).idle();
            // Idling can queue new starts, which are delivered again in the same round.
            deliverAll();
            // An IntentService that has stopped itself is destroyed; the next start creates it anew.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                Service s = services.get(cls).get();
                // Android stops a service through stopSelf(id) only when id is its latest start,
                // so a helper is destroyed only after it has handled every intent given to it.
                // AudioCacheService is never torn down here.
                if (cls != AudioCacheService.class && shadowOf(s).getStopSelfId() == lastStartIds.get(cls))
                    services.remove(cls).destroy();
            }
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // The pause gives the download threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    private void deliverAll() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            deliver(intent);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // An intent for a class outside RUN is recorded, not run.
        if (!RUN.contains(cls)) {
            otherStarts.add(intent);
            return;
        }
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            // The service is created only on its first start; later starts reuse the instance, as
            // on a device.
            c = Robolectric.buildService((Class<? extends Service>) cls).create();
            services.put(cls, c);
        }
        lastStartIds.put(cls, ++startId);
        c.withIntent(intent).startCommand(0, startId);
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        // The start is only queued; it runs in the next runUntil.
        app.startService(intent);
    }

    private Intent broadcast(String action) {
        // Returns the first recorded broadcast with that action, or null.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                return intent;
        return null;
    }

    private CacheItem.DownloadState state(String url) {
        return cacheService().getCacheItem(url).state;
    }

    private String download(String url) throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        // The wait ends once the entry reads DOWNLOADED; the helper returns where the file was
        // stored.
        runUntil("download", () -> state(url) == CacheItem.DownloadState.DOWNLOADED);
        return cacheService().getCachePath(url);
    }

    @Test
    public void downloadStoresTrackShowsNotificationAndAutoplays() throws Exception {
        // The server stalls halfway, so the running download can be inspected.
        gate = new CountDownLatch(1);
        String url = base + "track1.mp3";
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // The autoplay intent targets AudioService, which is outside RUN, so sending it shows up
        // in otherStarts.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Half the track is in: the download runs, with its notification up and its progress shown.
        runUntil("progress", () -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && "a1.mp3".equals(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));
        });
        assertEquals(CacheItem.DownloadState.DOWNLOADING, state(url));
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.status_downloading), NotificationCompat.getContentTitle(shadowOf(cacheService()).getLastForegroundNotification()));
        // Nothing was started outside RUN yet, so autoplay has not fired on a partial file.
        assertTrue(otherStarts.isEmpty());

        gate.countDown();
        runUntil("downloaded", () -> state(url) == CacheItem.DownloadState.DOWNLOADED);
        File file = new File(cacheService().getCachePath(url));
        // The track is stored under the files directory in audio/.
        assertEquals(new File(app.getFilesDir(), "audio/a1.mp3"), file);
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(cacheService().isCached(url));
        assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
        // Once the download is done, foreground ends and the notification is gone.
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // The autoplay intent was sent once the file was in.
        assertEquals(1, otherStarts.size());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        // Asking again for the cached track downloads nothing and puts no notification up.
        start("DOWNLOAD", "FROM_URI", url);
        // A condition that is always true runs one delivery round. Foreground stays stopped, so
        // the cached track caused no new download.
        runUntil("second request", () -> true);
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String url = base + "track2.mp3";
        File file = new File(download(url));
        assertTrue(file.exists());

        start("DELETE", "FROM_URI", url);
        runUntil("deleted", () -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cacheService().isCached(url));
        // After the delete the entry is READY again, not removed, yet it no longer counts as
        // cached.
        assertEquals(CacheItem.DownloadState.READY, state(url));
        assertEquals(url, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));

        // A delete still running when the service is destroyed ends all the same.
        File other = new File(download(base + "track6.mp3"));
        broadcasts.clear();
        // The delete is called directly and the service is destroyed at once. The DELETED
        // broadcast and the vanished file show the delete completes without a live service.
        cacheService().deleteCache(base + "track6.mp3");
        services.remove(AudioCacheService.class).destroy();
        runUntil("deleted after destroy", () -> broadcast("DELETED") != null);
        assertFalse(other.exists());
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() throws Exception {
        String url = base + "track3.mp3";
        String other = base + "missing.ogg";
        download(url);
        start("DOWNLOAD", "FROM_URI", other);
        // The 404 for .ogg leaves a second entry in ERROR, so the saved file holds two different
        // states.
        runUntil("error", () -> state(other) == CacheItem.DownloadState.ERROR);

        start("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        runUntil("saved", () -> broadcast("SAVED") != null);
        assertTrue(new File(app.getFilesDir(), "saved_cache.dat").exists());
        // getCache is looked up by file name.
        AudioCacheMap saved = AudioCacheService.getCache("saved_cache.dat");

        start("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        // The wait ends when the object under that name has been replaced, meaning the load
        // produced a new map.
        runUntil("loaded", () -> AudioCacheService.getCache("saved_cache.dat") != saved);
        AudioCacheMap loaded = AudioCacheService.getCache("saved_cache.dat");
        assertNotSame(saved, loaded);
        for (String u : new String[]{url, other}) {
            assertTrue(loaded.hasEntry(u));
            assertEquals(saved.getPath(u), loaded.getPath(u));
            assertEquals(saved.isCached(u), loaded.isCached(u));
            assertEquals(saved.getStatus(u), loaded.getStatus(u));
        }
        assertEquals(CacheItem.DownloadState.DOWNLOADED, loaded.getStatus(url));
        assertEquals(CacheItem.DownloadState.ERROR, loaded.getStatus(other));
        // A URL that was never requested has no entry after the load.
        assertFalse(loaded.hasEntry(base + "never.mp3"));
    }

    @Test
    public void failedDownloadMarksErrorAndEndsNotification() throws Exception {
        String url = base + "missing.ogg";
        start("DOWNLOAD", "FROM_URI", url);
        runUntil("error", () -> broadcast("ERROR") != null);
        assertEquals(CacheItem.DownloadState.ERROR, state(url));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
        // A failed download takes its notification down, not just the foreground state.
        assertTrue(shadowOf(cacheService()).getNotificationShouldRemoved());
        assertFalse(new File(cacheService().getCachePath(url)).exists());
        assertFalse(cacheService().isCached(url));
    }

    @Test
    public void htmlPageIsNotStoredAsAudio() throws Exception {
        String url = base + "page.html";
        start("DOWNLOAD", "FROM_URI", url);
        // A 200 reply with an HTML type still ends in ERROR, with no file kept.
        runUntil("error", () -> state(url) == CacheItem.DownloadState.ERROR);
        assertFalse(new File(cacheService().getCachePath(url)).exists());
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsPartialFile() throws Exception {
        gate = new CountDownLatch(1);
        String url = base + "track4.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // The partial file has bytes once the first half has arrived, while the server holds back
        // the rest.
        runUntil("downloading", () -> new File(cacheService().getCachePath(url)).length() > 0);
        cacheService().cancelDownload(url);
        // One round delivers whatever the cancel started.
        runUntil("cancel sent", () -> true);
        // Releasing the held half unblocks the download thread. The expected result is CANCELLED,
        // no partial file and no DOWNLOADED broadcast.
        gate.countDown();
        runUntil("cancelled", () -> state(url) == CacheItem.DownloadState.CANCELLED);
        assertFalse(new File(cacheService().getCachePath(url)).exists());
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
        assertNull(broadcast("DOWNLOADED"));
    }

    @Test
    public void loadOfMissingOrBrokenCacheFileReportsError() throws Exception {
        start("LOAD_CACHE", "FILENAME", "absent_cache.dat");
        runUntil("error", () -> broadcast("ERROR") != null);
        assertNull(AudioCacheService.getCache("absent_cache.dat"));

        broadcasts.clear();
        try (FileOutputStream out = app.openFileOutput("broken_cache.dat", Context.MODE_PRIVATE)) {
            // A truncated JSON array, so the load must fail on parsing rather than on a missing
            // file.
            out.write("[{\"uri\":".getBytes());
        }
        start("LOAD_CACHE", "FILENAME", "broken_cache.dat");
        runUntil("error", () -> broadcast("ERROR") != null);
        assertNull(AudioCacheService.getCache("broken_cache.dat"));
    }

    @Test
    public void downloadFinishedAfterSwitchingCacheIsRecordedInItsOwnFile() throws Exception {
        gate = new CountDownLatch(1);
        String url = base + "track5.mp3";
        // START only brings the service up, so its methods can be called directly.
        start("START");
        runUntil("service", () -> services.containsKey(AudioCacheService.class));
        // What a screen does once bound: select its cache file, then download into it.
        cacheService().selectFile("first_cache.dat");
        cacheService().startDownload(url);
        runUntil("downloading", () -> state(url) == CacheItem.DownloadState.DOWNLOADING);
        // The selected cache changes while the download is still held at the gate.
        cacheService().selectFile("second_cache.dat");
        gate.countDown();
        // Waits for both the DOWNLOADED broadcast and the end of foreground, so the entry has been
        // written before it is read.
        runUntil("updated", () -> broadcast("DOWNLOADED") != null && shadowOf(cacheService()).isForegroundStopped());

        // The finished download is recorded in the cache that was selected when it began, not in
        // the one selected now.
        assertFalse(cacheService().hasEntry(url));
        AudioCacheMap first = AudioCacheMap.read(app, "first_cache.dat");
        assertEquals(CacheItem.DownloadState.DOWNLOADED, first.getStatus(url));
        assertTrue(first.isCached(url));
        assertArrayEquals(track, Files.readAllBytes(new File(first.getPath(url)).toPath()));
    }
}

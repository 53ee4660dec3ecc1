/*
 * Robolectric tests of a row's context menu, which sets its track as the default ringtone,
 * notification sound or alarm. startScreen mounts external storage, hands the screen an
 * AudioService binder, opens Audio598621 and collects every RINGTONE_SET and ERROR broadcast in
 * results. Each test sets the WRITE_SETTINGS app op and storage permission, picks a menu entry
 * with choose, and runs any SetRingtoneService that was started. It then checks the default
 * through RingtoneManager and the media store, or checks for a toast, a dialog or an error
 * broadcast.
 */
package com.lantavel.postmalonebestsong;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row's context menu sets its track as ringtone, notification sound or alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's broadcast actions and extra keys, such as SERVICE +
     * "ERROR_MESSAGE".
     */
    private static final String SERVICE = "com.lantavel.postmalonebestsong.SetRingtoneService.";

    private Audio598621 activity;
    /**
     * Broadcasts in arrival order; the assertions read the last one.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void startScreen() {
        // Storage is mounted for every test; one test unmounts it afterwards to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen binds the player service; Android hands out its binder.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        activity = Robolectric.buildActivity(Audio598621.class).setup().get();
        // Runs main-looper tasks due within 100 ms of the screen starting, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // The filter must list every category an intent carries, so broadcasts carrying
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The app op mode is what Settings.System.canWrite reports, and the assertion that follows
        // confirms it took effect.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(activity));
    }

    private AudioItem rowItem(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Tests change fields of the returned item, its url or track type, to steer what the
        // chosen entry does.
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(position);
    }

    /** Long-press menu of a row, built by the row and the screen, then the entry with that label. */
    private void choose(int position, int labelId) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A fresh menu filled by the row's own createContextMenu, the same path a long press
        // takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title text. If two entries share a title, the last one wins; if none
            // matches, the assertion fails with the label.
            if (activity.getString(labelId).equals(menu.getItem(i).getTitle().toString())) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(activity.getString(labelId), chosen);
        // Hands the entry to the screen as if it had been tapped.
        activity.onContextItemSelected(chosen);
    }

    /** Runs the SetRingtoneService the screen started; false if it started none. */
    private boolean runSetRingtoneService() {
        Intent intent;
        // Started services are taken in turn and any others are skipped. The first
        // SetRingtoneService runs on the test thread, and idling then delivers its broadcasts.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = activity.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns 0 or less, so the whole asset ends up in the buffer for
            // the byte comparison.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The default of that type is a media-store entry flagged for it, in its folder, holding the clip. */
    private void assertDefault(int type, String flag, String folder, String clip) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(uri);
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The type's flag column, such as IS_RINGTONE, is 1 on that row.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(flag)));
            assertEquals(folder, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // DATA holds the file path of the copy, whose bytes must equal those of "audio/" +
            // clip.
            File copy = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertArrayEquals(asset("audio/" + clip), Files.readAllBytes(copy.toPath()));
        }
        // The last broadcast must report success.
        assertEquals(SERVICE + "RINGTONE_SET", results.get(results.size() - 1).getAction());
    }

    @Test
    public void eachEntrySetsThatDefaultToTheCopiedTrack() throws IOException {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Rows 0, 1 and 2 hold track1.ogg, track2.ogg and track3.ogg, and each sets a different
        // default.
        choose(0, R.string.audio_context_menu_ringtone);
        assertTrue(runSetRingtoneService());
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, "track1.ogg");

        choose(1, R.string.audio_context_menu_notification_sound);
        assertTrue(runSetRingtoneService());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "track2.ogg");

        choose(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(runSetRingtoneService());
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, "track3.ogg");
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensTheSettingsScreen() throws IOException {
        allowWriteSettings(false);
        choose(1, R.string.audio_context_menu_notification_sound);
        // Without WRITE_SETTINGS nothing is broadcast; a dialog opens instead.
        assertEquals(0, results.size());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The data "package:" plus the package name points the settings screen at this app.
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // The user allows it there and comes back: the pending entry goes on.
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // RESULT_OK from the settings screen makes the screen go on with the entry it had pending.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(runSetRingtoneService());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "track2.ogg");
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        // Storage permission was never granted here, so choosing the entry requests
        // WRITE_EXTERNAL_STORAGE.
        choose(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // After the denial no service runs, and no alarm default is set.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(runSetRingtoneService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aStreamCannotBeSet() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A STREAM track is refused with a toast before any service starts.
        rowItem(0).trackType = AudioItem.TrackType.STREAM;

        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runSetRingtoneService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /** The service answers ERROR, with a message naming the track, and leaves the default alone. */
    private void assertError(int type, String track) {
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        Intent result = results.get(results.size() - 1);
        assertEquals(SERVICE + "ERROR", result.getAction());
        assertTrue(result.getStringExtra(SERVICE + "ERROR_MESSAGE").contains(track));
    }

    @Test
    public void aMissingClipIsReportedAsError() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The url names no asset, so the service runs and reports an ERROR whose message contains
        // that name.
        rowItem(2).url = "missing.ogg";

        choose(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(runSetRingtoneService());
        assertError(RingtoneManager.TYPE_ALARM, "missing.ogg");
    }

    @Test
    public void aRemoteTrackNotDownloadedIsReportedAsError() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioItem item = rowItem(1);
        item.trackType = AudioItem.TrackType.REMOTE;
        // A REMOTE track that was never downloaded gives an ERROR whose message contains its url.
        item.url = "http://127.0.0.1:9/song.ogg";

        choose(1, R.string.audio_context_menu_notification_sound);
        assertTrue(runSetRingtoneService());
        assertError(RingtoneManager.TYPE_NOTIFICATION, item.url);
    }

    @Test
    public void withoutExternalStorageNothingIsStarted() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unmounted only after both permissions are granted, so the storage state alone is what
        // stops the service from starting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runSetRingtoneService());
    }
}

/*
 * Tests the screen's Track info dialog and its entries that set a sound, under Robolectric. The
 * info tests save a playlist, sometimes of live streams whose status page a local server answers,
 * choose the entry and settle so the lookup runs, then read the dialog's views. The sound tests
 * grant or refuse the storage and write-settings permissions, choose an entry, and check
 * RingtoneManager's default sound and the MediaStore.
 */
package com.fenvirel.noahwanitaku2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoRingtoneTest {

    /**
     * A field initialiser, so the fresh instance JUnit makes for each test gives every test a
     * fresh Host.
     */
    private final Host host = new Host();

    /** Saves a playlist of live streams, loaded at the start. */
    private void streams(String... urls) throws Exception {
        JSONArray items = new JSONArray();
        for (String url : urls) {
            // Every stream gets the title Live and the description Always on, which the tests
            // compare with the dialog.
            items.put(new JSONObject().put("uri", url).put("title", "Live").put("description", "Always on")
                    .put("type", "LIVE_STREAM"));
        }
        save(items);
    }

    private void save(JSONArray items) throws Exception {
        JSONObject playlist = new JSONObject().put("time", System.currentTimeMillis())
                .put("id", Audio568068.class.getName()).put("items", items);
        Files.write(host.app.getFileStreamPath("Audio568068_playlist.json").toPath(),
                playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * settle runs the lookup, whose AsyncTask the Host executes inline, before the newest dialog
     * is taken.
     */
    private Dialog trackInfo(Audio568068 activity, int position) {
        Host.choose(activity, position, "Track info");
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views give null, so assertions can tell a hidden section from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The stream's server also answers /7.html with comma-separated fields inside the HTML
            // body.
            server.serve("/7.html", 200, "text/html",
                    "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8));
            streams(server.url("/stream"));
            Dialog info = trackInfo(host.launch(), 0);

            // From 12,1,40,100,9,128,... the dialog shows 12 listeners with the fifth field, 9, as
            // unique, 40 as peak, 100 as maximum and 128 kbps; the second field, 1, reads as up,
            // and everything after the sixth comma, comma included, becomes the stream title. The
            // lines are joined with the platform separator.
            String line = System.getProperty("line.separator");
            assertEquals("Live" + line + line + "Artist - Song, Live", text(info, R.id.title_text));
            assertEquals(String.join(line, "Stream is up", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                    "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
            assertEquals("Always on", text(info, R.id.description_text));
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        Dialog info = trackInfo(host.launch(), 1);

        // With no saved playlist, row 1 is the screen's built-in second track, which has no status
        // section.
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertEquals("A middle tone, one second long.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAWebTrackShowsItsOwnTitleAndDescription() throws Exception {
        // Row 0 is a bare file name and row 1 a web address, each with its own fields.
        save(new JSONArray().put(new JSONObject().put("uri", "track_1.wav").put("title", "Morning Tone").put("type", "AUDIO"))
                .put(new JSONObject().put("uri", "https://127.0.0.1:9/song.wav").put("title", "Web song")
                        .put("description", "From the web").put("type", "AUDIO")));
        Audio568068 activity = host.launch();
        // Opening and dismissing row 0's info first means row 1's dialog must be refilled with row
        // 1's own fields.
        trackInfo(activity, 0).dismiss();

        Dialog info = trackInfo(activity, 1);
        activity.onPrepareDialog(2, info);
        assertEquals("Web song", text(info, R.id.title_text));
        assertEquals("From the web", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhosePageFailsShowsTheStoredFieldsAndIsNotAskedAgain() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A 500 answer makes the lookup fail.
            server.serve("/7.html", 500, "text/html", new byte[0]);
            streams(server.url("/stream"));
            Audio568068 activity = host.launch();

            Dialog info = trackInfo(activity, 0);
            // The first, failed lookup shows the no-title text.
            assertEquals("This track has no title", text(info, R.id.title_text));
            info.dismiss();
            // The second opening shows the stored title at once, without asking the server again.
            info = trackInfo(activity, 0);
            // Android prepares a managed dialog at each showDialog; Robolectric only when it makes it.
            activity.onPrepareDialog(2, info);
            assertEquals("Live", text(info, R.id.title_text));
        }
    }

    @Test
    public void statusPagesWithTooFewFieldsOrAFieldThatIsNoNumberFail() throws Exception {
        try (LocalServer few = new LocalServer(); LocalServer word = new LocalServer()) {
            // Only three fields, too few.
            few.serve("/7.html", 200, "text/html", "<html><body>12,1,40</body></html>".getBytes(StandardCharsets.UTF_8));
            // The second field is a word, not a number.
            word.serve("/7.html", 200, "text/html",
                    "<html><body>12,up,40,100,9,128,Song</body></html>".getBytes(StandardCharsets.UTF_8));
            streams(few.url("/stream"), word.url("/stream"));
            Audio568068 activity = host.launch();

            for (int position = 0; position < 2; ++position) {
                Dialog info = trackInfo(activity, position);
                assertEquals("This track has no title", text(info, R.id.title_text));
                // A failed page hides the status section entirely.
                assertNull(text(info, R.id.shoutcast_text));
                info.dismiss();
            }
        }
    }

    @Test
    public void eachSoundTypeIsSetWithTheStoragePermission() {
        // With storage allowed, rows 0 to 2 each set one sound type.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio568068 activity = host.launch();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};

        for (int i = 0; i < types.length; ++i) {
            Host.choose(activity, i, entries[i]);

            // settle lets the copy and the settings write finish before the default is read.
            host.settle();
            assertNotNull(entries[i], RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    @Test
    public void aSoundThatCannotBeReadLeavesNoMediaStoreEntry() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/missing.wav", 404, "text/plain", new byte[0]);
            // A sound whose download answers 404.
            save(new JSONArray().put(new JSONObject().put("uri", server.url("/missing.wav")).put("title", "Gone").put("type", "AUDIO")));
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Audio568068 activity = host.launch();
            Host.choose(activity, 0, "Set as ringtone");

            host.settle();
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
            // The MediaStore must hold no rows afterwards, so a failed copy leaves no entry
            // behind.
            try (Cursor entries = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                assertEquals(0, entries.getCount());
            }
        }
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio568068 activity = host.launch();
        Host.choose(activity, 0, "Set as alarm sound");
        // Without the grant, choosing the entry first asks for storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The test answers the request with a refusal, as the user would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutTheWriteSettingsGrantTheSystemSettingsAskAndTheFlowGoesOn() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED leaves the app without the write-settings grant, so choosing the entry
        // shows a dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio568068 activity = host.launch();
        Host.choose(activity, 0, "Set as notification sound");

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leads to the system settings screen, which is started for a result.
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is given before the result comes back, so the resumed flow can write the
        // setting.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsRefusedAndWithoutTelephonyThereIsNoRingtoneEntry() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        streams("http://127.0.0.1:9/stream");
        Audio568068 activity = host.launch();
        Host.choose(activity, 0, "Set as alarm sound");
        // A live stream is refused with a toast that names the sound type.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // A phone type of NONE means no telephony, so the menu drops the ringtone entry but keeps
        // the alarm one.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = Host.contextMenu(activity, 0);
        assertNull(findTitled(menu, "Set as ringtone"));
        assertNotNull(findTitled(menu, "Set as alarm sound"));
    }

    /**
     * Returns the first menu item with that title, or null when there is none.
     */
    private static Object findTitled(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); ++i) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}

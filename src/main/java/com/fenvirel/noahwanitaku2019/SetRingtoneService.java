/*
 * Copies one track into a new MediaStore audio entry, makes it the default ringtone, notification
 * or alarm sound, and broadcasts the outcome locally. The entry is inserted first to get a content
 * uri, then the bytes are streamed into it, then the default is set. Any failure after the insert
 * deletes the entry. The track is read from the web, from assets under the given folder, or from a
 * file path, checked in that order.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Adds a track (an app asset under AUDIO_FOLDER, a local file or an http(s) download) to MediaStore
 * in the public Ringtones, Notifications or Alarms folder, copies it there and makes it the default
 * sound of RINGTONE_TYPE. Answers RINGTONE_SET, or ERROR with ERROR_MESSAGE; a set that fails
 * removes the entry again.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.fenvirel.noahwanitaku2019.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing item throws NullPointerException below, which the catch turns into ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm also uses
        // the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        Uri uri = null;
        try {
            String directory;
            String flag;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
            }
            // A uri of "tones/bell.mp3" names the entry "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            // From API 29, MediaStore places the file by its relative folder. Earlier versions
            // need the absolute path in DATA, so the public folder is created first.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null on failure; throwing here sends that case into the same ERROR
            // path.
            if (uri == null) {
                throw new IOException(name + " was not added to the media store");
            }
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the copy has finished, so the default never points at an empty
            // entry. Failures here, such as a SecurityException, are RuntimeExceptions and also
            // remove the entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // uri is non-null only after a successful insert, so nothing is deleted when an
            // earlier step fails.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isDownloadable()) {
            return new URL(item.uri).openStream();
        }
        if (item.isAsset()) {
            // With folder "tones" and uri "bell.mp3", the asset path is "tones/bell.mp3"; a null
            // or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}

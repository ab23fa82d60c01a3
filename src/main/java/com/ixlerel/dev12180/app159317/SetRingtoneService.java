/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent opens the
 * track's bytes, store copies them into shared storage and returns the MediaStore entry, and that
 * entry becomes the default sound of the requested type. Any IOException or RuntimeException on
 * the way, a missing AUDIO_ITEM extra included, turns the reply into the ERROR broadcast, so each
 * such request sends one local broadcast. From API 29 the file is created through the MediaStore's
 * relative path; earlier versions write the file directly and record its path in the entry.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4): copies it
 * from the app's assets (AUDIO_FOLDER/uri) or its http uri into the shared folder of that kind as
 * a MediaStore entry and makes it the default. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix.
     */
    private static final String PREFIX = "com.ixlerel.dev12180.app159317.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is RingtoneManager.TYPE_RINGTONE (1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Asset tracks are read from the folder joined to the uri, so folder "music" and uri
            // "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as it is. Any other
            // track is fetched from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                // The input stays open until store has copied it, and is closed here whether or
                // not setting the default succeeds.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder of its kind, entered in the MediaStore. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, unknown values included, goes to the
        // ringtones folder.
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The uri's last path segment names the file, stands in as the title when the track has
        // none, and gives the extension the MIME type is looked up from.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri entry;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {
            // Shared folders are written through the MediaStore.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
            entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null entry leaves out null, which is reported just below.
            out = entry != null ? getContentResolver().openOutputStream(entry) : null;
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(kind);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            File file = new File(directory, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Here the file is created before the insert, so a null entry is only reported after
            // the bytes have been copied.
            entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (out == null) {
            throw new IOException("The MediaStore took no " + name);
        }
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed even when a read or write fails, so the stream is not left open.
            out.close();
        }
        if (entry == null) {
            throw new IOException("The MediaStore took no " + name);
        }
        return entry;
    }
}

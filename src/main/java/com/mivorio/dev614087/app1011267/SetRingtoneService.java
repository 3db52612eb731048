/*
 * Handles each request on the IntentService worker thread, one at a time. The intent carries the
 * item, the asset folder for bundled items and the RingtoneManager sound type, and the type picks
 * both the public directory and the IS_* flags. On Android 10 and later MediaStore creates the
 * entry first and the audio is written through its output stream. On earlier versions the file is
 * written into the public directory and then registered by path. The default sound is set only
 * once a content URI exists.
 */
package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio to shared storage under the folder of its sound type, registers it with
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev614087.app1011267.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone, and any value other than notification or alarm is
        // stored under the Ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Guessed from the file name's extension only; when nothing is recognised, audio/mpeg
            // is stored instead.
            String mime = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Remote items are streamed from their URL, and others are read from the app's assets
            // under the given folder.
            InputStream in = item.isRemote() ? new URL(item.uri).openStream() : getAssets().open(folder + "/" + item.uri);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A failed insert yields null, and throwing sends control to the catch, so the default
            // is left unchanged and the result stays ERROR.
            if (uri == null)
                throw new IOException("not registered: " + name);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (Exception e) {
        }
        // Sent on success and on failure alike, as a local broadcast whose action is the prefix
        // plus RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /**
     * Closes both streams even when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}

/*
 * Copies a track into the public folder for its sound type, registers it in the media store with
 * that type's flags, and makes it the system default. Since Android Q the media store creates the
 * file from a relative path. Before that, the file is written at its full path, which goes into
 * the DATA column. Requests run one at a time on the IntentService worker thread.
 */
package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the public
 * folder of that kind, adds it to the media store and makes it the default. Broadcasts RINGTONE_SET,
 * or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.dev.app.hani.chakir.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless setRingtone returns normally, so a failure at any step, including a
        // missing AUDIO_ITEM, is reported the same way.
        String result = BROADCAST_ERROR;
        try {
            setRingtone(item, folder, type);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Ringtone not set", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only the three RingtoneManager types are accepted; any other value throws, and the
        // caller reports that as ERROR.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
        InputStream in;
        // Assets are opened relative to the folder extra when one is given, so folder "audio" with
        // uri "bell.mp3" opens "audio/bell.mp3". Anything containing "://" is read as a URL, and
        // everything else as a local path.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.uri.contains("://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The name is the last path segment, so "tones/bell.mp3" gives "bell.mp3"; it is used both
        // for the MIME guess and as the stored file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The guess comes from the extension alone; when it returns null, audio/mpeg is assumed.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the chosen type, and the copy is marked
        // as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the media store writes the file into the public folder itself
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // A missing row or a missing stream stops the request before any bytes are copied, and the
        // IOException becomes an ERROR broadcast.
        if (uri == null || out == null) {
            throw new IOException("Not added to the media store: " + name);
        }
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        // The default is set only after the whole copy has finished, so a failed copy never
        // becomes the default sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}

/*
 * Queues each download request on one worker thread and reports by local broadcast. A cancel is
 * not queued: onStartCommand records its time for the uri at once, and download compares that with
 * the request's TIMESTAMP before starting, before writing each chunk and after the transfer. The
 * body is written to toPath plus ".part" and renamed to toPath only when complete.
 */
package com.dev.app.hani.chakir;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files for AudioCacheService one at a time on its own thread, so that a CANCEL can reach
 * a running download. Reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with
 * the extras of the request.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.dev.app.example.player.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** When each uri was last cancelled; downloads asked for before that stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stored as Long.MAX_VALUE, which stops every request
            // for that uri, including ones sent later.
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
        } else if (intent != null) {
            worker.execute(() -> download(intent));
        }
        // Queued behind any download so the service is not stopped mid-transfer; stopSelf(startId)
        // does nothing if a newer command has arrived since.
        worker.execute(() -> stopSelf(startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued requests and interrupts the worker thread.
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled when a cancel for its uri carries a time at or after its own: a
        // cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request without TIMESTAMP uses 0, so any recorded cancel for its uri stops it.
        long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            reply("CANCELLED", request, null);
            return;
        }
        reply("DOWNLOADING", request, null);
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reply("ERROR", request, "HTTP " + connection.getResponseCode() + ": " + uri);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared: "text/html;
                // charset=UTF-8" is checked as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    reply("ERROR", request, type + ": " + uri);
                    return;
                }
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLength();
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long loaded = 0;
                    long reported = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(uri, timestamp)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        loaded += n;
                        // Progress goes out after each further 64 KiB or more: with full
                        // 16384-byte reads, at 65536, 131072 bytes and so on.
                        if (loaded - reported >= 65536) {
                            reported = loaded;
                            Intent progress = new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", loaded)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                            reply("PROGRESS", request, null, progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again because the loop ends the same way on a cancel as at end of stream; a
            // cancel arriving after the last read is caught here too.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                reply("CANCELLED", request, null);
            } else if (part.renameTo(new File(toPath))) {
                reply("DOWNLOADED", request, null);
            } else {
                reply("ERROR", request, "Can't write " + toPath);
            }
        } catch (IOException e) {
            // Any I/O failure, including one from the connection before the file was opened,
            // removes the partial file.
            part.delete();
            reply("ERROR", request, e.toString());
        }
    }

    private void reply(String what, Intent request, String errorMessage) {
        reply(what, request, errorMessage, new Intent());
    }

    private void reply(String what, Intent request, String errorMessage, Intent intent) {
        intent.setAction(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras are copied onto every reply, after any PROGRESS extras, so FROM_URI
        // and TIMESTAMP tell receivers which request it answers.
        intent.putExtras(request.getExtras());
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

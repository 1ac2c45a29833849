/*
 * Runs each download start on the IntentService worker thread, one at a time in arrival order.
 * CANCEL starts are caught in onStartCommand on the main thread and stored as timestamps in
 * cancelTimes, the only state both threads share. onHandleIntent checks those timestamps before
 * connecting, after every buffer read and once more after the streams close. Every download sends
 * DOWNLOADING, then PROGRESS broadcasts, then one of DOWNLOADED, CANCELLED or ERROR. All of them
 * are built by createBroadcast, so a receiver can match any of them by FROM_URI.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI to one path per start, in arrival order, and reports through local
 * broadcasts. The file is written under a temporary name and renamed once complete.
 */
public class FileDownloader extends IntentService {

    /**
     * Every extra read from a start intent or put on a broadcast is named by this prefix plus a
     * bare key such as FROM_URI or TO_PATH.
     */
    private static final String EXTRA_PREFIX = "com.Meldetra.djlealealemilo.viral.extra.";
    /**
     * A broadcast's action is this prefix plus a state name, for example the prefix followed by
     * PROGRESS, and receivers filter on that full action.
     */
    private static final String BROADCAST_PREFIX = "com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.";

    /**
     * Cancel the downloads of FROM_URI queued up to TIMESTAMP.
     */
    static final String ACTION_CANCEL = "com.Meldetra.djlealealemilo.viral.FileDownloader.action.CANCEL";

    /**
     * Progress broadcasts are sent at most this often, and once more at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Cancel timestamps by URI. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any start reaches onStartCommand or onHandleIntent, so
     * the broadcast helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService gives this name to its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled as it arrives, so it reaches the running download instead of waiting in
     * the queue behind it. It is still queued and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may still be inside an earlier
        // download, so a timestamp stored here is seen by that download's read loop at its next
        // buffer.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // A later cancel for the same URI replaces the earlier timestamp, and a cancel
                // without TIMESTAMP covers everything queued until now. Example: a cancel at 1500
                // stops downloads queued at 1000 or 1500 but not one queued at 2000.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent returns at once when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download queued at or before the last cancel of its URI is cancelled.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A URI that was never cancelled has no entry and is never treated as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or a CANCEL that onStartCommand already handled, ends here without any
        // broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // Without both a URI and a path nothing is downloaded and no broadcast is sent.
        if (fromUri == null || toPath == null) {
            return;
        }
        // A start without TIMESTAMP gets 0, so any cancel ever recorded for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            // A download cancelled while it waited in the queue reports CANCELLED without opening
            // a connection.
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(toPath);
        // The bytes go to the path with ".part" appended, so a complete older file at toPath stays
        // in place until the new one is finished.
        File temporaryFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status outside 200–299 becomes an
            // IOException, so the catch block reports ERROR with a message such as "HTTP 404 …".
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Text/HTML; charset=utf-8" becomes "text/html". Entries in the list therefore have
            // to be lower case to match.
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES may be
            // -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // The clock starts now, so the first throttled PROGRESS comes no sooner than 250 ms
            // into the copy.
            long lastProgressTime = System.currentTimeMillis();
            File directory = file.getParentFile();
            if (directory != null) {
                // The result of mkdirs is not checked. A missing directory shows up as an
                // IOException from FileOutputStream, which is reported as ERROR.
                directory.mkdirs();
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check comes before each write, so a cancel stops the copy at the next
                    // buffer. Breaking out still closes both streams through try-with-resources.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: with a buffer arriving every 100 ms, a broadcast goes out at 300
                    // ms, 600 ms and so on, because each one resets lastProgressTime.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // Checked again after the loop, so a cancel that arrives during the last read, or
            // after the input ends, still discards the partial file.
            if (isCancelled(fromUri, timestamp)) {
                temporaryFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // This final report always carries the full byte count, even when the throttle skipped
            // the last buffers.
            broadcastProgress(intent, progressBytes, totalBytes);
            // Any older file at the path is removed first. If the rename then fails, the path
            // holds nothing and the error is reported.
            file.delete();
            if (!temporaryFile.renameTo(file)) {
                throw new IOException("Unable to rename " + temporaryFile + " to " + file);
            }
            // DOWNLOADED repeats AUTOPLAY, false when the start lacked it, and forwards the
            // caller's AUTOPLAY_INTENT unchanged; this class never sends that pending intent
            // itself.
            Intent downloadedIntent = createBroadcast(intent, "DOWNLOADED");
            downloadedIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY",
                    intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloadedIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
            }
            broadcastManager.sendBroadcast(downloadedIntent);
        } catch (IOException e) {
            // HTTP status and content-type refusals come here too. The partial file is removed and
            // ERROR_MESSAGE falls back to toString, so it is never null.
            temporaryFile.delete();
            Intent errorIntent = createBroadcast(intent, "ERROR");
            errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(errorIntent);
        } finally {
            // finally also runs after the cancelled return inside try, so the connection is closed
            // on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the start intent.
     */
    private Intent createBroadcast(Intent startIntent, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // An intent's categories must all appear in a receiver's filter, so filters for these
        // broadcasts list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", startIntent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", startIntent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // AUDIO_CACHE_FILENAME is copied through unchanged and is null when the start had none.
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
                startIntent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent startIntent, String name) {
        broadcastManager.sendBroadcast(createBroadcast(startIntent, name));
    }

    private void broadcastProgress(Intent startIntent, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(startIntent, "PROGRESS");
        // Both values are sent as longs; TOTAL_BYTES is -1 when the length is unknown.
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}

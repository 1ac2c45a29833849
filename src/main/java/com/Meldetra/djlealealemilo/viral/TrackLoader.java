/*
 * Asks the audio cache for one URL and keeps that URL and its listener until a matching local
 * broadcast from the cache ends the load. load sends the request; the receiver registered in the
 * constructor answers through finish, which clears the pending pair so each load reports at most
 * once. release unregisters the receiver, and no callback comes after it.
 */
package com.Meldetra.djlealealemilo.viral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads one track at a time through the audio cache and answers from its broadcasts.
 */
final class TrackLoader {

    interface Listener {
        void onLoaded(TrackData track);

        /**
         * @param errorCode -1 a download error, -2 the download was cancelled, -3 the download
         *                  was refused (no network)
         */
        void onError(String errorMessage, int errorCode);
    }

    /**
     * These actions come from the audio cache rather than from FileDownloader, although the extras
     * use the same prefix.
     */
    private static final String BROADCAST_PREFIX = "com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.Meldetra.djlealealemilo.viral.extra.";

    private final Context context;
    private final AudioCacheApi audioCache;

    /**
     * The URL of the pending load and its listener; null when nothing is pending.
     */
    private String pendingUrl;
    /**
     * Null exactly when pendingUrl is null.
     */
    private Listener pendingListener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after finish or release, or that belong to a load already
            // replaced and finished, are ignored here.
            if (pendingUrl == null) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST_PREFIX + "DOWNLOADED").equals(action)
                    || (BROADCAST_PREFIX + "ALREADY_IN_CACHE").equals(action)) {
                // These two actions name the URL in FROM_URI and the file in TO_PATH; a broadcast
                // for any other URL leaves the load pending.
                if (pendingUrl.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                    finish().onLoaded(new TrackData(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                            intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
                }
            } else if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
                // A download error carries its message in the FILE extra.
                finish().onError(intent.getStringExtra(EXTRA_PREFIX + "FILE"), -1);
            } else if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
                // STATUS_CHANGE names the URL in FILE. Only a CANCELLED status ends the load;
                // DOWNLOADING and other statuses pass through.
                if (pendingUrl.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))
                        && CacheItem.AudioCacheDownloadStatus.CANCELLED.name().equals(
                        intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                    finish().onError(null, -2);
                }
            }
        }
    };

    TrackLoader(Context context, AudioCacheApi audioCache) {
        this.context = context;
        this.audioCache = audioCache;
        IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        intentFilter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        intentFilter.addAction(BROADCAST_PREFIX + "ERROR");
        intentFilter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        // The cache's broadcasts carry CATEGORY_DEFAULT, and a filter must list every category an
        // intent has for it to match.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * A new load replaces the pending one, whose listener is not told.
     */
    void load(AudioItem item, Listener listener) {
        pendingUrl = item.url;
        pendingListener = listener;
        // The pending pair is set before download is called, so a broadcast the call triggers
        // finds it. A refusal reports -3 before load returns.
        if (!audioCache.download(item.url, false, false, null)) {
            finish().onError(context.getString(R.string.unable_to_download_track), -3);
        }
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        pendingUrl = null;
        pendingListener = null;
    }

    private Listener finish() {
        // The listener is taken out before both fields are cleared and returned to the caller. A
        // listener that starts a new load from inside onLoaded or onError therefore keeps its new
        // pending pair.
        Listener listener = pendingListener;
        pendingUrl = null;
        pendingListener = null;
        return listener;
    }
}

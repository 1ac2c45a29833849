/*
 * Runs an Android service that keeps an in-memory map of cached audio items, keyed by source URI,
 * for one current cache file, and serves it through AudioCacheApi. Downloads, saves and loads are
 * started as FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater intents, and
 * four inner receivers act on those components' local broadcasts and rebroadcast AudioCache
 * events. Each started download adds a foreground hold and joins pendingDownloads. Its DOWNLOADED,
 * CANCELLED or ERROR broadcast releases the hold, and releasing the last one saves the map if
 * changed and removes the notification. Maps are shared by file name through a static table.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Meldetra.djlealealemilo.viral.CacheItem.AudioCacheDownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the downloader's local broadcasts. A broadcast is acted on only when its FROM_URI is
     * non-empty and either its AUDIO_CACHE_FILENAME equals currentFileName or the current map
     * already holds that URI. Downloads started for another cache file are therefore ignored here,
     * except DOWNLOADED, which is also forwarded to that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.AUDIO_CACHE_FILENAME");
            // A null file name counts as not current. Example: currentFileName "a" and extra "b"
            // give false, so only a URI already in cacheMap lets the event through.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH");
                    // Marks the item as downloading and records the URI as pending. Adding a URI
                    // that download() already added leaves the set unchanged, and the foreground
                    // counter is not raised here.
                    cacheMap.setStatus(fromUri, AudioCacheDownloadStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH", toPath);
                    // Rebroadcasts as the AudioCache DOWNLOADING event with the source URI and
                    // target path, for listeners of this service.
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // This block and the one under the !isCurrentFile test below can both run. A
                    // URI held in the current map but downloaded for another file updates this map
                    // and is also forwarded to that file.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH");
                        // The item is marked complete before its status is set to DOWNLOADED, so
                        // it is already complete by the time its status reads DOWNLOADED.
                        cacheMap.setComplete(fromUri, true);
                        cacheMap.setStatus(fromUri, AudioCacheDownloadStatus.DOWNLOADED);
                        // When the request asked for autoplay, the PendingIntent it carried is
                        // fired. A CanceledException, thrown when that intent was cancelled, is
                        // swallowed so the rest of the bookkeeping still runs.
                        if (intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Whether to release a foreground hold is decided before the URI is
                        // removed from pendingDownloads below, because isPending would return
                        // false afterwards.
                        boolean cancelForeground = isCurrentFile;
                        if (!cancelForeground && isPending(fromUri)) {
                            cancelForeground = true;
                        }
                        // pendingDownloads goes back to null once empty; isPending and
                        // addPendingDownload both handle null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Worked example: two started downloads give foregroundCount 2. The first
                        // completion lowers it to 1 and the notification stays. The second lowers
                        // it to 0, which saves the map if changed and calls stopForeground(true)
                        // to remove the notification.
                        if (cancelForeground) {
                            foregroundCount--;
                            // The clamp at zero keeps an extra release from leaving the counter
                            // negative, where a later single start would not bring it back above
                            // zero.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file, so record it there
                        String toPath = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH");
                        // Forwarding needs all three of file name, URI and path. If any is null or
                        // empty, the completion is not recorded in the other file.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // Starts AudioCacheUpdater with SET_DOWNLOADED. It copies every extra
                            // of the downloader broadcast, including any autoplay extras, and adds
                            // the file name, KEY as the URI and PATH as the target path.
                            // AudioCacheUpdaterReceiver listens for the matching updater actions,
                            // keyed by KEY.
                            Intent setDownloadedIntent = new Intent(
                                    "com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            setDownloadedIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.PATH", toPath);
                            // startForegroundService lets the start be made from the background on
                            // newer Android versions; ContextCompat falls back to startService on
                            // older ones.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0; with both at 0 the bar is drawn empty.
                    long progress = intent.getLongExtra("com.Meldetra.djlealealemilo.viral.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Meldetra.djlealealemilo.viral.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH");
                    // Shows only the last path segment. "/cache/a.mp3" gives "a.mp3". "C:\x\b.mp3"
                    // has no '/', so the backslash search gives "b.mp3". "c.mp3" is shown whole,
                    // and a null path shows empty text.
                    String filename = "";
                    if (toPath != null) {
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            filename = toPath.substring(separatorIndex + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // The shared builder is updated in place and posted under the same id that
                    // startForeground uses, so it replaces the foreground notification. Byte
                    // counts are narrowed to int for setProgress, which keeps only their low 32
                    // bits.
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) totalBytes, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(fromUri))) {
                    // Unlike DOWNLOADED, a cancelled download is removed from pendingDownloads
                    // only when it holds a foreground slot, and nothing is rebroadcast here.
                    cacheMap.setStatus(fromUri, AudioCacheDownloadStatus.CANCELLED);
                    boolean cancelForeground = isCurrentFile;
                    if (!cancelForeground && isPending(fromUri)) {
                        cancelForeground = true;
                    }
                    if (cancelForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, AudioCacheDownloadStatus.ERROR);
                    // A non-empty downloader message is rebroadcast as the FILE extra of the
                    // AudioCache ERROR event. Otherwise broadcastError sends the same event with
                    // an empty FILE.
                    String errMessage = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.ERROR_MESSAGE");
                    if (errMessage != null && errMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILE", errMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as for DOWNLOADED and CANCELLED: one foreground slot is
                    // freed, and freeing the last one saves the map if changed and drops the
                    // notification.
                    boolean cancelForeground = isCurrentFile;
                    if (!cancelForeground && isPending(fromUri)) {
                        cancelForeground = true;
                    }
                    if (cancelForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the save started by startSaver. Broadcasts are matched against savingFileName, so
     * results for any other file are ignored. Each of the three outcomes clears savingFileName,
     * which allows the next save of that same file, and then starts the loader for pendingFileName
     * if it names a file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Meldetra.djlealealemilo.viral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording the save time makes hasPendingChanges false until a later status
                    // change or load sets lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader already clears pendingFileName when it starts that name. The
                        // explicit reset also covers the case where startLoader skipped because
                        // that file was already loading.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts for two kinds of load. A plain load of the current file is
     * started through startLoader and tracked by loadingFileName. A merge load is started by
     * mergeCache, marked by the MERGE_AND_DELETE extra and not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one and delete its file
                        boolean deleted = false;
                        // Nothing is merged and nothing is broadcast in two cases: the loaded name
                        // is the current file, or no map is stored under it in cacheMaps.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap itemCache = getCacheMap(filename);
                            if (itemCache != null) {
                                // The loaded map takes over the service listeners. When it is a
                                // different object, merge is called on it with the current map. It
                                // then becomes the current map and is stored under
                                // currentFileName, so the merged result is what the next save
                                // writes for the current file.
                                itemCache.deleteListener = deleteListener;
                                itemCache.statusListener = statusListener;
                                if (itemCache != cacheMap && cacheMap != null) {
                                    itemCache.merge(cacheMap);
                                }
                                cacheMap = itemCache;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The merged file is deleted in the background with an
                                // empty callback, so a failed delete is not reported.
                                File file = getFileStreamPath(filename);
                                String fromPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(fromPath);
                                }
                                // Marking the name as not found makes later mergeCache calls for
                                // it return at once. Removing its map from cacheMaps leaves only
                                // the current file's entry holding the merged data.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Setting lastChangeTime makes hasPendingChanges true, so the merged
                            // map is written by the next saveIfChanged or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // When the load came through startLoader, selectCache runs while
                        // loadingFileName still holds this name. If no map is stored under it,
                        // selectCache's own startLoader call is skipped by the same-name check;
                        // loadingFileName is cleared only afterwards. With load true, merge is
                        // called on the loaded map with the in-memory one before the switch.
                        selectCache(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                // Cancellation is reported only for the tracked plain load. Clearing
                // loadingFileName lets a later startLoader for the same file run again.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                // For a merge load, a missing file is remembered in preferences so mergeCache will
                // not ask for it again; nothing is broadcast.
                if (intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast. A plain load's error is
                // rebroadcast without a message, and its tracking name is cleared.
                if (!intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads forwarded to another cache file. Each result is
     * keyed by the KEY extra. A key still in pendingDownloads releases one foreground slot the
     * same way the downloader receiver does, and releasing the last one saves the map if changed
     * and drops the notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.PATH");
                    if (intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a pending key also frees a
                    // foreground slot, after the broadcast. If the downloader receiver already
                    // handled the URI because the current map holds it, the key is no longer
                    // pending here, so the slot is not freed twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Size argument given to every AudioCacheMap this service creates: in the field initializer,
     * in selectCache and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one hold, which a DOWNLOADED, CANCELLED or ERROR broadcast for a pending
     * download later releases. Repeated calls reuse the same notification id, so there is one
     * foreground notification, and PROGRESS updates overwrite it.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores or removes a map in the static table shared by every instance in the process. A null
     * or empty name is ignored. A null map removes the entry, since ConcurrentHashMap rejects null
     * values. The table is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap itemCache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (itemCache != null) {
            cacheMaps.put(filename, itemCache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes notfound_<filename> = true to the private AudioCacheService preferences; this is the
     * flag mergeCache checks. apply writes asynchronously, and nothing in this service clears the
     * flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skipped for an empty name, a null map, or a save of the same file already in flight. The
     * intent carries only the file name, so the map is first published under that name in
     * cacheMaps. savingFileName is set so AudioCacheSaverReceiver accepts the result. A save of a
     * different file replaces savingFileName, and the earlier save's result is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            saverIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the map stored under filename the current one. With no stored map, an empty map with
     * the service listeners is created, registered, and a loader is started for the name. With a
     * stored map, its listeners are replaced and, when load is true, merge is called on it with
     * the previous current map. currentFileName is updated in both cases.
     */
    private void selectCache(String filename, boolean load) {
        AudioCacheMap itemCache = getCacheMap(filename);
        if (itemCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            itemCache.deleteListener = deleteListener;
            itemCache.statusListener = statusListener;
            if (load && cacheMap != null && itemCache != cacheMap) {
                itemCache.merge(cacheMap);
            }
            cacheMap = itemCache;
        }
        currentFileName = filename;
    }

    /**
     * Called when the last foreground hold is released and from onDestroy. It saves the current
     * file only when hasPendingChanges is true.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Tells listeners that the requested URI is already on disk at path, in place of a download.
     */
    private void notifyAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI", uri);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // True when the cache changed after it was last saved
    private boolean hasPendingChanges() {
        // Example: a status change at time 5000 after a save at 4000 gives true; the next accepted
        // SAVED broadcast stamps a later lastSaveTime and it turns false. Both start at 0, so a
        // fresh instance reports no changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and every progress update, on the
     * audio_cache channel created in onCreate. Later callers overwrite its content text and
     * progress in place.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and goes back to null when the last URI is removed, so null means
     * no pending downloads.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Name of the cache file whose map is in cacheMap; empty until setCurrentFile or selectCache
     * picks one.
     */
    private String currentFileName = "";
    /**
     * Name of a file to load once the running save ends, read by AudioCacheSaverReceiver; empty
     * when none.
     */
    private String pendingFileName = "";
    /**
     * File name of the plain load in flight, empty when none. It is set in startLoader and used to
     * ignore duplicate starts and loader broadcasts for other files.
     */
    private String loadingFileName;
    /**
     * File name of the save in flight, empty when none. It is set in startSaver and matched by
     * AudioCacheSaverReceiver.
     */
    private String savingFileName;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional in-process listener that also receives every status change when set.
     */
    private AudioCacheApi.AudioCacheStatusListener callback;
    /**
     * Turns the map's delete results into DELETED or error broadcasts. It is declared before
     * cacheMap because field initializers run in order, and the cacheMap initializer needs it
     * non-null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map before any file is selected. statusListener is declared after this line, so this
     * map gets it only in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Every status change stamps lastChangeTime, which is what makes hasPendingChanges true. It
     * then broadcasts STATUS_CHANGE with the enum name and the key, and forwards to callback when
     * one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChange(String key, AudioCacheDownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.STATUS", status.name());
            intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (callback != null) {
                callback.onStatusChange(key, status);
            }
        }
    };
    // URIs whose downloads keep the service in the foreground
    private Set<String> pendingDownloads;
    /**
     * Millisecond timestamps compared by hasPendingChanges. lastChangeTime is set on status
     * changes and loads; lastSaveTime is set when a save of the tracked file succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of foreground holds taken by started downloads and not yet released; clamped at zero
     * on release.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Maps by cache file name. The table is static, so it outlives a single service instance
     * within the process, and it is created on first putCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * This and the following setters forward to the current map, and do nothing after onDestroy
     * has set cacheMap to null.
     */
    @Override
    public final void setItemProgressStatus(String uri, int progress, AudioCacheDownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, AudioCacheDownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets an item as complete or incomplete.
     */
    @Override
    public final void setItemComplete(String uri, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setComplete(uri, complete);
        }
    }

    /**
     * Download without autoplay nor overwrite.
     *
     * @see #download
     */
    @Override
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or that file is already loading.
     * Loader broadcasts for the name are matched against loadingFileName in
     * AudioCacheLoaderReceiver. Plain startService is used here, unlike the saver and updater
     * starts.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null uri, or no pending set, gives false.
     */
    final boolean isPending(String uri) {
        if (pendingDownloads != null && uri != null && pendingDownloads.contains(uri)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the downloader to cancel a queued or running download.
     */
    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are sent to the downloader; other states, unknown URIs
        // and a null map do nothing. The request carries a timestamp and currentFileName as
        // AUDIO_CACHE_FILENAME, the extra the downloader receiver compares with currentFileName.
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                AudioCacheDownloadStatus status = cacheMap.getStatus(uri);
                if (status == AudioCacheDownloadStatus.QUEUED ||
                        status == AudioCacheDownloadStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.Meldetra.djlealealemilo.viral.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI", uri);
                    intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Ask to download specified item.
     *
     * @param overwrite      overwrite, don't check existing cache
     * @param autoplay       sends autoplay intent after download
     * @param autoplayIntent intent to trigger autoplay
     * @return true if started, already pending or already in cache
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, before any cache or network check. A second
        // request therefore neither starts another download nor takes another foreground hold.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite false, a cached entry whose file still exists is reported as READY
            // and ALREADY_IN_CACHE instead of being downloaded. If the file is gone, the code
            // falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, AudioCacheDownloadStatus.READY);
                    notifyAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Without a connection nothing is queued and false is returned, as it is for a null or
            // empty uri or a null map.
            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(uri, AudioCacheDownloadStatus.QUEUED);
                // The cache directory is created if absent. The map then assigns the item a file
                // name, and the item's full target path is read back from the map.
                String dirPath = cacheMap.getCachePath();
                File dir = new File(dirPath);
                dir.mkdirs();
                String filename = cacheMap.createFilename(uri);
                cacheMap.setFilename(uri, filename);
                String path = cacheMap.getPath(uri);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI", uri);
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH", path);
                // The downloader is asked for audio content and given text/html as an unacceptable
                // MIME type. The current file name goes with the request as AUDIO_CACHE_FILENAME.
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Meldetra.djlealealemilo.viral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground hold is taken only for a download that is started, since only its
                // DOWNLOADED, CANCELLED or ERROR broadcast releases it.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Adding the URI marks it pending. This both guards against a second start and
                // lets its completion broadcast release the hold taken above.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // On success the item is marked incomplete and READY, and DELETED is
                        // broadcast. On failure an error with the unable_to_delete_file message
                        // and the path is broadcast.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setComplete(key, false);
                                    cacheMap.setStatus(key, AudioCacheDownloadStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        cacheMap.setComplete(key, false);
                        cacheMap.setStatus(key, AudioCacheDownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            selectCache(filename, false);
        }
    }

    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences preferences = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notfound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (notfound) {
                return;
            }
            if (!filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
                loaderIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Saves the current cacheMap under filename, so callers must call it before switching maps, as
     * setCurrentFile does.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Gets cache path where CacheService stores cache.
     *
     * @return path
     */
    @Override
    public final String getCachePath() {
        // This getter and the ones below fall back to an empty string, false or CacheItem.empty()
        // once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final String getItemDirectory(String key) {
        if (cacheMap != null) {
            return cacheMap.getDirectory(key);
        }
        return "";
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager and the notification manager are set up before any receiver is
        // registered, since the receivers and listeners use both.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. This one uses the audio_cache id that the
        // notification builder targets, with low importance and no lights, vibration, badge or
        // lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the AudioCacheMap.EMPTY value is replaced with a fresh one. Either way the
        // status listener is attached here, because the field initializer ran before
        // statusListener was assigned.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once with LocalBroadcastManager, so only in-process
        // broadcasts reach it. The filters include CATEGORY_DEFAULT, and an intent matches a
        // filter only if every one of its categories is in the filter.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Meldetra.djlealealemilo.viral.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The in-flight names start empty here, since their fields are declared without
            // initializers and the empty string stands for no operation in flight.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map may still be held in cacheMaps; it then no longer
        // holds references to this destroyed service's listeners.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Meldetra.djlealealemilo.viral.AudioCache.action.START")) {
        } else if (action.equals("com.Meldetra.djlealealemilo.viral.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.Meldetra.djlealealemilo.viral.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName  != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.Meldetra.djlealealemilo.viral.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Meldetra.djlealealemilo.viral.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Meldetra.djlealealemilo.viral.extra.AUTOPLAY_INTENT");
            this.download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Meldetra.djlealealemilo.viral.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI");
            this.deleteItem(uri);
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // it is explicitly started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    /**
     * The broadcast helpers below send events only within this process through
     * LocalBroadcastManager, each tagged with CATEGORY_DEFAULT; this one carries the loaded file
     * name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI", url);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FROM_URI", url);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: the FILE extra is empty and no ERROR_MESSAGE is set, unlike
     * broadcastErrorMessage, which fills both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String errMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.ERROR_MESSAGE", errMessage);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by its file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Meldetra.djlealealemilo.viral.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}

/*
 * Declares the calls a client bound to the audio cache service can make: setting a URI's download
 * status, progress and completion, starting, cancelling or deleting downloads, choosing and
 * merging cache index files, and looking up paths and items by key. Status changes reach clients
 * through the nested listener.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the clients bound to it.
 */
public interface AudioCacheApi {

    /**
     * Invoked with the item's key and its new download status.
     */
    interface AudioCacheStatusListener {
        void onStatusChange(String key, CacheItem.AudioCacheDownloadStatus status);
    }

    void setItemProgressStatus(String uri, int progress, CacheItem.AudioCacheDownloadStatus status);

    void setItemStatus(String uri, CacheItem.AudioCacheDownloadStatus status);

    void setItemProgress(String uri, int progress);

    void setItemComplete(String uri, boolean complete);

    boolean startDownload(String uri);

    void cancelDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String key);

    void setCurrentFile(String filename);

    void mergeCache(String filename);

    String getCachePath();

    String getItemPath(String key);

    String getItemDirectory(String key);

    boolean isCached(String key);

    boolean containsItem(String key);

    CacheItem getCacheItem(String key);
}

package com.Meldetra.djlealealemilo.viral;

/**
 * One entry of the audio cache: where its file is, how far its download got.
 */
public class CacheItem {

    public enum AudioCacheDownloadStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public String directory = "";
    public AudioCacheDownloadStatus status = AudioCacheDownloadStatus.READY;
    public int progress;
    public boolean complete;

    /**
     * A fresh item that belongs to no map, returned for keys that are not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.Meldetra.djlealealemilo.viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Meldetra.djlealealemilo.viral.CacheItem.AudioCacheDownloadStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    /**
     * The map held in memory for the file is updated when there is one, else the one in the file,
     * else a new one. SAVED carries the start intent's extras on, autoplay among them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.KEY");
        String path = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.PATH");
        File file = getFileStreamPath(filename);
        Intent broadcastIntent;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setComplete(key, true);
            map.setStatus(key, AudioCacheDownloadStatus.DOWNLOADED);
            map.write(file);
            broadcastIntent = new Intent("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent = new Intent("com.Meldetra.djlealealemilo.viral.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

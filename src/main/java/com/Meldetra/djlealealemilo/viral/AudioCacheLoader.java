/*
 * Runs on the IntentService worker thread. It reads the named app file into a new AudioCacheMap
 * sized by AudioCacheService.defaultCacheSize and passes the map to AudioCacheService.putCacheMap
 * under that filename. It then reports the outcome as a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map and registers it with AudioCacheService under
 * that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename),
                    AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.Meldetra.djlealealemilo.viral.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag goes back out unchanged, or false when the start intent lacked
        // it, so the receiver gets it along with the filename.
        broadcastIntent.putExtra("com.Meldetra.djlealealemilo.viral.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Meldetra.djlealealemilo.viral.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

/*
 * Drives AudioCacheService through its public methods and started intents inside a ServiceHost,
 * and checks its work by the local broadcasts it sends and by the cache files left in app storage.
 * One receiver, registered for LOADED, SAVED, ERROR and DOWNLOADED, turns each broadcast into a
 * short "ACTION name" string in the received list. runUntil waits until an expected string is
 * there and then consumes it. setUp runs before every test: it writes the first cache file with
 * one complete entry and selects it, so each test begins with that file current. tearDown deletes
 * all three files and clears their in-memory maps through putCacheMap, so no state carries from
 * one test into the next.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.Meldetra.djlealealemilo.viral.CacheItem.AudioCacheDownloadStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache index files, run through AudioCacheService and its receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    /**
     * Shared start of every action and extra name used here: extras add "extra." after it, and
     * actions add "AudioCache.action." or "AudioCache.broadcast.".
     */
    private static final String PREFIX = "com.Meldetra.djlealealemilo.viral.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Index 0 is the file made current in setUp, index 1 is written only by the tests that need
     * it, and index 2 gets truncated content; tearDown clears all three.
     */
    private static final String[] NAMES = {"cache-first", "cache-second", "cache-broken"};
    /**
     * Loopback URIs: the tests mark entries complete, or send a DOWNLOADED broadcast for them; no
     * test here fetches them.
     */
    private static final String FIRST_URI = "http://127.0.0.1/first.mp3";
    private static final String SECOND_URI = "http://127.0.0.1/second.mp3";

    private ServiceHost host;
    private AudioCacheService service;
    /**
     * Broadcasts seen so far, as "ACTION name"; runUntil removes the one it waits for, so an entry
     * left behind is a broadcast nobody expected.
     */
    private final List<String> received = new ArrayList<>();

    // Notes "LOADED name": the action's last part, then FILENAME or FROM_URI
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String name = intent.getStringExtra(EXTRA + "FILENAME");
            // For an action ending in ".broadcast.LOADED" with FILENAME "cache-first" this adds
            // "LOADED cache-first"; with no FILENAME it falls back to FROM_URI, and with neither
            // the text ends in "null", which is what the "ERROR null" checks match.
            received.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + (name != null ? name : intent.getStringExtra(EXTRA + "FROM_URI")));
        }
    };

    @Before
    public void setUp() throws IOException {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "ERROR", "DOWNLOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is created and before the first select, so
        // the LOADED broadcast from setUp is caught.
        LocalBroadcastManager.getInstance(host.application).registerReceiver(receiver, filter);
        service = host.service(AudioCacheService.class);
        // Each test starts with the first file loaded and current
        writeCacheFile(NAMES[0], FIRST_URI);
        select(NAMES[0]);
    }

    @After
    public void tearDown() {
        for (String name : NAMES) {
            file(name).delete();
            // Passing null clears the map held under that name, so the next test reads from disk
            // instead of reusing this test's map.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private File file(String name) {
        return host.application.getFileStreamPath(name);
    }

    private void writeCacheFile(String name, String... uris) throws IOException {
        // Max size 0 and no delete listener; each URI gets a generated file name and is marked
        // complete, so isCached reports it once the file is loaded.
        AudioCacheMap map = new AudioCacheMap(0, null);
        for (String uri : uris) {
            map.setFilename(uri, map.createFilename(uri));
            map.setComplete(uri, true);
        }
        map.write(file(name));
    }

    private Intent serviceIntent(String action) {
        // The explicit component sends the intent straight to AudioCacheService; the action is
        // PREFIX plus "AudioCache.action." and the given name, e.g. "SAVE_CACHE".
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.application, AudioCacheService.class);
    }

    // Runs the services until the broadcast came (taken off the list), every start is delivered and
    // the file, if any, is gone
    private void runUntil(final String broadcast, final File deleted) {
        // All three checks must hold at once: no started service still waiting, the given file
        // gone, and the broadcast present; remove comes last, so the broadcast is only consumed
        // once the other two hold.
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(host.application).peekNextStartedService() == null
                        && (deleted == null || !deleted.exists()) && received.remove(broadcast);
            }
        });
    }

    private void select(String name) {
        service.setCurrentFile(name);
        runUntil("LOADED " + name, null);
    }

    @Test
    public void setCurrentFileLoadsTheFileOrFailsWhenItIsMissing() {
        // setUp loaded the first file, so its URI is cached; the second file was never written, so
        // switching to it ends in an ERROR with no name.
        assertTrue(service.isCached(FIRST_URI));
        service.setCurrentFile(NAMES[1]);
        runUntil("ERROR null", null);
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsItBack() throws IOException {
        // Marking the new item complete and downloaded changes the map, so ONLY_IF_CHANGED lets
        // the first save go through.
        service.setItemComplete(SECOND_URI, true);
        service.setItemStatus(SECOND_URI, AudioCacheDownloadStatus.DOWNLOADED);
        Intent save = serviceIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(save);
        runUntil("SAVED " + NAMES[0], null);
        // The file read back holds the new entry, and the save ran in AudioCacheSaver, which
        // posted a foreground notification.
        assertTrue(AudioCacheMap.read(file(NAMES[0]), 0).isCached(SECOND_URI));
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
        // Unchanged since, the same start saves nothing
        host.start(save);
        assertNull(shadowOf(host.application).peekNextStartedService());
        // Clearing the in-memory map makes LOAD_CACHE read the file again; with no FILENAME extra
        // it loads the current file and answers LOADED for the first name.
        AudioCacheService.putCacheMap(NAMES[0], null);
        host.start(serviceIntent("LOAD_CACHE"));
        runUntil("LOADED " + NAMES[0], null);
    }

    @Test
    public void mergeCacheTakesInTheOtherFileOnce() throws IOException {
        writeCacheFile(NAMES[1], SECOND_URI);
        service.mergeCache(NAMES[1]);
        // runUntil also waits until the second file no longer exists, so the merge removes the
        // file it took in.
        runUntil("LOADED " + NAMES[1], file(NAMES[1]));
        assertTrue(service.isCached(FIRST_URI) && service.isCached(SECOND_URI));
        // A merged file is not asked for again
        service.mergeCache(NAMES[1]);
        assertNull(shadowOf(host.application).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnEarlierFileIsRecordedInThatFile() throws IOException {
        // Switching away from the first file saves it, and the test waits for that SAVED before
        // going on.
        service.setCurrentFile(NAMES[1]);
        runUntil("SAVED " + NAMES[0], null);
        // As after a restart, only the file holds the earlier cache
        AudioCacheService.putCacheMap(NAMES[0], null);
        // The download target sits in the cache directory under the URI's last path segment.
        String path = new File(service.getCachePath(), "second.mp3").getPath();
        // Imitates the downloader's broadcast for a download made for the first file while the
        // second one is current; AUTOPLAY and its PendingIntent ask for playback once the download
        // is recorded.
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(
                new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", SECOND_URI)
                .putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", NAMES[0])
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.application, 0,
                        new Intent("cachefiles.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        // The filter lists only AudioCache's DOWNLOADED, not the downloader's, so this waits for
        // the service's own answer, which has no FILENAME and is keyed by FROM_URI.
        runUntil("DOWNLOADED " + SECOND_URI, null);
        // The autoplay PendingIntent was sent, as the first broadcast the application recorded.
        assertEquals("cachefiles.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // Recording into a file other than the current one goes through AudioCacheUpdater, which
        // ran in the foreground.
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
        // Selecting the first file again shows the entry was written there, with the path given in
        // TO_PATH.
        select(NAMES[0]);
        assertTrue(service.isCached(FIRST_URI) && service.isCached(SECOND_URI));
        assertEquals(path, service.getItemPath(SECOND_URI));
    }

    @Test
    public void malformedAndMissingFilesAreNotMerged() throws IOException {
        // A file cut off in the middle of an entry
        Files.write(file(NAMES[2]).toPath(), "[{\"key\":\"".getBytes("UTF-8"));
        // Loading the truncated file by name fails with an ERROR that carries no name.
        host.start(serviceIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", NAMES[2]));
        runUntil("ERROR null", null);
        // Merged, it and a missing file are passed over; the reload queues after them
        service.mergeCache(NAMES[2]);
        service.mergeCache(NAMES[1]);
        // The reload is started after both merges, so once its LOADED arrives they have been
        // handled; the empty list then shows neither merge sent a broadcast, and the broken file
        // is still in place.
        host.start(serviceIntent("LOAD_CACHE"));
        runUntil("LOADED " + NAMES[0], null);
        assertTrue(received.isEmpty() && file(NAMES[2]).exists() && service.isCached(FIRST_URI));
        // The missing one is flagged: not asked for even once it appears
        writeCacheFile(NAMES[1], SECOND_URI);
        service.mergeCache(NAMES[1]);
        assertNull(shadowOf(host.application).peekNextStartedService());
    }
}

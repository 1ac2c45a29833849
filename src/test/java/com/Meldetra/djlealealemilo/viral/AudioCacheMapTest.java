/*
 * Checks AudioCacheMap on its own, without services: eviction past the maximum size, merging, and
 * unique file names. A map of max size 2 must evict the least recently used complete entry and
 * delete its file. merge must let the other map's items replace this map's. createFilename must
 * not hand out a name already in use. The delete listener records each deletion as "key path
 * result", so the eviction test can compare the whole list. After each test, the files that store
 * may have created in the cache directory are removed.
 */
package com.Meldetra.djlealealemilo.viral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.Meldetra.djlealealemilo.viral.CacheItem.AudioCacheDownloadStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache index rules that the download jobs rest on: eviction, merge and file names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * FIRST and SECOND differ only in their directory, so both want the name a.mp3; THIRD wants
     * b.mp3.
     */
    private static final String FIRST = "http://example.com/one/a.mp3";
    private static final String SECOND = "http://example.com/two/a.mp3";
    private static final String THIRD = "http://example.com/b.mp3";

    private final List<String> deletions = new ArrayList<>();
    /**
     * Max size 2: a third complete entry forces exactly one eviction.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            deletions.add(key + " " + path + " " + result);
        }
    });

    @After
    public void deleteFiles() {
        for (String name : new String[]{"a.mp3", "a-1.mp3", "b.mp3"}) {
            new File(map.getCachePath(), name).delete();
        }
    }

    @Test
    public void pastMaxSizeTheLeastRecentlyUsedEntryAndItsFileGo() throws IOException {
        store(FIRST);
        File second = store(SECOND);
        // Reading the first entry leaves the second the least recently used
        map.getItem(FIRST);
        // After the read, FIRST is newer than SECOND; storing THIRD goes past two entries and
        // evicts SECOND, whose file is deleted with the result true.
        store(THIRD);
        assertEquals(Arrays.asList(SECOND + " " + second + " true"), deletions);
        assertFalse(second.exists());
        assertFalse(map.contains(SECOND));
        assertTrue(map.isCached(FIRST));
        assertTrue(new File(map.getPath(FIRST)).exists());
    }

    @Test
    public void mergeCopiesTheOtherEntriesInAndTheirItemsWin() {
        AudioCacheMap other = new AudioCacheMap(0, null);
        map.setStatus(FIRST, ERROR);
        other.setStatus(FIRST, DOWNLOADED);
        other.setProgress(SECOND, 50);
        // FIRST's ERROR is replaced by the other map's DOWNLOADED, and SECOND, which is only in
        // the other map, is added with its progress of 50.
        map.merge(other);
        assertEquals(DOWNLOADED, map.getStatus(FIRST));
        assertEquals(50, map.getItem(SECOND).progress);
    }

    @Test
    public void fileNamesAreUniqueInTheMap() {
        assertEquals("a.mp3", map.createFilename(FIRST));
        map.setFilename(FIRST, "a.mp3");
        // An entry keeps its own name
        assertEquals("a.mp3", map.createFilename(FIRST));
        // a.mp3 is taken by FIRST, so SECOND gets "-1" before the extension; with a-1.mp3 taken
        // too, a third URI ending in a.mp3 gets "-2".
        assertEquals("a-1.mp3", map.createFilename(SECOND));
        map.setFilename(SECOND, "a-1.mp3");
        assertEquals("a-2.mp3", map.createFilename("http://example.com/three/a.mp3"));
    }

    // A downloaded entry whose file is in the cache directory
    private File store(String key) throws IOException {
        map.setFilename(key, map.createFilename(key));
        map.setComplete(key, true);
        File file = new File(map.getPath(key));
        // The cache directory is created first, so it is there in a fresh test environment;
        // createNewFile must then report a new file, which shows no earlier run left it behind.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }
}

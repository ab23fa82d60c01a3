/*
 * Checks AudioCacheMap on its own: capacity eviction, which deletes the evicted entry's file and
 * reports the removal to a listener when one is given; load of an index file that does not exist;
 * and that a save with a cancelled checker keeps the index saved before it. Robolectric supplies
 * the application whose files the load and save calls use.
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates a real empty file at the path the map makes for the key, records that path and marks
     * the entry downloaded, so eviction has a file on disk to delete.
     */
    private File cachedFile(AudioCacheMap map, String key) throws Exception {
        File file = new File(map.createPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(key, file.getPath());
        map.setDownloaded(key, true);
        return file;
    }

    @Test
    public void pastItsCapacityTheOldestEntryIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records key, path and success flag of each removal as one
        // string.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File oldest = cachedFile(map, "http://127.0.0.1/a.mp3");
        cachedFile(map, "http://127.0.0.1/b.mp3");

        // A third key pushes the map past its two entries, and the assertions below show that a,
        // added first, is the one dropped.
        map.setState("http://127.0.0.1/c.mp3", CacheItem.CacheState.QUEUED);

        assertFalse(map.contains("http://127.0.0.1/a.mp3"));
        assertTrue(map.contains("http://127.0.0.1/b.mp3"));
        assertFalse(oldest.exists());
        assertEquals(List.of("http://127.0.0.1/a.mp3 " + oldest.getPath() + " true"), deleted);

        // without a listener the file still goes
        AudioCacheMap quiet = new AudioCacheMap(1, null);
        // Capacity 1 here, so the second key evicts the first at once.
        File file = cachedFile(quiet, "http://127.0.0.1/a.mp3");
        quiet.setState("http://127.0.0.1/b.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(file.exists());
    }

    @Test
    public void loadOfAMissingFileThrowsFileNotFound() throws Exception {
        try {
            new AudioCacheMap().load(app, "absent.dat", new CancelChecker());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cancelledSaveLeavesTheFileAsItWas() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setState("http://127.0.0.1/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // This first save, with a live checker, writes DOWNLOADED for the key.
        map.save(app, "index.dat", new CancelChecker());
        map.setState("http://127.0.0.1/a.mp3", CacheItem.CacheState.ERROR);
        CancelChecker cancelled = new CancelChecker();
        cancelled.cancel();

        // The checker is already cancelled, so this save must not overwrite index.dat: loading it
        // still gives DOWNLOADED, not the later ERROR.
        map.save(app, "index.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "index.dat", new CancelChecker());
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("http://127.0.0.1/a.mp3"));
    }
}

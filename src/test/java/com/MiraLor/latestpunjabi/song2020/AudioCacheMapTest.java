/*
 * Exercises AudioCacheMap under Robolectric with a map of two items. Its DeleteListener records
 * "key success" strings, and createFile makes real files in the map's directory.
 */
package com.MiraLor.latestpunjabi.song2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));

    /**
     * The file name is set first so getPath can resolve it. createNewFile fails the test if a file
     * of that name already exists.
     */
    private File createFile(String key, String fileName) throws IOException {
        map.setFileName(key, fileName);
        File file = new File(map.getPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException {
        File a = createFile("a", "a.mp3");
        File b = createFile("b", "b.mp3");
        // The get makes "a" the most recently used, leaving "b" as the eldest.
        map.getItem("a");

        // The third key makes the size 3, which passes 2, so "b" is evicted and its file deleted,
        // reported as "b true".
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(map.hasEntry("b"));
        assertTrue(map.hasEntry("a") && map.hasEntry("c"));
    }

    @Test
    public void mergeTakesCopiesOfTheOtherItemsOverOwnOnes() {
        map.setCached("own", true);
        map.setCached("both", true);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("both", CacheItem.Status.ERROR);

        map.merge(other);
        // Changing other after the merge must not reach map, because merge copied the items.
        other.setCached("both", true);

        assertTrue(map.isCached("own"));
        // other's "both" replaced the own item whole: status ERROR and cached false.
        assertEquals(CacheItem.Status.ERROR, map.getItem("both").getStatus());
        assertFalse(map.isCached("both"));
    }

    @Test
    public void newFileNamesAreFreeAndPathsLeadBackToTheirKeys() throws IOException {
        // The query is dropped together with the rest of the path, so the last segment is
        // "song.mp3".
        assertEquals("song.mp3", map.createFileName("http://host/a/song.mp3?x=1"));
        createFile("first", "song.mp3");

        assertEquals("song_1.mp3", map.createFileName("http://host/b/song.mp3"));
        assertEquals("first", map.getKey(map.getPath("first")));
        assertEquals("", map.getKey(new File(map.getDirectory(), "other.mp3").getPath()));
    }
}

/*
 * Robolectric tests of how the audio cache service keeps its map in files: saving, loading,
 * merging an old file, and recording a download against the file that was current when the
 * download began. Each test binds the service and drives it either by direct calls or by started
 * intents. It then runs the worker the service launched (saver, loader, downloader or updater) and
 * checks the broadcast reply and the map as reloaded from app storage. Started services wait in
 * the shadow application's queue, so tests pop or peek that queue to reach the intent they need to
 * run.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends AudioTestSupport {

    /**
     * Action prefixes for broadcasts sent by the saver and the loader themselves, used where a
     * test expects their own ERROR rather than the service's.
     */
    private static final String SAVER = "com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.";
    private static final String LOADER = "com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.";

    /**
     * Reloads a saved file into a fresh map sized like the service default, so assertions see what
     * reached disk rather than live service state.
     */
    private AudioCacheMap stored(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(app.getFileStreamPath(fileName));
        return map;
    }

    @Test
    public void saveCacheWritesTheCurrentFileOnlyWhenChanged() throws Exception {
        AudioCacheService service = bindCache();
        service.setCurrentFile("save.cache", false);
        // Discards the service started by the file switch, so the next queued start is the one
        // triggered by SAVE_CACHE.
        shadowOf(app).getNextStartedService();
        service.setStatus("http://a/b.mp3", CacheItem.CacheStatus.QUEUED);
        Intent save = new Intent("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        // The first request finds the QUEUED change and runs the saver; the SAVED broadcast names
        // the file, and the reloaded map holds the QUEUED status.
        service.onStartCommand(save, 0, 1);
        runStarted(AudioCacheSaver.class);
        assertEquals("save.cache", awaitBroadcast(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.QUEUED, stored("save.cache").getCacheItem("http://a/b.mp3").status);

        // With ONLY_IF_CHANGED set and nothing changed since the last save, a repeat request
        // starts no saver at all.
        service.onStartCommand(save, 0, 2);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void setCurrentFileLoadsAndSwitches() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("http://a/loaded.mp3", "/music/loaded.mp3");
        map.save(app.getFileStreamPath("load.cache"));
        AudioCacheService service = bindCache();
        service.setStatus("http://a/before.mp3", CacheItem.CacheStatus.READY);

        // Switching empties the in-memory entries at once, while the loader runs only later.
        service.setCurrentFile("load.cache", false);
        assertFalse(service.containsItem("http://a/before.mp3"));
        // An entry set between the switch and the load must survive the load, being merged with
        // what the file held.
        service.setStatus("http://a/meanwhile.mp3", CacheItem.CacheStatus.QUEUED);
        runStarted(AudioCacheLoader.class);

        assertEquals("load.cache", awaitBroadcast(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/loaded.mp3", service.getFilePath("http://a/loaded.mp3"));
        assertTrue(service.containsItem("http://a/meanwhile.mp3"));
        // getCacheMap is keyed by file name, and the map registered under load.cache holds the
        // entry added before loading.
        assertTrue(AudioCacheService.getCacheMap("load.cache").contains("http://a/meanwhile.mp3"));
    }

    @Test
    public void missingOrUnreadableCacheFileIsAnError() throws Exception {
        record(LOADER + "ERROR");
        AudioCacheService service = bindCache();
        service.setCurrentFile("missing.cache", false);
        runStarted(AudioCacheLoader.class);
        // A file that doesn't exist makes the service broadcast its ERROR.
        assertNotNull(awaitBroadcast(CACHE + "ERROR"));

        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken.cache"))) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        // The loader is started directly with a file whose bytes are not a saved map; it answers
        // with its own ERROR naming that file.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "broken.cache"));
        assertEquals("broken.cache", awaitBroadcast(LOADER + "ERROR").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void saverWithoutMapAnswersError() {
        record(SAVER + "ERROR");
        // No map is registered under this name, so the saver has nothing to write and reports
        // ERROR naming the file.
        run(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unknown.cache"));
        assertEquals("unknown.cache", awaitBroadcast(SAVER + "ERROR").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath("http://a/old.mp3", "/music/old.mp3");
        File oldFile = app.getFileStreamPath("old.cache");
        old.save(oldFile);
        AudioCacheService service = bindCache();
        service.setCurrentFile("current.cache", false);
        shadowOf(app).getNextStartedService();
        service.setStatus("http://a/current.mp3", CacheItem.CacheStatus.READY);

        // MERGE_AND_DELETE folds old.cache into the current map instead of switching to it; LOADED
        // still names the merged file.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("old.cache", awaitBroadcast(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/old.mp3", service.getFilePath("http://a/old.mp3"));
        assertTrue(service.containsItem("http://a/current.mp3"));
        assertTrue(AudioCacheService.getCacheMap("current.cache").contains("http://a/old.mp3"));
        // After the merge, no map stays registered under the old file's name.
        assertEquals(null, AudioCacheService.getCacheMap("old.cache"));
        // The old file is removed asynchronously, so the test polls until it is gone.
        await(() -> !oldFile.exists());
        // After the merge, the preference keyed by "notfound_" plus the old file name is set to
        // true.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadTaggedWithAnotherFileIsRecordedThere() throws Exception {
        String uri = serve("/elsewhere.mp3", "audio/mpeg", "sound");
        AudioCacheService service = bindCache();
        service.setCurrentFile("first.cache", false);
        shadowOf(app).getNextStartedService();
        assertTrue(service.download(uri));
        service.setCurrentFile("second.cache", false);
        // Queue order: first the downloader intent from download(), then the loader started by the
        // switch, which is dropped next.
        Intent download = shadowOf(app).getNextStartedService();
        shadowOf(app).getNextStartedService();

        run(FileDownloader.class, download);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The updater records the result in first.cache, the file the download was tagged with, so
        // the live map for second.cache never gains the uri.
        Intent update = runStarted(AudioCacheUpdater.class);

        assertEquals(uri, awaitBroadcast(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        CacheItem item = stored("first.cache").getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The path the updater was given becomes the stored item's file path.
        assertEquals(update.getStringExtra(EXTRA + "PATH"), item.filePath);
        assertFalse(service.containsItem(uri));
    }
}

/*
 * Robolectric tests of the cache service as a bound client sees it, plus AudioCacheMap used on its
 * own. Service tests download a served file through the helper and then check lookups, broadcasts,
 * deletion and LRU eviction. Map tests build maps directly to check eviction with pinning, merging
 * and generated file names. The status test relies on broadcasts landing in received in the same
 * order as the calls that caused them.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AudioTestSupport {

    @Test
    public void boundClientReadsTheCache() throws Exception {
        // The percent-encoded space in the URI becomes an underscore in the stored file name, as
        // the path and display-name checks show.
        String uri = serve("/read/", "audio/mpeg", "sound") + "first%20talk.mp3";
        AudioCacheService service = bindCache();
        download(service, uri);

        assertTrue(service.containsItem(uri));
        assertTrue(service.isCached(uri));
        assertEquals(new File(service.getCacheDirectory(), "first_talk.mp3").getPath(), service.getFilePath(uri));
        assertEquals("first_talk.mp3", service.getDisplayName(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertFalse(service.containsItem("http://localhost/other.mp3"));
        // An unknown key still yields an item, whose filePath is empty rather than null.
        assertEquals("", service.getCacheItem("http://localhost/other.mp3").filePath);
    }

    @Test
    public void stateChangesAreBroadcast() {
        AudioCacheService service = bindCache();
        service.setStatus("k1", CacheItem.CacheStatus.QUEUED);
        service.setProgress("k1", 40, CacheItem.CacheStatus.DOWNLOADING);
        service.setPinned("k1", true);
        service.setProgress("k1", 70);
        // Each of the four calls broadcasts one STATUS_CHANGE, so the wait ends at exactly four
        // intents.
        await(() -> received.size() == 4);

        for (Intent intent : received) {
            assertEquals(CACHE + "STATUS_CHANGE", intent.getAction());
            assertEquals("k1", intent.getStringExtra(EXTRA + "FILE"));
        }
        assertEquals("QUEUED", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // The last setProgress passes no status, and DOWNLOADING carries over from the earlier
        // call.
        assertEquals("DOWNLOADING", received.get(3).getStringExtra(EXTRA + "STATUS"));
        CacheItem item = service.getCacheItem("k1");
        assertTrue(item.pinned);
        assertEquals(70, item.progress);
    }

    @Test
    public void downloadedUriIsAlreadyInCache() throws Exception {
        String uri = serve("/again.mp3", "audio/mpeg", "sound");
        AudioCacheService service = bindCache();
        download(service, uri);

        // A uri that is already downloaded returns true but starts nothing; the service broadcasts
        // ALREADY_IN_CACHE with the existing path and sets the status to READY.
        assertTrue(service.download(uri));
        Intent already = awaitBroadcast(CACHE + "ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(uri), already.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertEquals(null, shadowOf(app).getNextStartedService());
        // Nothing is downloaded, so the service stays out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = serve("/gone.mp3", "audio/mpeg", "sound");
        String stuck = serve("/stuck.mp3", "audio/mpeg", "sound");
        AudioCacheService service = bindCache();
        download(service, uri);
        download(service, stuck);
        File file = new File(service.getFilePath(uri));

        assertTrue(service.delete(uri));
        assertEquals(file.getPath(), awaitBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // A successful delete unpins the item and resets its status to READY.
        assertFalse(service.getCacheItem(uri).pinned);
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);

        // A folder that is not empty can't be deleted.
        File blocked = new File(service.getFilePath(stuck));
        // Replaces the cached file with a non-empty folder, which a plain file delete can't
        // remove.
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "inside").createNewFile());
        // delete still returns true here; the failure arrives as an ERROR broadcast naming the
        // path, and the item stays pinned.
        assertTrue(service.delete(stuck));
        assertEquals("Unable to delete file " + blocked.getPath(), awaitBroadcast(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.getCacheItem(stuck).pinned);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network reported, delete returns false.
        assertFalse(service.delete(stuck));
    }

    @Test
    public void leastRecentlyUsedUnpinnedEntriesAreEvicted() throws Exception {
        String oldest = serve("/oldest.mp3", "audio/mpeg", "sound");
        String kept = serve("/kept.mp3", "audio/mpeg", "sound");
        AudioCacheService service = bindCache();
        download(service, oldest);
        download(service, kept);
        // Downloads leave items pinned; unpinning only oldest makes it the sole evictable
        // file-backed entry.
        service.setPinned(oldest, false);
        File file = new File(service.getFilePath(oldest));

        // Two downloads plus defaultCacheSize() - 2 keys fill the map exactly, so nothing has been
        // evicted yet.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) {
            service.setStatus("key" + i, CacheItem.CacheStatus.READY);
        }
        assertTrue(service.containsItem(oldest));
        // One entry past capacity evicts the least recently used unpinned entry, which is oldest.
        // Its file is deleted and DELETED is broadcast, while the pinned kept and the newer key0
        // remain.
        service.setStatus("one too many", CacheItem.CacheStatus.READY);

        assertEquals(file.getPath(), awaitBroadcast(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.containsItem(oldest));
        assertTrue(service.containsItem(kept));
        assertTrue(service.containsItem("key0"));
    }

    @Test
    public void evictionWithoutFileReportsNothingAndLeavesPinned() {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records every eviction it is told about.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
        map.setPinned("a", true);
        map.setStatus("b", CacheItem.CacheStatus.READY);
        map.setStatus("c", CacheItem.CacheStatus.READY);
        map.getCacheItem("b");
        // With a pinned, the unpinned b and c give way to newer entries, leaving only a and d.
        map.setStatus("d", CacheItem.CacheStatus.READY);

        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertFalse(map.contains("c"));
        assertTrue(map.contains("d"));
        // The evicted entries had no file path, so the listener never fires.
        assertTrue(deleted.isEmpty());
    }

    @Test
    public void mergeTakesTheOtherMapsEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("shared", "/mine");
        map.setStatus("only mine", CacheItem.CacheStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("shared", "/theirs");
        other.setStatus("only theirs", CacheItem.CacheStatus.DOWNLOADED);

        // On a shared key the other map's value wins, and keys only this map had are kept.
        map.mergeFrom(other);

        assertEquals("/theirs", map.getFilePath("shared"));
        assertTrue(map.contains("only mine"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getCacheItem("only theirs").status);
    }

    @Test
    public void generatedFileNamesAreDistinct() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.generateFileName("http://a/x/talk.mp3");
        map.setFilePath("http://a/x/talk.mp3", first);
        String second = map.generateFileName("http://b/y/talk.mp3");

        // Once a name is stored for a uri, generating again returns the same name.
        assertEquals(first, map.generateFileName("http://a/x/talk.mp3"));
        assertNotEquals(first, second);
        // A different uri with the same base name gets a -1 suffix before the extension.
        assertTrue(second.endsWith("talk-1.mp3"));
        assertTrue(first.startsWith(map.getDirectory()));
    }
}

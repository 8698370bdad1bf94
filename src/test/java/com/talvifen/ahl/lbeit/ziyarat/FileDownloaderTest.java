/*
 * Drives AudioCacheService downloads end to end against the loopback server: each test asks the
 * bound service for a download, runs the FileDownloader start the app recorded, and waits for the
 * cache broadcasts. The first test follows a good download through progress, the file on disk, the
 * cache item's status and pin, the autoplay PendingIntent and the saver run. The second serves an
 * HTML type and expects an error and no file. The third removes the network and expects no start
 * at all.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AudioTestSupport {

    @Test
    public void downloadEndsDownloadedPinnedAutoplayedAndSaved() throws Exception {
        String uri = serve("/audio/ziyarat.mp3", "audio/mpeg", "ID3 sound");
        record("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.PROGRESS");
        AudioCacheService service = bindCache();
        // Any start request queued by setCurrentFile is taken off the queue, so the runStarted
        // below sees the FileDownloader request first.
        service.setCurrentFile("download.cache", false);
        shadowOf(app).getNextStartedService();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.download(uri, false, true, autoplay));
        Intent request = runStarted(FileDownloader.class);
        assertEquals("audio/*", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        awaitBroadcast(CACHE + "DOWNLOADED");

        assertNotNull(find(CACHE + "DOWNLOADING"));
        Intent progress = find("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.PROGRESS");
        // The body "ID3 sound" is 9 UTF-8 bytes, so the first progress broadcast reports 9 of 9.
        assertEquals(9L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(9L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = service.getFilePath(uri);
        assertEquals("ID3 sound", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The autoplay PendingIntent fires as an ordinary broadcast, which Robolectric records on
        // the application, not on the local broadcast manager.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The save happens only once its queued start is run here, and the request must carry the
        // file name given to setCurrentFile.
        assertEquals("download.cache", runStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        awaitBroadcast(CACHE + "SAVED");
    }

    @Test
    public void refusedContentTypeEndsInError() throws Exception {
        String uri = serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        AudioCacheService service = bindCache();

        assertTrue(service.download(uri));
        runStarted(FileDownloader.class);

        assertTrue(awaitBroadcast(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        // getFilePath still names a path for the URI, but the refused type must leave no file
        // there.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        AudioCacheService service = bindCache();

        assertFalse(service.download("http://localhost/none.mp3"));
        assertEquals(null, shadowOf(app).getNextStartedService());
        // The service did not go to the foreground either, and the queue of start requests stays
        // empty.
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }
}

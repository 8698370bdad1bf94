/*
 * Marks one download finished in a named audio cache file on a foreground IntentService worker.
 * When AudioCacheService holds a map for that name, the changes land in that in-memory map too;
 * otherwise a private copy is read from the file or started empty. Requests with any other action
 * are ignored and get no answer.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file, else a new one) and the file is written. Answers SAVED, or ERROR, with the request's
 * extras, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A private map has no listener or delete callback, so the setters below notify no
                // one and evictions go unreported.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.load(file);
                }
            }
            cacheMap.setFilePath(key, intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.PATH"));
            // setFilePath already added the entry; pinning it keeps later trims from evicting it.
            cacheMap.setPinned(key, true);
            // Status comes last, so a listener on a registered map sees DOWNLOADED only once path
            // and pin are set.
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Reached only when any existing file was read without error, so an unreadable file is
            // never overwritten.
            cacheMap.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

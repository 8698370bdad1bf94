/*
 * Persists a registered audio cache map on a foreground IntentService worker and reports SAVED or
 * ERROR as a local broadcast. The map comes from AudioCacheService.getCacheMap, and the answer
 * carries only FILENAME, while the loader and updater copy every request extra.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and answers
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from the updater's id 3, so each service shows its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The saver and the updater are started as foreground services, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service is in the foreground before the first intent is
        // handled.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // With no map for the name, the result stays ERROR and no file is written.
        if (cacheMap != null) {
            try {
                // AudioCacheMap.save is synchronized, so changes made to the map meanwhile wait
                // until the write ends.
                cacheMap.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

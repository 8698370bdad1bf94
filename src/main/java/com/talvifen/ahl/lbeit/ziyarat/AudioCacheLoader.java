/*
 * Loads a saved audio cache map on an IntentService worker thread and reports the outcome as a
 * local broadcast whose action ends in the result word. The name is resolved in the app's private
 * files directory and parsed by AudioCacheMap.load.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and answers
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. The request's
 * extras, MERGE_AND_DELETE among them, come back with every answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                // No delete callback is given, so entries trimmed during the load lose their files
                // without any report.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cacheMap.load(file);
                    AudioCacheService.registerCacheMap(fileName, cacheMap);
                    result = "LOADED";
                } catch (IOException e) {
                    // The result stays ERROR and the answer is still sent.
                    e.printStackTrace();
                }
            }
        }
        Intent answer = new Intent("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra back lets the receiver match the answer to its request.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

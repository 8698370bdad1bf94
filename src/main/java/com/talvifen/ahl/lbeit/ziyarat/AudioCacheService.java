/*
 * Keeps an in-memory map of cached audio items for one named cache file, and coordinates the
 * background services that load and save that map, download files into it, and update other cache
 * files. Requests arrive as actions in onStartCommand or as calls through the binder returned by
 * onBind. The work is handed by intent to AudioCacheLoader, AudioCacheSaver, FileDownloader or
 * AudioCacheUpdater, and their results come back as local broadcasts to the four inner receivers,
 * which update item status and re-broadcast events under this class's own action names. Cache maps
 * pass between this service and those helpers through the static cacheMaps registry, keyed by
 * cache file name. Each download started here raises activeDownloads and keeps the service in the
 * foreground; each matching end broadcast lowers it, and at zero the map is saved if it changed
 * and the notification is removed.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service and as a started service; the public AudioCacheApi methods act on
 * the current map in cache and return empty defaults (empty string, false, CacheItem.empty()) once
 * onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * SharedPreferences file used by markNotFound; each entry's key is the prefix below followed
     * by a cache file name, for example "notfound_" + "a.cache" gives "notfound_a.cache".
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_KEY_PREFIX_NOT_FOUND = "notfound_";

    /**
     * Registry shared by every instance and by the helper services that look maps up by file name;
     * it is created lazily by registerCacheMap, so getCacheMap must allow for it being null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map that all item calls act on; setCurrentFile and the merge branch of the loader
     * receiver replace it, and it is registered in cacheMaps under currentFileName.
     */
    AudioCacheMap cache;
    /**
     * Name under which the current map is saved and loaded; download puts it into each request so
     * FileDownloaderReceiver can tell whether a later broadcast belongs to this map.
     */
    String currentFileName = "";
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Stamped on each status change and after each load, and compared with lastSaveTime in
     * hasChangesSinceSave; both start at 0, so a fresh service reports no unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name
     * until the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; startLoader refuses the same name again until the
     * loader receiver clears it.
     */
    private String loadingFileName;

    /**
     * A cache file name to load once the running save ends; the saver receiver starts its loader
     * on any save outcome, and startLoader clears it when it starts that name directly.
     */
    private String pendingSaveName = "";

    /**
     * Each receiver is registered in onCreate only while its field is null and unregistered and
     * nulled in onDestroy, so none is registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every notify method and both listeners send through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Number of downloads started by download() that have not yet reported an end; it is clamped
     * back to 0 whenever it drops to 0 or below, so extra end broadcasts cannot make it negative.
     */
    private int activeDownloads;
    /**
     * URIs of downloads this service is waiting on; created lazily, and reset to null whenever it
     * becomes empty, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, so state set on it (content text, progress) stays until it is set
     * again; download clears the text, PROGRESS broadcasts set text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;
    /**
     * Given to each map made current here; turns the map's deletion results into a DELETED
     * broadcast or an ERROR broadcast carrying the file path in the message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                notifyDeleted(fileName, filePath);
            } else {
                notifyErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Attached to whichever map is current; turns each item status change into a STATUS_CHANGE
     * broadcast carrying the status enum name and the item key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            // Stamping here makes every status change count as unsaved, because
            // hasChangesSinceSave compares this time with lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.STATUS", status.name());
            intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    public AudioCacheService() {
        // No field initializer sets cache, so this branch always runs at construction; the map
        // gets its statusListener only later, in onCreate.
        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
    }

    /**
     * The size argument passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground so that each download passing this point is matched by
        // one decrement in the receivers.
        activeDownloads++;
        // Every download uses the same notification id, so repeated calls replace the one shown
        // notification instead of adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored; a null map removes the entry, which also keeps null values
     * out of the ConcurrentHashMap, since that map rejects them.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Records in SharedPreferences that a cache file was merged away or missing; apply() writes
     * asynchronously, so the flag may not be on disk when this returns.
     */
    static private void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREFS_KEY_PREFIX_NOT_FOUND + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Skips empty names, a null map, and a name that is already being saved.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0
                || cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name before
        // the saver starts.
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME", fileName);
        // Set before the service starts; if the saver never reports back, further saves of this
        // name are skipped until onCreate or onDestroy resets the guard.
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when none is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves the current map under the given name even when it differs from currentFileName, and
     * regardless of unsaved changes.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under fileName current, wiring the service's callbacks into it; if
     * none is registered, a new empty map is registered and a load of that file is started.
     */
    final void setCurrentFile(String fileName, boolean mergeWithCurrent) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
        if (newCache == null) {
            // No cache registered under this name yet: start with an empty one and load it
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            AudioCacheService.registerCacheMap(fileName, cache);
            // currentFileName still holds the old name here, as it is updated only at the end of
            // this method; the loader receiver later calls setCurrentFile again with merging once
            // LOADED arrives for the new name.
            startLoader(fileName);
        } else {
            // A map built elsewhere gets the service's callbacks, so its deletions and status
            // changes reach this service's broadcasts.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Merging is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (mergeWithCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when a download is already pending, when the file is already cached and present
     * on disk, or when a new download was started; returns false for a null cache or empty URI, or
     * when there is no network.
     */
    public final boolean download(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending is reported as success without a second download and without
        // another foreground count.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // If the item is already downloaded or ready then don't start another download
        if (!overWrite && cache.isCached(fromUri)) {
            // A cached entry whose file has gone from disk falls through and is downloaded again.
            String toPath = cache.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // The READY status also goes through statusListener, so it stamps lastChangeTime
                // and broadcasts STATUS_CHANGE before ALREADY_IN_CACHE.
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                notifyAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Give up if no network connection is available
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }

        // Keep the service in the foreground while downloads are running. This comes after the
        // returns above, as only a download that goes on is tracked and lowers the count again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        // QUEUED is set before the intent is sent, so listeners see the item queued before any
        // DOWNLOADING broadcast from the downloader.
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        // The generated name is stored as the item's path and read back for TO_PATH, so the
        // downloader writes to exactly the path getFilePath later returns.
        String localPath = cache.generateFileName(fromUri);
        cache.setFilePath(fromUri, localPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY", autoplay);
        // The cache file name the download belongs to; if currentFileName changes before the
        // download ends, DOWNLOADED is forwarded to AudioCacheUpdater instead of being applied to
        // the current map.
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The intent always carries OVERWRITE false; the overWrite argument only decides whether
        // the already-cached check above is skipped.
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.OVERWRITE", false);
        // Lists text/html as a MIME type the downloader is told not to accept.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.talvifen.ahl.lbeit.ziyarat.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // Also added again when DOWNLOADING arrives; ArraySet keeps one entry per URI, so the
        // double add does not matter.
        addPendingDownload(fromUri);
        return true;
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Skips empty names and a name that is already loading; the guard is set before the loader
     * service starts.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load started directly also satisfies a queued one for the same name, so the saver
        // receiver will not start it a second time.
        if (fileName.equals(pendingSaveName)) {
            pendingSaveName = "";
        }
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when no specific text is
     * available.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 give true; a SAVED broadcast at 6000 sets
     * lastSaveTime and gives false until a later status change or load stamps a newer time.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate; low importance, ongoing, and
            // alerting once, so progress updates replace the notification silently.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * False for a null name and when no download is pending, since the set is nulled once empty.
     */
    final boolean isPending(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a null cache or empty name, when there is no network connection, or when
     * the item is not cached; it returns true otherwise, before an asynchronous delete has
     * finished, so a failure there arrives only as an ERROR broadcast.
     */
    public final boolean delete(final String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }

        if (!ConnectivityUtils.isConnected() || !cache.isCached(fileName)) {
            return false;
        }

        final String filePath = cache.getFilePath(fileName);
        // An item recorded without a path has no file to remove and counts as done, with its state
        // left unchanged.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        File file = new File(filePath);
        // An existing file is deleted by FileDeleteTask; pin and status change only after it
        // reports success, together with a DELETED broadcast.
        if (file.exists()) {
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cache.setPinned(fileName, false);
                        cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                        notifyDeleted(fileName, filePath);
                    } else {
                        notifyErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
            fileDeleteTask.execute(filePath);
        } else {
            // With no file on disk, the item is unpinned and set to READY immediately, and no
            // DELETED broadcast is sent.
            cache.setPinned(fileName, false);
            cache.setStatus(fileName, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    public final CacheItem getCacheItem(String fileName) {
        // Returns CacheItem.empty() rather than null once the service has been destroyed.
        return cache != null ? cache.getCacheItem(fileName) : CacheItem.empty();
    }

    public final boolean containsItem(String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }

    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getDisplayName(String key) {
        return cache != null ? cache.getDisplayName(key) : "";
    }

    final void notifyLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hides the download notification from the lock screen and keeps it from showing a
            // badge, lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensure we have a cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        // The constructor's map has no statusListener until this line; setCurrentFile and the
        // loader's merge branch attach it to each map they make current.
        cache.statusListener = statusListener;

        // Result broadcasts from FileDownloader, used for status updates, the progress
        // notification and the foreground count.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // A new registration clears any guard left over, so the first save and load of this
            // instance are never refused.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast arriving during teardown can act on
        // the map being released below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard here lets the final saveIfChanged call below start even if a save
            // of the same name was still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map if it changed; startSaver has already registered it in cacheMaps,
        // so the saver can still reach it after cache is set to null below.
        saveIfChanged();
        if (cache != null) {
            // The map stays in the static registry, so its callbacks are cut to keep it from
            // calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared with equals on the result of getAction; START and SET_ITEM only
        // start the service, and an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFileName; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false the map is saved unconditionally; with true it is saved
            // only if a change was stamped after the last SAVED.
            boolean onlyIfChanged = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.talvifen.ahl.lbeit.ziyarat.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds after all clients have
        // unbound.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired only when AUTOPLAY is set; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending URI lowers the foreground count; otherwise the download was
                    // already counted off elsewhere, so DOWNLOADED is only re-broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        // Lowering the count to zero saves any pending changes and removes the
                        // foreground notification; stopForeground(true) removes the notification
                        // as well as the foreground state.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.KEY");
                // Cancellations and errors from the updater only release a pending URI and its
                // foreground count; no broadcast is sent for them.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; each one is applied to the current map when it was
     * requested for currentFileName or when the current map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUDIO_CACHE_FILENAME");
            // Compared by value with the AUDIO_CACHE_FILENAME that download() put into the
            // request; a missing extra never matches.
            boolean fileNameMatches = fileName != null && fileName.equals(currentFileName);
            if ("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    // Re-adds the URI so downloads that another component started for this map are
                    // tracked as pending too.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH");

                    // A finished download is pinned and marked DOWNLOADED; both changes pass
                    // through statusListener and so count as unsaved.
                    cache.setPinned(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URI is removed from the set below; reading it afterwards
                    // would always miss the pending entry and the count would never be lowered.
                    boolean appDownload = fileNameMatches || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    notifyDownloaded(fromUri, toPath);
                    // Only downloads counted here lower activeDownloads, so a download started
                    // elsewhere cannot end the foreground state early.
                    if (appDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

                // The download belongs to another cache file: let the updater record it there
                if (!fileNameMatches) {

                    String toPath = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH");
                    // Nothing is forwarded when the download named no cache file or lacks a key or
                    // path; this return ends onReceive.
                    if (fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                        return;
                    }
                    Intent updateIntent = new Intent("com.talvifen.ahl.lbeit.ziyarat.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    // Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT, then
                    // adds KEY and PATH, which AudioCacheUpdaterReceiver reads back from its
                    // result broadcasts.
                    updateIntent.putExtras(intent.getExtras());
                    updateIntent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.KEY", fromUri);
                    updateIntent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.PATH", toPath);

                    // If the URI was also handled in the block above, it is no longer pending, so
                    // the updater's later SAVED only re-broadcasts DOWNLOADED and does not lower
                    // the count twice.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.talvifen.ahl.lbeit.ziyarat.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH");
                    // Shows only the last path segment, split at '/' or, if there is none, at '\';
                    // for example "/files/audio/track1.mp3" shows "track1.mp3", and a path with
                    // neither separator is shown whole.
                    String displayName = "";
                    if (path != null) {
                        displayName = path;
                        int index = displayName.lastIndexOf('/');
                        if (index < 0) {
                            index = displayName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayName = displayName.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // As in DOWNLOADED, only downloads for this cache file or pending ones lower
                    // the count.
                    if (fileNameMatches || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is passed on with the URI; otherwise the generic
                    // error broadcast, which has no URI, is sent.
                    if (message != null && message.length() > 0) {
                        notifyErrorMessage(fromUri, message);
                    } else {
                        notifyError();
                    }
                    if (fileNameMatches || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results; a plain load makes the loaded map current, and a
     * MERGE_AND_DELETE load folds another cache file into the current one and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean deleted = false;
                        // A merge-and-delete of the current file itself, or of a name with no
                        // registered map, does nothing and sends no LOADED broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                            if (cacheMap != null) {

                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusListener = statusListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes current, so the result holds both.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                // The merged map is registered under the current name, keeping the
                                // registry and cache pointing at the same map for the next save.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, cache);
                                // The merged file is looked up in the app's private files
                                // directory and deleted in the background; the delete result is
                                // not checked.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // The file is flagged as not found and dropped from the registry,
                                // so its name no longer leads to the merged-away map.
                                markNotFound(AudioCacheService.this, fileName);
                                deleted = true;
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (deleted) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // The loaded map registered under this name replaces the current one, with
                        // the old current map merged into it.
                        setCurrentFile(fileName, true);

                        if (fileName.equals(pendingSaveName)) {
                            pendingSaveName = "";
                        }
                        // Stamped after the switch so the merged map counts as unsaved; LOADED
                        // results for names that are neither current nor merge loads are ignored.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
                // Cancellations, errors and missing files are reported only for the load this
                // service is tracking in loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only flagged as not found; no error is
                // broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talvifen.ahl.lbeit.ziyarat.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored and leave the current map unchanged.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the save tracked in savingFileName; results for any
     * other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the map as saved, so hasChangesSinceSave stays false until the next
                    // change is stamped.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";
                    // A queued load is started once the save has finished, whatever its outcome.
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        startLoader(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and are saved by the next saveIfChanged.
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        startLoader(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            } else if ("com.talvifen.ahl.lbeit.ziyarat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FILENAME");
                // A failed save is reported through the generic error broadcast, and its changes
                // also stay unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        startLoader(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            }
        }
    }
}

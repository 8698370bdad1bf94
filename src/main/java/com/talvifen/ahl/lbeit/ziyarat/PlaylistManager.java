/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * answers each with a local broadcast. Each step writes its ManagerStatus both to a volatile field
 * and to shared preferences, so the static is* helpers can read it from any context. The playlist
 * from a successful load or expansion is kept in a static field that expand and save read; without
 * one, expand ends in ERROR_EXPANDING and save in ERROR_SAVING. A cancel request is handled on the
 * main thread in onStartCommand, which flags the running handler or expander that the worker
 * checks between steps.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} that loads, expands and saves playlists on a worker thread and reports
 * the results through local broadcasts.</p>
 */
public class PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate and kept for the service's life; LocalBroadcastManager delivers only
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * setStatus also persists it so the static is* helpers can read it without an instance.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Assigned before each load or save so onStartCommand and onDestroy can mark it cancelled from
     * the main thread.
     */
    private volatile Playlist.FileHandler fileLoader;
    /**
     * Assigned before expanding so a cancel request on the main thread can reach it.
     */
    private volatile Playlist.Expander expander;

    /**
     * The name given to IntentService names its worker thread.
     */
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * name of the shared preferences that hold the manager status.
     */
    private static final String PREFERENCES_NAME =
            "com.talvifen.ahl.lbeit.ziyarat.Audioplayer_1590185222_b5ad6d47cd.PlaylistManager";

    //region Action Constants
    /**
     * action: load a playlist from a file.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * action: save the current playlist to a file.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * action: cancel a running load or expansion.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * broadcast action
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * broadcast action
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * broadcast action
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * broadcast action
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * broadcast action
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    //endregion

    //region Extras Constants
    /**
     * name of the playlist file to load or save.
     */
    protected static final String EXTRA_FILENAME =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.FILENAME";
    /**
     * Max age of the saved playlist data; an older playlist is deemed 'stale'. 0 disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * string-array resource id of the files used when expanding a playlist.
     */
    protected static final String EXTRA_FILES_RES_ID =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.FILES_RES_ID";
    /**
     * string-array resource id of the titles used when expanding a playlist.
     */
    protected static final String EXTRA_TITLES_RES_ID =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * string-array resource id of the descriptions used when expanding a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * string-array resource id of the track types used when expanding a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * true when the playlist should be saved after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * name of the manager status sent with error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.STATUS";

    /**
     * id of the playlist a broadcast refers to.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.PLAYLIST_ID";
    //endregion

    /**
     * Creates an intent that makes this service load the playlist from the given file, without an age limit.
     *
     * @param context the Context used to address this service.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        // A file name in the app's private files directory, resolved by FileHandler.load.
        intent.putExtra(EXTRA_FILENAME, filename);
        // The explicit 0 disables the staleness check. Without this extra, onHandleIntent falls
        // back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. On cancel or a FAILED
     * handler no new status is set, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        // Stays null on every path that does not reach FRESH.
        Playlist playlist = null;
        // Replaces any handler left by an earlier request on this instance.
        fileLoader = new Playlist.FileHandler();
        try {
            // Taken before loading so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            // A missing file throws FileNotFoundException, which the first handler below catches
            // before the general IOException one.
            fileLoader.load(this, filename);
            // FAILED means the text was not JSON or lacked id, tracks or timestamp; the caller
            // then sends PLAYLIST_NOT_LOADED with status LOADING.
            if (fileLoader.isCancelled() || (fileLoader.state == Playlist.FileHandler.State.FAILED))
                return playlist;
            // timestamp is the save time that FileHandler.save wrote into the file.
            long ageMillisecs = now - fileLoader.timestamp;
            // With maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds the
            // limit and the playlist is STALE.
            if ((maxAge > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAge))) {
                // saved playlist is older than allowed (or dated in the future)
                setStatus(ManagerStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(fileLoader, this, (byte) 0);
            // FRESH is stored before AudioService.onPlaylistLoaded runs, so anything reading the
            // status during that call sees FRESH.
            setStatus(ManagerStatus.FRESH);
            // AudioService is notified before currentPlaylist is replaced and before the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // no saved playlist file exists
            setStatus(ManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // Covers read failures other than a missing file.
            setStatus(ManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored value must be a ManagerStatus constant
     * name, or valueOf throws IllegalArgumentException.
     */
    static ManagerStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN also covers a preferences store with no STATUS key yet, as before the first
        // request.
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( (prefs != null) && (prefs.contains("STATUS"))) {
            status = ManagerStatus.valueOf(prefs.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A method rather than a field so the static action constants can use it regardless of
     * declaration order.
     */
    public static String getActionPrefix() {
        return "com.talvifen.ahl.lbeit.ziyarat.Audioplayer_1590185222_b5ad6d47cd.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets code outside the service supply the playlist a later expand or save request works
        // on; the field is shared by all instances.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING. An
     * IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename){
        // When these checks fail, no file is written and no handler is created.
        if ( (playlist != null) && (filename != null) && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the handler alone, so a running save is
            // not marked cancelled.
            setStatus(ManagerStatus.SAVING);
            // The fileLoader field now holds a save handler, which onStartCommand may still flag.
            fileLoader = new Playlist.FileHandler(playlist);
            try {
                // FileHandler.save stamps the current time into the file, which a later load uses
                // for the age check.
                fileLoader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver calling readStatus gets
                // it.
                setStatus(ManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory and persisted status in step. Callers set the status before broadcasting
     * because the error broadcasts send it.
     */
    private void setStatus(ManagerStatus status) {
        // Set in memory first; broadcastError and the not-loaded broadcast read this field.
        this.status = status;
        // Stored under the key STATUS, which readStatus looks for.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, not the status or a playlist id.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String preferenceName, ManagerStatus status) {
        // The same preferences file readStatus opens, so what is written here is what the static
        // helpers see.
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // A null store or editor skips persisting; the in-memory field is still set by
            // setStatus.
            if (editor != null) {

                // Stored by constant name, which readStatus turns back with valueOf.
                editor.putString(preferenceName, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager must exist before any intent is handled. The broadcast helpers use it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only QUEUED or RUNNING handlers are marked cancelled, and never during a save. Finished
        // states are kept.
        if ( (status != ManagerStatus.SAVING) && (fileLoader != null))
            if ((fileLoader.state == Playlist.FileHandler.State.QUEUED) || (fileLoader.state == Playlist.FileHandler.State.RUNNING))
                fileLoader.state = Playlist.FileHandler.State.CANCELLED;
        // Unlike the handler check above, this runs even while SAVING; a running expander sees the
        // flag before its next track and stops.
        if ( (expander != null) && ( (expander.state == Playlist.Expander.State.QUEUED) || (expander.state == Playlist.Expander.State.RUNNING)) )
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Sends the current status, so setStatus must come first. The filename and id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Used for every failure and cancellation, whatever action was requested.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause, such as CANCELLED_LOADING or ERROR_SAVING, from this extra.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the playlist that is currently being managed
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expansion succeeds or setCurrentPlaylist supplies one.
        return currentPlaylist;
    }

    /**
     * Checks whether the stored status says that a playlist is being expanded.
     * @param context the context from which this request is being made
     * @return true if currently expanding a Playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works without a running service instance.
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The persisted value is read, so this reflects the last stored status even with no
        // instance running.
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.LOADING) || (status == ManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // As above, but for the save and expand stages.
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.SAVING) || (status == ManagerStatus.EXPANDING);
    }

    /**
     *
     * @param intent intent with the action and parameters to use
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the IntentService worker thread. ACTION_CANCEL does
        // its work in onStartCommand instead.
        if (intent != null) {
            // Each branch returns, so one intent performs at most one action.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports the load while it runs.
                setStatus(ManagerStatus.LOADING);
                // Example: without the extra, a playlist saved 30 hours earlier is STALE;
                // createLoadIntent sends 0, so the same file loads as FRESH.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING.
                if ( (fileName != null) && !"".equals(fileName)) {
                    // Afterwards fileLoader refers to this load's handler, which the check below
                    // reads.
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancellation wins even if a playlist was produced.
                    if (cancelled || ( (fileLoader != null) && (fileLoader.isCancelled()) )
                    || ( (expander != null) && (expander.isCancelled()) )) {
                        // Overwrites FRESH or whatever status loadPlaylist set.
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        // The filename lets receivers tell which load was cancelled.
                        broadcastError(fileName, null);
                        return;
                    }
                    // A non-null playlist means loadPlaylist stored FRESH.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is issued.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        // The loaded broadcast carries no status extra; FRESH is in the
                        // preferences.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // The status sent here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why nothing was loaded from this extra.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                setStatus(ManagerStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Builds a new track list from four string-array resources, keeping only the current
            // playlist's id, extension and settings; its old tracks are not carried over.
            if (ACTION_EXPAND.equals(action)) {
                // Stored first so isExpanding and the other helpers report the expansion while it
                // runs.
                setStatus(ManagerStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist during the expansion does not
                // change what is expanded.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                // Everything below needs the old playlist's id, extension and settings.
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Callers must supply all four ids. 0 is not a valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The same FILENAME extra that loads use; here it names the file the expanded
                    // playlist may be saved to.
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty path disables saving even when the flag is set.
                    final boolean shouldSave = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that reached this instance before this request started is caught
                    // here, before any resource is read.
                    if (cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        // A null Resources leaves playlist null, which ends in ERROR_EXPANDING
                        // below.
                        if (res != null) {
                            // Assigned to the field before expand runs so a cancel request can
                            // reach it.
                            expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.mediaFileExtension);
                            // Read after the expander is published, so a cancel can land before
                            // expansion begins; expand then returns at once with no tracks.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carries the old playlist's filter, sort order, archive and batch
                            // data into the expanded one.
                            expander.filter = oldPlaylist.filter;
                            expander.sortOrder = oldPlaylist.sortOrder;
                            expander.archive = oldPlaylist.archive;
                            expander.batchData = oldPlaylist.batchData;
                            // build runs even after a cancellation; the check below discards that
                            // playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancellation during expansion wins over a built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Non-null only when getResources succeeded and no cancel arrived.
                    if (playlist != null) {
                        // EXPANDED is stored before AudioService.onPlaylistExpanded is called and
                        // before currentPlaylist changes.
                        setStatus(ManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so a receiver calling getCurrentPlaylist gets
                        // the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // The expanded broadcast carries only the id, with no filename or status.
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the expanded broadcast, and its own status replaces
                        // EXPANDED.
                        if (shouldSave) {
                            // A null path passes the shouldSave test, and savePlaylist then
                            // reports ERROR_SAVING after EXPANDED was already broadcast.
                            savePlaylist(playlist, path);
                        }
                        return;
                    }
                    // Reached only when getResources returned null.
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // There is no current playlist to expand, so the error carries a null id.
                setStatus(ManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Example: ACTION_SAVE without FILENAME stores SAVING, then ERROR_SAVING, and the
                // error broadcast has no filename extra.
                setStatus(ManagerStatus.SAVING);
                // currentPlaylist may come from a load or expansion handled by an earlier
                // instance, since the field is static.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Nothing left to do, since onStartCommand already handled the cancellation.
                return;
            }
        }
    }

    /**
     * handle action cancel the manager if it is still running
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so it flags the running handlers
        // directly. The cancelled flag also affects intents still queued on this instance.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            // Unlike onDestroy, this flags the handler whatever its state and whatever the status.
            if (fileLoader != null)
                fileLoader.state = Playlist.FileHandler.State.CANCELLED;
            if  (expander != null)
                expander.cancel();
            // stopSelf asks the system to stop the service, after which onDestroy runs its own
            // cancellation checks.
            stopSelf();
        }
        // The intent is still queued, so ACTION_CANCEL later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * action: expand the current playlist with string-array resources.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
}

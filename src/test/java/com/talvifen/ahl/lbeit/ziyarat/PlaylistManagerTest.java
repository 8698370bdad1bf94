/*
 * Runs PlaylistManager as a started service and checks its broadcasts, its status and the shared
 * current playlist while saving, loading, expanding and cancelling. result clears the recorded
 * broadcasts, queues the given intents on one fresh instance with rising start ids, then waits for
 * the named broadcast, so each check sees only what that request produced. The current playlist is
 * static, so setUp resets it to null before each test. savePlaylist builds a small playlist in
 * memory and saves it, which gives the load and expand tests a file to start from.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends AudioTestSupport {

    /**
     * Actions are this prefix plus "action." and broadcasts this prefix plus "broadcast.", as
     * action and result build them.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA_FILENAME = "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.MAX_AGE_MILLISECS";

    @Before
    public void setUp() {
        record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        // Clears the static playlist left by an earlier test, since it outlives the test instance.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    private ServiceController<PlaylistManager> start(Intent... intents) {
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids run 1, 2, ... in order, and every intent reaches the same instance. This
            // lets a CANCEL sent first act on the LOAD or EXPAND queued after it.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        return controller;
    }

    private Intent result(String broadcast, Intent... intents) {
        // Clearing first keeps awaitBroadcast from returning a broadcast left by an earlier
        // request, because find returns the first match.
        received.clear();
        start(intents);
        return awaitBroadcast(PREFIX + "broadcast." + broadcast);
    }

    private ManagerStatus status() {
        return PlaylistManager.readStatus(app);
    }

    /**
     * Points EXPAND at four array resources, which give the files, titles, descriptions and track
     * types of the tracks; the expand test expects two tracks from them.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra("com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void savePlaylist(String id, String fileName) {
        Playlist.Expander expander = new Playlist.Expander(id, "mp3");
        expander.filter = "all";
        // Expanding an empty file array with null titles, descriptions and types gives a playlist
        // with the given id, extension "mp3" and filter "all". It is made current so SAVE has
        // something to write.
        PlaylistManager.setCurrentPlaylist(expander.expand(new String[0], null, null, null).build());
        result("PLAYLIST_SAVED", action("SAVE").putExtra(EXTRA_FILENAME, fileName));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsError() {
        // setUp cleared the current playlist, so SAVE has nothing to write and reports
        // ERROR_SAVING.
        assertEquals(ManagerStatus.ERROR_SAVING.name(),
                result("ERROR", action("SAVE").putExtra(EXTRA_FILENAME, "none.playlist")).getStringExtra(EXTRA_STATUS));

        savePlaylist("saved", "saved.playlist");
        assertEquals("saved.playlist", find(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(ManagerStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("saved.playlist").exists());
    }

    @Test
    public void loadBringsBackTheSavedPlaylist() {
        savePlaylist("week", "week.playlist");
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = result("PLAYLIST_LOADED",
                PlaylistManager.createLoadIntent(app, "week.playlist"));

        assertEquals("week", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(ManagerStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("mp3", playlist.mediaFileExtension);
        assertEquals("all", playlist.filter);
    }

    @Test
    public void staleMissingOrUnnamedFilesAreNotLoaded() throws Exception {
        savePlaylist("old", "old.playlist");
        // The 20 ms wait makes the file older than the 10 ms MAX_AGE passed below, so LOAD reports
        // STALE.
        Thread.sleep(20);
        assertEquals("STALE", result("PLAYLIST_NOT_LOADED",
                action("LOAD").putExtra(EXTRA_FILENAME, "old.playlist").putExtra(EXTRA_MAX_AGE, 10L)).getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", result("PLAYLIST_NOT_LOADED",
                action("LOAD").putExtra(EXTRA_FILENAME, "nowhere.playlist")).getStringExtra(EXTRA_STATUS));
        // A LOAD without a file name gives an ERROR broadcast with ERROR_LOADING, not
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", result("ERROR", action("LOAD")).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void unreadableFileLeavesTheManagerLoading() throws Exception {
        try (FileOutputStream out = app.openFileOutput("junk.playlist", 0)) {
            // Well-formed JSON that the manager does not read as a playlist. It answers
            // PLAYLIST_NOT_LOADED with status LOADING, and the checks below show the status stays
            // at loading.
            out.write("{\"id\": 1}".getBytes("UTF-8"));
        }
        assertEquals("LOADING", result("PLAYLIST_NOT_LOADED",
                action("LOAD").putExtra(EXTRA_FILENAME, "junk.playlist")).getStringExtra(EXTRA_STATUS));

        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() {
        savePlaylist("expanded", "before.playlist");

        // SAVE_AFTER_EXPANDING makes one EXPAND request save as well, so the awaited broadcast is
        // PLAYLIST_SAVED, and PLAYLIST_EXPANDED is also recorded.
        Intent expanded = result("PLAYLIST_SAVED", expand()
                .putExtra(EXTRA_FILENAME, "expanded.playlist")
                .putExtra("com.talvifen.ahl.lbeit.ziyarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));

        // The expanded playlist keeps the id "expanded" and the filter "all" of the playlist that
        // savePlaylist made current.
        assertEquals("expanded", find(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("expanded.playlist", expanded.getStringExtra(EXTRA_FILENAME));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // The manager hands the expanded playlist to AudioService as the very object it keeps as
        // current.
        assertSame(playlist, AudioService.playlist);
        assertEquals(2, playlist.tracks.size());
        assertEquals("ziyarat_02.mp3", playlist.tracks.get(1).file);
        assertEquals("Ziyarat 2", playlist.tracks.get(1).title);
        assertEquals("all", playlist.filter);
        assertFalse(PlaylistManager.isSavingOrExpanding(app));


        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", result("ERROR", expand()).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() {
        savePlaylist("cancel", "cancel.playlist");

        // A CANCEL queued ahead of LOAD on the same instance makes the load end with
        // CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", result("ERROR", action("CANCEL"),
                PlaylistManager.createLoadIntent(app, "cancel.playlist")).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", result("ERROR", action("CANCEL"), expand()).getStringExtra(EXTRA_STATUS));
        // The stored status keeps the last cancelled step.
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, status());
    }
}

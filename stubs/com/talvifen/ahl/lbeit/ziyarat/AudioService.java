package com.talvifen.ahl.lbeit.ziyarat;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only takes the two
 * calls that the playlist manager makes when a playlist is loaded or expanded, and plays nothing.
 */
public class AudioService {

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}

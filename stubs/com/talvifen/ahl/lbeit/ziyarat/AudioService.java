package com.talvifen.ahl.lbeit.ziyarat;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only takes the two
 * calls that the playlist manager makes when a playlist is loaded or expanded, keeps the playlist
 * it was handed last, and plays nothing.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

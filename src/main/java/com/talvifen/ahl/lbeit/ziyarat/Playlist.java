/*
 * Holds a playlist's tracks and settings and moves it through two helpers. FileHandler writes a
 * playlist as one JSON object with a timestamp and reads one back, and Expander builds a new
 * playlist from parallel arrays while carrying over settings set on it. Both keep a volatile state
 * that another thread may set to CANCELLED, which they check between steps. A built Playlist
 * copies its tracks into an unmodifiable list, so later changes to a helper's list do not reach
 * it.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, the extension of its media files (without the dot), the settings carried
 * from one expansion to the next, and its tracks.
 */
public class Playlist {

    /**
     * Immutable; any field may be null when the file read back lacked that key.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String mediaFileExtension;
    String filter;
    String sortOrder;
    String archive;
    String batchData;
    final List<Track> tracks;

    private Playlist(String id, String mediaFileExtension, String filter, String sortOrder,
                     String archive, String batchData, List<Track> tracks) {
        this.id = id;
        this.mediaFileExtension = mediaFileExtension;
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.archive = archive;
        this.batchData = batchData;
        // The copy means tracks an Expander adds later never reach a playlist already built.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the handler read from its file.
     */
    public Playlist(FileHandler loaded, Context context, byte flags) {
        // The handler must have finished a load, or its read playlist is null.
        this(loaded.read.id, loaded.read.mediaFileExtension, loaded.read.filter, loaded.read.sortOrder,
                loaded.read.archive, loaded.read.batchData, loaded.read.tracks);
    }

    /**
     * org.json's put removes a key whose value is null, so null settings are left out of the file
     * and fromJson reads them back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("trackType", track.trackType));
        }
        return new JSONObject().put("id", id).put("mediaFileExtension", mediaFileExtension)
                .put("filter", filter).put("sortOrder", sortOrder).put("archive", archive)
                .put("batchData", batchData).put("tracks", array);
    }

    private static Playlist fromJson(JSONObject object) throws JSONException {
        // tracks and id are required; a missing one throws JSONException, which FileHandler.load
        // turns into FAILED.
        JSONArray array = object.getJSONArray("tracks");
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
        return new Playlist(object.getString("id"), object.optString("mediaFileExtension", null),
                object.optString("filter", null), object.optString("sortOrder", null),
                object.optString("archive", null), object.optString("batchData", null), tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of the given name.
     */
    public static class FileHandler {

        /**
         * load and save move to RUNNING and then DONE or FAILED; nothing in this class sets
         * CANCELLED.
         */
        public enum State {
            QUEUED, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        volatile State state = State.QUEUED;
        /**
         * When the playlist was saved: set by save, read back by load.
         */
        long timestamp;
        private final Playlist playlist;
        private Playlist read;

        public FileHandler() {
            this(null);
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A file that isn't a playlist leaves the state FAILED; a cancelled handler reads nothing more.
         */
        public void load(Context context, String fileName) throws IOException {
            // Checked before and after reading, so a cancel between steps stops the load before it
            // parses.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            File file = context.getFileStreamPath(fileName);
            // A missing file has length 0 and then makes FileInputStream throw
            // FileNotFoundException, which PlaylistManager tells apart from other IOExceptions.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
                read = fromJson(object);
                // A file without a timestamp ends FAILED.
                timestamp = object.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // Taken before writing and stored in the file, so a later load can compute the
            // playlist's age.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any earlier file of that name; playlist must be non-null,
                // which the no-argument constructor does not provide.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from four parallel string arrays, one track an entry.
     */
    public static class Expander {

        /**
         * expand sets RUNNING, then DONE unless cancelled; cancel may come from any thread.
         */
        public enum State {
            QUEUED, RUNNING, CANCELLED, DONE
        }

        volatile State state = State.QUEUED;
        /**
         * Assigned by the caller before build and copied into the new playlist as they are.
         */
        String filter;
        String sortOrder;
        String archive;
        String batchData;
        private final String id;
        private final String mediaFileExtension;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String mediaFileExtension) {
            this.id = id;
            this.mediaFileExtension = mediaFileExtension;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files. Cancellation
            // is checked before each track, so a cancelled expansion keeps the tracks added so
            // far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Example: file a with extension mp3 becomes a.mp3.
                tracks.add(new Track(files[i] + "." + mediaFileExtension, titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            // Returning this lets build be chained; a second expand appends further tracks.
            return this;
        }

        public Playlist build() {
            return new Playlist(id, mediaFileExtension, filter, sortOrder, archive, batchData, tracks);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}

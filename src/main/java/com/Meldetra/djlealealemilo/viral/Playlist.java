/*
 * Holds a playlist's settings and tracks and moves them to and from a private app file. The file
 * is one JSON object keyed by the field names, plus a tracks array whose entries hold title, url,
 * description and type. PlaylistLoader reads in two calls, open and then readPlaylist, and keeps
 * the parsed JSON between them; write serialises the playlist given to its constructor. Both
 * classes report through a volatile State that another thread may set to CANCELLED.
 * PlaylistExpander collects tracks from parallel string arrays, and build copies its settings and
 * tracks into a new Playlist.
 */
package com.Meldetra.djlealealemilo.viral;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its settings and its tracks. Saved as a JSON app file.
 */
public class Playlist {
    /**
     * readPlaylist passes null here when the file has no "id" key; name behaves the same way.
     */
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String basePath;
    public String imagePath;
    public String baseUrl;
    public String defaultTrackType;
    /**
     * The list itself is final but is filled in place: readPlaylist, build and callers add to it
     * directly.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file in two steps, open then readPlaylist, or writes one. The managers
     * cancel it by setting the state from another thread.
     */
    public static class PlaylistLoader {

        /**
         * PlaylistExpander uses this enum as well, but only the PENDING, RUNNING, DONE and
         * CANCELLED values.
         */
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * volatile, so a CANCELLED set on another thread is seen by the thread running open or
         * readPlaylist. setStateUnlessCancelled never leaves CANCELLED, while write overwrites the
         * state unconditionally.
         */
        public volatile State state = State.PENDING;

        /**
         * Modification time of the file that open read, in milliseconds.
         */
        public long lastModified;

        /**
         * Null when the no-argument constructor is used; only write reads it.
         */
        private final Playlist playlist;
        /**
         * The parsed file, handed from open to readPlaylist. It stays null when open was skipped
         * or threw, or when the text was not a JSON object.
         */
        private JSONObject content;

        public PlaylistLoader() {
            // A loader for reading only, since write would need a playlist.
            this(null);
        }

        /**
         * @param playlist the playlist that write saves
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app file. Content that is not a playlist leaves the loader FAILED, without
         * an exception.
         *
         * @throws FileNotFoundException when the file does not exist
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before it ran reads nothing, so readPlaylist will return null.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // This File is used only for its modification time; openFileInput does the reading.
            File file = context.getFileStreamPath(filename);
            try (Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8")) {
                lastModified = file.lastModified();
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole file as one token. An empty file has no token and gives "", which
                // JSONObject rejects, leaving the loader FAILED.
                content = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
            } catch (JSONException e) {
                setStateUnlessCancelled(State.FAILED);
            } catch (IOException e) {
                setStateUnlessCancelled(State.FAILED);
                // The exception is rethrown after FAILED is set. FileNotFoundException is an
                // IOException, so a caller can tell a missing file from other read errors.
                throw e;
            }
        }

        /**
         * Creates the playlist from what open read, or returns null when it read nothing.
         */
        public Playlist readPlaylist(Context context) {
            // Null also after open failed or found invalid JSON, because content was never set.
            if (content == null || state == State.CANCELLED) {
                return null;
            }
            // Each key missing from the file leaves its field null.
            Playlist result = new Playlist(content.optString("id", null), content.optString("name", null));
            result.title = content.optString("title", null);
            result.author = content.optString("author", null);
            result.description = content.optString("description", null);
            result.artwork = content.optString("artwork", null);
            result.basePath = content.optString("basePath", null);
            result.imagePath = content.optString("imagePath", null);
            result.baseUrl = content.optString("baseUrl", null);
            result.defaultTrackType = content.optString("defaultTrackType", null);
            JSONArray tracks = content.optJSONArray("tracks");
            // A missing or non-array "tracks" value gives zero tracks. Non-object entries are
            // skipped, so list positions can differ from file positions.
            for (int index = 0; tracks != null && index < tracks.length(); index++) {
                JSONObject track = tracks.optJSONObject(index);
                if (track != null) {
                    result.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            }
            // The playlist is returned even when a cancel arrived during the copy; only the state
            // shows it.
            setStateUnlessCancelled(State.DONE);
            return result;
        }

        /**
         * Saves the playlist given to the constructor to the app file.
         */
        public void write(Context context, String filename) throws IOException {
            // Unlike open, write does not check for CANCELLED first.
            state = State.RUNNING;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json's put drops a key whose value is null, so null fields are left out
                    // of the file and readPlaylist reads them back as null.
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("url", item.url)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                text = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("basePath", playlist.basePath)
                        .put("imagePath", playlist.imagePath)
                        .put("baseUrl", playlist.baseUrl)
                        .put("defaultTrackType", playlist.defaultTrackType)
                        .put("tracks", tracks)
                        .toString();
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type, and nothing
                // has been written at this point.
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file. Closing the writer in
            // try-with-resources flushes the text.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(text);
            }
            // DONE is set only after the writer has closed without an exception.
            state = State.DONE;
        }

        /**
         * This keeps CANCELLED sticky: a late FAILED or DONE cannot hide a cancel.
         */
        private void setStateUnlessCancelled(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a new playlist from string arrays: one track per file name.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String basePath;
        public String imagePath;
        public String baseUrl;
        /**
         * addTracks reads baseUrl and defaultTrackType as it goes, so these must be set before it
         * is called; the other settings matter only in build.
         */
        public String defaultTrackType;

        /**
         * Tracks accumulate across addTracks calls in call order.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile for the same reason as the loader's state. FAILED is never used here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Title, description and type come from the same index as the file name; a missing entry
         * is empty. A file name without a scheme is resolved against baseUrl when one is set, and
         * an empty type takes defaultTrackType.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a second call does not undo CANCELLED or DONE.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // The cancel flag is checked before each file, so a cancel from another thread stops
            // at the next entry. Tracks already added stay.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                String type = entry(types, index);
                // Example: files {"a.mp3"} with titles, descriptions and types all null gives
                // title "", description "" and type defaultTrackType.
                tracks.add(new AudioItem(entry(titles, index), resolve(files[index]), entry(descriptions, index),
                        type.length() > 0 ? type : defaultTrackType));
            }
            return this;
        }

        /**
         * Each call returns a new Playlist with the tracks gathered so far, so build can be called
         * again after further addTracks calls.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.basePath = basePath;
            playlist.imagePath = imagePath;
            playlist.baseUrl = baseUrl;
            playlist.defaultTrackType = defaultTrackType;
            // The AudioItem objects themselves are shared with this builder, not duplicated.
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) {
                state = PlaylistLoader.State.DONE;
            }
            return playlist;
        }

        private static String entry(String[] values, int index) {
            // A null array, an array shorter than files, or a null entry all give "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }

        private String resolve(String file) {
            // "a.mp3" has no scheme and is resolved against baseUrl, while a full http URL has one
            // and is kept as it is.
            if (baseUrl == null || baseUrl.length() == 0 || Uri.parse(file).getScheme() != null) {
                return file;
            }
            try {
                // Relative resolution replaces the base's last path segment: a base path ending
                // "/music/" with "a.mp3" gives "/music/a.mp3", but "/music" without the slash
                // gives "/a.mp3".
                return new URL(new URL(baseUrl), file).toString();
            } catch (MalformedURLException e) {
                // A baseUrl that cannot be parsed leaves the file name unchanged instead of
                // failing the whole expansion.
                return file;
            }
        }

        /**
         * Only sets the flag. addTracks stops at its next check, and build still returns a
         * playlist but leaves the state CANCELLED.
         */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}

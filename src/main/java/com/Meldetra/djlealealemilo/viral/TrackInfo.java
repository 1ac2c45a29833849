package com.Meldetra.djlealealemilo.viral;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of a local file. A missing tag is empty.
     *
     * @throws IOException when the file cannot be read
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            throw new IOException("Unable to read the tags of " + path, e);
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

package com.Meldetra.djlealealemilo.viral;

/**
 * A track that is ready to play: where it came from and where its file is.
 */
final class TrackData {
    final String url;
    final String path;

    TrackData(String url, String path) {
        this.url = url;
        this.path = path;
    }
}

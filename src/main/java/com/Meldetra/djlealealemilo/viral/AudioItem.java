/*
 * Immutable value for one track. The activity shows title in its grid and uses url as the audio
 * cache key.
 */
package com.Meldetra.djlealealemilo.viral;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}

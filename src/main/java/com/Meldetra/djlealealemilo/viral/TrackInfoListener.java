/*
 * Receives the tags of a track as a TrackInfo.
 */
package com.Meldetra.djlealealemilo.viral;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

/*
 * Hands a loaded track, with its audio item, to the activity's playTrack, and on an error keeps
 * the message only for codes -1 and -3.
 */
package com.Meldetra.djlealealemilo.viral;

final class TrackLoadListener implements TrackLoader.Listener {
    final Audioplayer_1603750197_28e53eadd0 activity;

    final AudioItem item;

    TrackLoadListener(Audioplayer_1603750197_28e53eadd0 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackData track) {
        Audioplayer_1603750197_28e53eadd0.playTrack(activity, item, track);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Any other code, such as 0 or -2, leaves trackErrorMessage unchanged.
        if (errorCode == -3 || errorCode == -1)
            activity.trackErrorMessage = errorMessage;
    }
}

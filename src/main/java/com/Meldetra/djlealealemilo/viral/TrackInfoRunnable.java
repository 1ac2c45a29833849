/*
 * Fills the activity's track info from the audio item alone, taking only title and URL and leaving
 * artist, album, genre and comment empty, then builds the info text, marks the info as loaded and
 * shows the track info dialog.
 */
package com.Meldetra.djlealealemilo.viral;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1603750197_28e53eadd0 activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1603750197_28e53eadd0.DIALOG_READING_TRACK_INFO);
        Audioplayer_1603750197_28e53eadd0.clearTrackInfo(activity);
        // Here removeTrackInfoDialog runs before the fields are filled and trackInfoLoaded is set,
        // unlike in TrackInfoCallback.
        Audioplayer_1603750197_28e53eadd0.removeTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1603750197_28e53eadd0.buildTrackInfoText(activity);
        // Set after buildTrackInfoText and just before showDialog, so the dialog opens with the
        // flag already true.
        activity.trackInfoLoaded = true;
        activity.showDialog(Audioplayer_1603750197_28e53eadd0.DIALOG_TRACK_INFO);
    }

    TrackInfoRunnable(Audioplayer_1603750197_28e53eadd0 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}

package com.Meldetra.djlealealemilo.viral;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1603750197_28e53eadd0 activity;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1603750197_28e53eadd0 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The reading dialog is removed before the info dialog is shown at the end.
        activity.removeDialog(Audioplayer_1603750197_28e53eadd0.DIALOG_READING_TRACK_INFO);
        Audioplayer_1603750197_28e53eadd0.clearTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and genre.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always cleared; it never comes from info.
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1603750197_28e53eadd0.buildTrackInfoText(activity);
        // Set before removeTrackInfoDialog and showDialog run. TrackInfoRunnable calls
        // removeTrackInfoDialog before this flag is set.
        activity.trackInfoLoaded = true;
        Audioplayer_1603750197_28e53eadd0.removeTrackInfoDialog(activity);
        activity.showDialog(Audioplayer_1603750197_28e53eadd0.DIALOG_TRACK_INFO);
    }
}

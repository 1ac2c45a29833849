package com.Meldetra.djlealealemilo.viral;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1603750197_28e53eadd0 this$0;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1603750197_28e53eadd0 activity, AudioItem audioitem) {
        this.this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        Audioplayer_1603750197_28e53eadd0.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and genre.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared; it never comes from info.
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1603750197_28e53eadd0.access$5100(this$0);
        // Set before access$5500 and showDialog(2) run. TrackInfoRunnable calls access$5500 before
        // this flag is set.
        this$0.trackInfoLoaded = true;
        Audioplayer_1603750197_28e53eadd0.access$5500(this$0);
        this$0.showDialog(2);
    }
}

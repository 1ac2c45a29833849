package com.Meldetra.djlealealemilo.viral;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1603750197_28e53eadd0 this$0;

    final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1603750197_28e53eadd0.access$5300(this$0);
        // Here access$5500 runs before the fields are filled and trackInfoLoaded is set, unlike in
        // TrackInfoCallback.
        Audioplayer_1603750197_28e53eadd0.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1603750197_28e53eadd0.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    TrackInfoRunnable(Audioplayer_1603750197_28e53eadd0 activity, AudioItem audioitem) {
        this.this$0 = activity;
        item = audioitem;
    }
}

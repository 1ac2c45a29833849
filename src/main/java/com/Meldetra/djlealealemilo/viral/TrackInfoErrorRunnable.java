package com.Meldetra.djlealealemilo.viral;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1603750197_28e53eadd0 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Audioplayer_1603750197_28e53eadd0 activity) {
        this.this$0 = activity;
    }
}

/*
 * Closes the activity's reading-track-info dialog, then shows a long toast with the
 * unable-to-get-track-info string; the activity is set once in the constructor and used only in
 * run.
 */
package com.Meldetra.djlealealemilo.viral;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1603750197_28e53eadd0 activity;

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1603750197_28e53eadd0.DIALOG_READING_TRACK_INFO);
        // The reading dialog is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audioplayer_1603750197_28e53eadd0 activity) {
        this.activity = activity;
    }
}

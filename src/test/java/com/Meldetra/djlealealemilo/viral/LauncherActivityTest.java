/*
 * Starts the launcher activity twice with Robolectric and compares the track titles in its grid
 * with the bundled titles resource. launch lets the ServiceHost run until the grid has children,
 * then reads each row's title view and prints the list. The first start must leave the playlist
 * status SAVED. Once the static current playlist is cleared, the second start must show the same
 * titles with the status FRESH, which the test reads as loaded from the saved file rather than
 * expanded again.
 */
package com.Meldetra.djlealealemilo.viral;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The start. The README's start command runs this test; it prints the titles on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Launches the activity and reads the titles off the track grid.
     */
    static List<String> launch(ServiceHost host, ActivityController<Audioplayer_1603750197_28e53eadd0> controller) {
        // The grid is looked up once, and its child count is polled while the host runs; only the
        // rows laid out at the moment the condition holds are read.
        final RecyclerView trackGrid = (RecyclerView) controller.get().findViewById(R.id.track_grid);
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return trackGrid.getChildCount() > 0;
            }
        });
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < trackGrid.getChildCount(); index++) {
            titles.add(((TextView) trackGrid.getChildAt(index).findViewById(R.id.track_title)).getText().toString());
        }
        System.out.println("Tracks on screen: " + titles);
        return titles;
    }

    @Test
    public void firstStartShowsTheBundledTracksAndTheNextStartTheSavedPlaylist() {
        ServiceHost host = new ServiceHost();
        host.bindAudioCache();
        ActivityController<Audioplayer_1603750197_28e53eadd0> first =
                Robolectric.buildActivity(Audioplayer_1603750197_28e53eadd0.class).setup();
        List<String> bundled = Arrays.asList(host.application.getResources().getStringArray(R.array.playlist_titles));
        // Titles must match the resource in order and in number, so every bundled track has to be
        // laid out.
        assertEquals(bundled, launch(host, first));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1603750197_28e53eadd0_PlaylistManager.readStatus(host.application));
        // The first activity goes through pause, stop and destroy before the second one is built.
        first.pause().stop().destroy();

        // Clearing the static current playlist makes the second start get its playlist again
        // instead of reusing the one the first start left.
        Audioplayer_1603750197_28e53eadd0_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audioplayer_1603750197_28e53eadd0> second =
                Robolectric.buildActivity(Audioplayer_1603750197_28e53eadd0.class).setup();
        assertEquals(bundled, launch(host, second));
        // Loaded from the saved file, not expanded again
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1603750197_28e53eadd0_PlaylistManager.readStatus(host.application));
    }
}

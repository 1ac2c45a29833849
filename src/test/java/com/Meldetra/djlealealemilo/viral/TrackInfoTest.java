/*
 * Covers the long press on a track tile in the launcher grid. Each test launches the activity with
 * AudioCacheService bound and waits until the grid has tiles. A long press shows a progress dialog
 * while a worker thread reads the track. The worker then answers with an info dialog (title and
 * text joined by "|"), or with a toast when the file's tags cannot be read. Cache entries made by
 * a test are dropped afterwards.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on a track shows its info.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Grid child i shows urls[i], and its title is "Track i+1".
     */
    private final String[] urls = host.application.getResources().getStringArray(R.array.playlist_files);
    private AudioCacheService service;
    private Audioplayer_1603750197_28e53eadd0 activity;
    private RecyclerView trackGrid;

    @Before
    public void launch() {
        service = host.bindAudioCache();
        activity = Robolectric.buildActivity(Audioplayer_1603750197_28e53eadd0.class).setup().get();
        trackGrid = (RecyclerView) activity.findViewById(R.id.track_grid);
        // runUntil starts the services the activity requested and runs the loopers until the grid
        // has laid out at least one tile.
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return trackGrid.getChildCount() > 0;
            }
        });
    }

    @After
    public void forgetCache() {
        // Removes the complete flag and filename set by cache(), so later tests do not see the
        // track as cached.
        AudioCacheService.putCacheMap(Audioplayer_1603750197_28e53eadd0.AUDIO_CACHE_FILENAME, null);
    }

    /**
     * Puts the track's file into the cache as a finished download and returns its path.
     */
    private String cache(String url) throws Exception {
        service.setItemComplete(url, true);
        AudioCacheService.getCacheMap(Audioplayer_1603750197_28e53eadd0.AUDIO_CACHE_FILENAME).setFilename(url, "cached.mp3");
        // getItemPath builds the path from the filename set just above, so the filename must be
        // stored first.
        File file = new File(service.getItemPath(url));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this also proves no earlier
        // file was left behind.
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    /**
     * Long-presses a track: the progress dialog shows until the worker thread has answered.
     */
    private void longPress(int index, ServiceHost.Condition answered) {
        trackGrid.getChildAt(index).performLongClick();
        Dialog progress = shadowOf(activity).getDialogById(Audioplayer_1603750197_28e53eadd0.DIALOG_READING_TRACK_INFO);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.runUntil(answered);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(Audioplayer_1603750197_28e53eadd0.DIALOG_READING_TRACK_INFO));
    }

    /**
     * Long-presses a track and returns the info dialog's title and text.
     */
    private String info(int index) {
        longPress(index, new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                // The imported AlertDialog is the support-library class; ProgressDialog extends
                // android.app.AlertDialog, so the progress dialog alone never meets this
                // condition.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Joining the two fields with "|" lets one assertEquals check both the title and the
        // message.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + "|"
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void longPressOnACachedTrackShowsTheTagsOfItsFile() throws Exception {
        String path = cache(urls[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ella");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // Tag lines come in the order artist, album, genre, and the URL line follows, with each
        // line separated by "\n".
        assertEquals("Track 1|Artist: Ella\nAlbum: Live\nGenre: Jazz\nURL: " + urls[0], info(0));
    }

    @Test
    public void longPressOnATrackNotCachedShowsItsTitleAndUrlOnly() {
        // With no cached file there are no tags to read, so the message is just the URL line.
        assertEquals("Track 2|URL: " + urls[1], info(1));
        // The dialog of the track before is dropped, not shown again
        assertEquals("Track 3|URL: " + urls[2], info(2));
    }

    @Test
    public void tagsThatCannotBeReadShowTheToast() throws Exception {
        // The exception is keyed to the cached file's data source, so reading that path throws
        // IllegalArgumentException inside the worker.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(urls[0])), new IllegalArgumentException());
        longPress(0, new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(host.application.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // When reading fails, no info dialog is created under DIALOG_TRACK_INFO.
        assertNull(shadowOf(activity).getDialogById(Audioplayer_1603750197_28e53eadd0.DIALOG_TRACK_INFO));
    }
}

/*
 * Sends intents to two playlist manager services and checks each answer by the broadcast that
 * comes back, then tests the status helpers and PlaylistExpander directly. One receiver is
 * registered for five broadcast names under both managers' prefixes; next waits for the oldest
 * broadcast and reduces it to the last part of its action plus the status extra, such as
 * "PLAYLIST_NOT_LOADED STALE". write stores a one-track playlist in viral.json and read loads a
 * file back, so playlists are compared as title|url|description|type strings. reset unregisters
 * the receiver and clears both managers' static playlists after each test. Tests that need a new
 * manager replace host and call register again.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.Meldetra.djlealealemilo.viral.Audioplayer_1603750197_28e53eadd0_PlaylistManager.*;
import static com.Meldetra.djlealealemilo.viral.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Intents to the playlist managers, answered by broadcasts; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The max age extra is given by its full name; load adds it on top of what createLoadIntent
     * puts in.
     */
    private static final String MAX_AGE_EXTRA = "com.Meldetra.djlealealemilo.viral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILENAME = "viral.json";
    /**
     * One hour in milliseconds, used to set a file's age and the max ages on either side of it.
     */
    private static final long HOUR = 3600000L;

    /**
     * Not final: tests that need a new manager instance replace it.
     */
    private ServiceHost host = new ServiceHost();
    /**
     * Broadcasts in arrival order; next takes them from the front.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
            // The second manager uses its own prefix, so each name is added under both prefixes.
            filter.addAction(Audioplayer_1603750194_b37a56e052_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.application).registerReceiver(receiver, filter);
    }

    @After
    public void reset() {
        LocalBroadcastManager.getInstance(host.application).unregisterReceiver(receiver);
        // Both managers keep a static current playlist, which would otherwise carry into the next
        // test.
        setCurrentPlaylist(null);
        Audioplayer_1603750194_b37a56e052_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadGivesThePlaylistOrSaysWhyNot() throws Exception {
        Playlist saved = write();
        // A successful load answers PLAYLIST_LOADED with no status, and the current playlist then
        // matches the one written.
        assertEquals("PLAYLIST_LOADED", send(createLoadIntent(host.application, FILENAME)));
        assertEquals(tracks(saved), tracks(getCurrentPlaylist()));
        // A missing file and a null name fail differently: NOT_LOADED with NOT_FOUND, against
        // ERROR with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(load("missing.json", 0)));
        assertEquals("ERROR ERROR_LOADING", send(load(null, 0)));
        // Unreadable content fails the loader, with no exception
        host.application.openFileOutput(FILENAME, Context.MODE_PRIVATE).close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load(FILENAME, 0)));
    }

    @Test
    public void maxAgeSeparatesStaleFromFresh() throws Exception {
        write();
        // The file is dated 25 hours back, so a 26-hour max age still loads it and a 24-hour one
        // reports STALE.
        host.application.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 25 * HOUR);
        assertEquals("PLAYLIST_LOADED", send(load(FILENAME, 26 * HOUR)));
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load(FILENAME, 24 * HOUR)));
        // createLoadIntent's max age 0 turns the check off
        assertEquals("PLAYLIST_LOADED", send(createLoadIntent(host.application, FILENAME)));
    }

    @Test
    public void expandBuildsTheBundledTracksAndSavesThem() throws Exception {
        // A current playlist is set before expanding; with none, as at the end of the test, the
        // answer is ERROR ERROR_EXPANDING.
        setCurrentPlaylist(write());
        assertEquals("PLAYLIST_EXPANDED",
                send(expand().putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME).putExtra(SAVE_AFTER_EXPANDING_EXTRA, true)));
        // SAVE_AFTER_EXPANDING sends a second broadcast, PLAYLIST_SAVED, after PLAYLIST_EXPANDED.
        assertEquals("PLAYLIST_SAVED", next());
        assertEquals(bundledTracks(), tracks(getCurrentPlaylist()));
        // The expanded playlist is the same object as AudioService's static playlist, read by
        // reflection.
        assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(bundledTracks(), tracks(read(FILENAME)));

        setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", send(expand()));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrentPlaylist(write());
        // Saving to copy.json writes the current playlist there; without a file name the answer is
        // ERROR ERROR_SAVING.
        assertEquals("PLAYLIST_SAVED", send(intent(ACTION_SAVE).putExtra(PLAYLIST_FILENAME_EXTRA, "copy.json")));
        assertEquals(tracks(getCurrentPlaylist()), tracks(read("copy.json")));

        assertEquals("ERROR ERROR_SAVING", send(intent(ACTION_SAVE)));
    }

    @Test
    public void cancelEndsALoadOrExpansion() throws Exception {
        write();
        // A cancelled load leaves no current playlist.
        assertEquals("ERROR CANCELLED_LOADING", cancelDuring(Audioplayer_1603750197_28e53eadd0_PlaylistManager.class,
                createLoadIntent(host.application, FILENAME), intent(ACTION_CANCEL)));
        assertNull(getCurrentPlaylist());
        host = new ServiceHost(); // a new manager instance, which hears through a new broadcast manager
        register();
        setCurrentPlaylist(write());
        assertEquals("ERROR CANCELLED_EXPANDING", cancelDuring(Audioplayer_1603750197_28e53eadd0_PlaylistManager.class,
                expand(), intent(ACTION_CANCEL)));
        // The cancelled status is also kept in stored preferences.
        assertEquals(CANCELLED_EXPANDING, readStatus(host.application));

        // The helpers read the stored status
        String preferences = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        for (PlaylistStatus stored : new PlaylistStatus[] {LOADING, EXPANDING, SAVING}) {
            host.application.getSharedPreferences(preferences, 0).edit().putString(PREF_STATUS, stored.name()).commit();
            // With LOADING only isLoadingOrExpanding holds; with EXPANDING all three hold; with
            // SAVING only isSavingOrExpanding holds.
            assertEquals(stored == EXPANDING, isExpanding(host.application));
            assertEquals(stored != SAVING, isLoadingOrExpanding(host.application));
            assertEquals(stored != LOADING, isSavingOrExpanding(host.application));
        }
    }

    @Test
    public void secondManagerLoadsAndExpandsByItsOwnActions() throws Exception {
        write();
        // The second manager's load intent is sent twice: once with the good file and once after
        // the file is emptied.
        Intent load = Audioplayer_1603750194_b37a56e052_PlaylistManager.createLoadIntent(host.application, FILENAME);
        assertEquals("PLAYLIST_LOADED", send(load));
        host.application.openFileOutput(FILENAME, Context.MODE_PRIVATE).close();
        // This manager's NOT_LOADED carries no status extra, but readStatus shows ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED", send(load));
        assertEquals(ERROR_LOADING, Audioplayer_1603750194_b37a56e052_PlaylistManager.readStatus(host.application));
        // Built by hand from the second manager's action prefix and its own extra names, pointing
        // at the same bundled arrays.
        Intent expand = arrays(new Intent(Audioplayer_1603750194_b37a56e052_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, host.application, Audioplayer_1603750194_b37a56e052_PlaylistManager.class),
                Audioplayer_1603750194_b37a56e052_PlaylistManager.EXTRA_FILES_RES_ID,
                Audioplayer_1603750194_b37a56e052_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1603750194_b37a56e052_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audioplayer_1603750194_b37a56e052_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID);
        assertEquals("PLAYLIST_EXPANDED", send(expand));
        assertEquals(bundledTracks(), tracks(Audioplayer_1603750194_b37a56e052_PlaylistManager.getCurrentPlaylist()));
        assertSame(Audioplayer_1603750194_b37a56e052_PlaylistManager.getCurrentPlaylist(),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        host = new ServiceHost(); // a new manager, which has no expander yet
        register();
        Audioplayer_1603750194_b37a56e052_PlaylistManager.setCurrentPlaylist(write());
        // The cancel copies the expand extras with only the action changed; its answer is a bare
        // ERROR, while the stored status is CANCELLED_EXPANDING.
        assertEquals("ERROR", cancelDuring(Audioplayer_1603750194_b37a56e052_PlaylistManager.class,
                expand, new Intent(expand).setAction(Audioplayer_1603750194_b37a56e052_PlaylistManager.getActionPrefix() + "action.CANCEL")));
        assertEquals(CANCELLED_EXPANDING, Audioplayer_1603750194_b37a56e052_PlaylistManager.readStatus(host.application));
    }

    @Test
    public void expanderResolvesFillsInAndStopsWhenCancelled() {
        // Built with null arguments, the expander is tested on its own, with baseUrl and
        // defaultTrackType set directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null, null);
        expander.baseUrl = "https://example.com/audio/";
        expander.defaultTrackType = "audio/mpeg";
        String[] files = {"one.mp3", "http://example.org/two.mp3"};
        // A relative file is joined to baseUrl and an absolute URL is kept; the missing second
        // title and the null descriptions give empty text, and an empty or missing type takes
        // defaultTrackType.
        assertEquals(Arrays.asList("One|https://example.com/audio/one.mp3||audio/mpeg", "|http://example.org/two.mp3||audio/mpeg"),
                tracks(expander.addTracks(files, new String[] {"One"}, null, new String[] {""}).build()));
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(null, null);
        cancelled.cancel();
        // Once cancelled, addTracks adds nothing, and build gives a playlist with no tracks.
        assertTrue(cancelled.addTracks(files, null, null, null).build().tracks.isEmpty());
    }

    // CANCEL reaches the held worker before the queued job, as from a caller racing it
    private String cancelDuring(Class<? extends Service> manager, Intent job, Intent cancel) {
        // The looper read from mServiceLooper is paused so both starts queue before either runs;
        // idle then runs what is queued, and next returns the first broadcast that comes of it.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(host.service(manager), "mServiceLooper"));
        worker.pause();
        host.start(job);
        host.start(cancel);
        worker.unPause();
        worker.idle();
        return next();
    }

    private String send(Intent intent) {
        host.start(intent);
        return next();
    }

    // The next broadcast, as its name and the status it carries
    private String next() {
        // Drives the host until at least one broadcast has arrived; the oldest one is then taken.
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return !received.isEmpty();
            }
        });
        Intent broadcast = received.remove(0);
        String status = broadcast.getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA);
        String action = broadcast.getAction();
        // For an action ending in ".broadcast.PLAYLIST_NOT_LOADED" with status "STALE" this gives
        // "PLAYLIST_NOT_LOADED STALE"; with no status extra only the name is returned.
        return action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status);
    }

    private Intent intent(String action) {
        // Explicit intents for the first manager only; intents for the second manager are built
        // where they are used.
        return new Intent(action, null, host.application, Audioplayer_1603750197_28e53eadd0_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAgeMillisecs) {
        // Replaces the max age that createLoadIntent puts in with the given one.
        return createLoadIntent(host.application, filename).putExtra(MAX_AGE_EXTRA, maxAgeMillisecs);
    }

    private Intent expand() {
        return arrays(intent(ACTION_EXPAND), PLAYLIST_BUILDER_FILES_RES_ID_EXTRA, PLAYLIST_BUILDER_TITLES_RES_ID_EXTRA,
                PLAYLIST_BUILDER_DESCRIPTIONS_RES_ID_EXTRA, PLAYLIST_BUILDER_TYPES_RES_ID_EXTRA);
    }

    private static Intent arrays(Intent intent, String files, String titles, String descriptions, String types) {
        // The same four bundled array resources serve both managers; only the extra names differ.
        return intent.putExtra(files, R.array.playlist_files).putExtra(titles, R.array.playlist_titles)
                .putExtra(descriptions, R.array.playlist_descriptions).putExtra(types, R.array.playlist_track_types);
    }

    private Playlist write() throws Exception {
        // A single track in viral.json; its four strings are what tracks compares.
        Playlist playlist = new Playlist("viral", FILENAME);
        playlist.tracks.add(new AudioItem("One", "https://example.com/audio/one.mp3", "First", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).write(host.application, FILENAME);
        return playlist;
    }

    private Playlist read(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The same loader opens the file and then reads it, so open must come first.
        loader.open(host.application, filename);
        return loader.readPlaylist(host.application);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            result.add(item.title + "|" + item.url + "|" + item.description + "|" + item.type);
        }
        return result;
    }

    private List<String> bundledTracks() {
        // Starts from the titles and appends files, descriptions and types in that order, giving
        // the same title|url|description|type form as tracks; each array must have at least as
        // many entries as the titles.
        List<String> result = new ArrayList<>(Arrays.asList(host.application.getResources().getStringArray(R.array.playlist_titles)));
        for (int id : new int[] {R.array.playlist_files, R.array.playlist_descriptions, R.array.playlist_track_types}) {
            String[] values = host.application.getResources().getStringArray(id);
            for (int index = 0; index < result.size(); index++) {
                result.set(index, result.get(index) + "|" + values[index]);
            }
        }
        return result;
    }
}

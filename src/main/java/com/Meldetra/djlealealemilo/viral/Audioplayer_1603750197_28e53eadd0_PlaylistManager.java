/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll it through readStatus and
 * the isXxx helpers. The loaded or expanded playlist is kept in a static field that outlives any
 * one service instance. Cancellation arrives through onStartCommand on the main thread, which sets
 * volatile flags and marks the current loader or expander cancelled; the worker checks those flags
 * after each step.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1603750197_28e53eadd0_PlaylistManager extends IntentService {

    /**
     * Base of every action and broadcast name below, and of the preferences file name used for the
     * status.
     */
    private static final String PACKAGE_NAME =
            "com.Meldetra.djlealealemilo.viral.Audioplayer_1603750197_28e53eadd0.";

    /**
     * Prefix of the extras sent to and broadcast by this manager.
     */
    private static final String EXTRA_PREFIX = "com.Meldetra.djlealealemilo.viral.PlaylistManager.extra.";

    /**
     * Preference key holding the status of the manager.
     */
    static final String PREF_STATUS = "STATUS";

    /**
     * Load a playlist file. Requires the FILENAME extra, MAX_AGE_MILLISECS is optional.
     */
    static final String ACTION_LOAD = PACKAGE_NAME + "PlaylistManager.action.LOAD";

    /**
     * Cancel the running action.
     */
    static final String ACTION_CANCEL = PACKAGE_NAME + "PlaylistManager.action.CANCEL";

    /**
     * Expand the current playlist from string array resources.
     * Requires the FILES, TITLES, DESCRIPTIONS and TRACK_TYPES resource id extras.
     * FILENAME and SAVE_AFTER_EXPANDING are optional.
     */
    static final String ACTION_EXPAND = PACKAGE_NAME + "PlaylistManager.action.EXPAND";

    /**
     * Save the current playlist to a file. Requires the FILENAME extra.
     */
    static final String ACTION_SAVE = PACKAGE_NAME + "PlaylistManager.action.SAVE";

    /**
     * Playlist loaded broadcast. Extras are FILENAME and PLAYLIST_ID.
     */
    static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Playlist not loaded broadcast. Extras are STATUS and FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist expanded broadcast. Extras are PLAYLIST_ID.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Playlist saved broadcast. Extras are FILENAME.
     */
    static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Error loading, expanding or saving a playlist broadcast. Extras are FILENAME
     * and/or PLAYLIST_ID, plus the STATUS.
     */
    static final String BROADCAST_ERROR_ACTION = PACKAGE_NAME + "PlaylistManager.broadcast.ERROR";

    /**
     * The status of this manager sent with broadcasts.
     */
    static final String PLAYLIST_MANAGER_STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * The filename of the playlist.
     */
    static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    /**
     * The maximum age of the playlist file in milliseconds. Default is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_DEFAULT_MILLISECS = 60 * 60 * 24 * 1000l;
    /**
     * Read only in onHandleIntent; a value of 0 or less turns the age check off, and
     * createLoadIntent sets it to 0.
     */
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The ID of the playlist.
     */
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * String array resources used to expand the playlist. Set with ACTION_EXPAND.
     */
    public static final String PLAYLIST_BUILDER_FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String PLAYLIST_BUILDER_TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String PLAYLIST_BUILDER_DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_BUILDER_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Whether to save the playlist after expanding it. Set with ACTION_EXPAND.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never reset, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist survives across service instances; load and expand replace it, and
     * save reads it.
     */
    static private Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on each load and save so onStartCommand and onDestroy can mark whichever operation
     * is in flight as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1603750197_28e53eadd0_PlaylistManager() {

        super("Audioplayer_1603750197_28e53eadd0_PlaylistManager");
    }

    /**
     * Builds a load request that ignores file age, because the max age extra is 0 and loadPlaylist
     * skips the age check unless it is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context,
                Audioplayer_1603750197_28e53eadd0_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        // 0L stores a long. An int extra would make getLongExtra fall back to the 24 hour default.
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Load the playlist from file, or return null.
     *
     * @param filename      the file to try loading
     * @param maxAgeMillisec the maximum age of the file to load
     * @return the playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)  {
        // Returns null when the file is stale, missing or unreadable, or when the loader reports
        // cancelled or failed. A cancelled load is left at LOADING for the caller to report.
        Playlist playlist = null;
        // Stored in the field before opening so a cancel arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();
        try {
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example with the 24 hour default of 86,400,000 ms: a file modified 25 hours ago
                // gives an age of 90,000,000 ms and is STALE. A modification time in the future
                // gives a negative age and is also STALE.
                final long age = now - loader.lastModified;
                if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent broadcasts the result.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e){
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Retrieves the status of this manager.
     *
     * @param contextWrapper the context used to read the preferences
     * @return the status of the manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            final String statusString = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ constant, so callers can match any of them by
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING at once without attempting
     * a write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing and kept in the field, so a cancel
            // request or onDestroy can see it.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which only an IOException
                // reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        savePlaylistManagerStatusToPrefs(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylistManagerStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                edit.commit();
            }
        }
    }

    /**
     * Call only after updateStatus, because the STATUS extra is taken from the current status
     * field. Either id argument may be null, and a null one is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, not the field, so code outside this service
     * instance can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is not marked cancelled, so a write in progress is not
        // interrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                final long playlistMaxAgeMillisec = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA,
                        PLAYLIST_MAX_AGE_DEFAULT_MILLISECS);
                // A missing or empty filename fails before any file access, with an ERROR_LOADING
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillisec);
                    // A cancel takes priority over the outcome, even if loadPlaylist already
                    // returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the current playlist; without one the request ends in
                // ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(PLAYLIST_BUILDER_FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_BUILDER_TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_BUILDER_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(PLAYLIST_BUILDER_TYPES_RES_ID_EXTRA, 0);

                    String playlistName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // An empty name turns saving off, but a missing name does not; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before work began skips the expansion. playlist is set
                    // to null so that the !cancelled check further down sends no second error.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander keeps the original id and name and copies the remaining
                            // metadata, so build() returns a playlist with the same identity plus
                            // the added tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);

                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            playlist = expander.addTracks(files, titles, descriptions, types).build();

                        } else {
                            playlist = null;
                        }
                    }
                    // The expander checks for cancellation, because a cancel can arrive while
                    // addTracks is running.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist replaces the static one before the broadcast is sent
                        // and before any save runs, so the save writes the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistName);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here even though savePlaylist sets it again, so the SAVING status is stored
                // before the current playlist is read.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
        // with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

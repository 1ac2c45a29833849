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
 * Handles loading, expanding, saving, and notifying of "completion"
 * of all required steps for playlists.
 */
public class Audioplayer_1603750194_b37a56e052_PlaylistManager extends IntentService {
    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;
    /** Loader used to load or save the playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** Current expander instance. */
    private volatile Playlist.PlaylistExpander expander;
    /** Cancellation flag. */
    private volatile boolean cancelled;
    /** Object to broadcast messages about the state of the manager. */
    private LocalBroadcastManager broadcaster;
    /** Status of the manager: expanding, loading, etc. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions handled by the IntentService.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * Messages broadcast by the object.
     */
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras used when receiving/sending intents.
     */
    public static final String EXTRA_FILENAME =
            "com.example.app.viral.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.example.app.viral.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.example.app.viral.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.app.viral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.app.viral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.app.viral.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.example.app.viral.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.app.viral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.app.viral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status flag names used for storing status in shared prefs.
     */
    private static final String STATUS = "STATUS";

    /**
      * Creates the service with the name of its worker thread.
      */
    public Audioplayer_1603750194_b37a56e052_PlaylistManager() {
        // The string names the IntentService worker thread. Every intent is handled on that one
        // thread, one at a time, in arrival order.
        super("Audioplayer_1603750194_b37a56e052_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist
     * from the given file, without an age limit.
     *
     * @param context   Yep, it's context.
     * @param filename  From where do we load the playlist?
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The filename extra is copied unchecked. onHandleIntent reports ERROR_LOADING for a null
        // or empty name.
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1603750194_b37a56e052_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check. An ACTION_LOAD intent without this extra gets a 24 h limit
        // (86400000 ms) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load tracks in the playlist file.
     *
     * @param   filename        "Manifest" file name
     * @param   maxAgeMillis    If > 0, returned playlist is only considered if it's not older
     *                          than this value
     * @return  Playlist that was loaded, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on stale, cancelled, failed or missing files. Status then holds STALE,
        // NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader only reports cancelled.
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open() so the time spent reading the file does not add to the age.
            // Example: timestamp 90000000 ms before now and maxAgeMillis 86400000 gives
            // ageMillis 90000000, so the playlist is STALE.
            long now = System.currentTimeMillis();

            // Load the playlist and create the tracks
            loader.open(this, filename);
            // Skip if loading was cancelled or failed
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A timestamp in the future gives a negative age, which the next test treats
                // as stale.
                long ageMillis = now - loader.lastModified;

                // With a maximum age given, a playlist older than that, or one
                // whose timestamp lies in the future, is considered stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Create the tracks
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Runs on the worker thread, before the PLAYLIST_LOADED broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        catch (FileNotFoundException fnf) {
            // Only a missing file maps to NOT_FOUND. Every other IOException becomes
            // ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the manager status stored in the shared prefs.
     *
     * @param ctx   Calling object's context
     * @return      The status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the prefs, not the instance field, so callers in other components see the last
        // status any instance stored. UNKNOWN is returned until a status has been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The prefs file name must match the one in saveStatusPref.
        SharedPreferences prefs =
                ctx.getSharedPreferences("com.example.app.viral.Audioplayer_1603750194_b37a56e052.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status =
                    PlaylistStatus.valueOf(
                            prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the prefix of the actions and broadcasts of this service.
     *
     * @return the prefix
     */
    public static String getActionPrefix() {
        // Actions and broadcasts share this prefix. Extras use their own fixed prefix, and senders
        // and receivers must use these same constants.
        return "com.example.app.viral.Audioplayer_1603750194_b37a56e052.PlaylistManager.";
    }

    /**
     * Set the current playlist
     *
     * @param playlist  Set the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by every instance of the service and outlives a
        // stopped service while the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to manifest file.
     *
     * @param openedPlaylist    Playlist to save
     * @param filename          Playlist should be saved here
     */
    private void savePlaylist(Playlist openedPlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((openedPlaylist != null)
                && ((filename != null) && (!"".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);

            // Save the opened playlist from memory to permanent storage
            loader = new Playlist.PlaylistLoader(openedPlaylist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for rejected input and after an IOException. A successful save returns before
        // this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so setStatus must run first.
        broadcastError(filename, null);
    }

    /**
     * Update the status of the manager and store it in the shared prefs.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change is written through to the prefs so the static is...() checks reflect it.
        saveStatusPref(STATUS, status);
    }

    /**
     * Broadcasts status: saved.
     *
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save a key value pair in the module's shared prefs file.
     *
     * @param key   The pref's key
     * @param value The pref's value
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("com.example.app.viral.Audioplayer_1603750194_b37a56e052.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status.
     *
     * @param filename      File name the error refers to, or null
     * @param playlistId    ID of the playlist the error refers to, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent =
                new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // May be null before any load, and after a load that returned nothing.
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is being expanded.
     *
     * @param ctx   Calling object's context
     * @return      TRUE if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is being loaded or expanded.
     *
     * @param ctx   Calling object's context
     * @return      TRUE if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the playlist is being saved or expanded.
     *
     * @param ctx   Calling object's context
     * @return      TRUE if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Create the local broadcaster
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handle destroy.
     */
    @Override
    public void onDestroy() {
        // Cancel a running loader (unless saving) and expander
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // The state is set directly. The loader itself is expected to notice the CANCELLED
                // state.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel flag and the loader and expander fields are also touched on the main thread
        // (onStartCommand, onDestroy), which is why they are volatile.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Playlist manifest file name
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If playlist is older than maxAge, don't load it
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Manifest file name is given?
                if ((filename != null) && (!"".equals(filename))) {
                    // Load the playlist from a file
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Check if load was cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    boolean saveExpandedPlaylist = false;
                    String playlistId = playlist.id;
                    Playlist playlistOut = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Check if expansion was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            // Each resource ID must name a string array. An ID of 0 (the
                            // default when the extra is absent) makes getStringArray throw
                            // Resources.NotFoundException.
                            String[] saFilenames = res.getStringArray(filesResId);
                            String[] saTitles = res.getStringArray(titlesResId);
                            String[] saDescriptions = res.getStringArray(descriptionsResId);
                            String[] saTrackTypes = res.getStringArray(trackTypesResId);
                            // Copy the playlist settings to the expander
                            expander.basePath = playlist.basePath;
                            expander.imagePath = playlist.imagePath;
                            expander.baseUrl = playlist.baseUrl;
                            expander.defaultTrackType = playlist.defaultTrackType;
                            // Expand the playlist and build the result
                            playlistOut = expander.addTracks(saFilenames, saTitles, saDescriptions, saTrackTypes)
                                    .build();
                        }
                    }
                    // Checked before playlistOut so a cancelled expansion never replaces the
                    // current playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlistOut != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(playlistOut);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in the load path.
                        currentPlaylist = playlistOut;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        if (saveExpandedPlaylist) {
                            // Runs after EXPANDED is broadcast. Its own SAVED or ERROR_SAVING
                            // status then overwrites EXPANDED.
                            savePlaylist(playlistOut, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the
     * queued intents are processed.
     *
     * @param   intent      Command information
     * @param   flags       Passed on to the superclass
     * @param   startId     Passed on to the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes "" so the equals test below is false.
        final String action = (intent != null ? intent.getAction() : "");
        if (ACTION_CANCEL.equals(action)) {
            // This runs on the main thread as soon as the intent arrives, while a queued intent
            // may still be running on the worker. The flag is never reset for this instance.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also drops any intents still queued behind the running one.
            stopSelf();
        }

        // The cancel intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Main screen. On create it registers for the playlist manager's local broadcasts, asks the
 * manager to load the saved playlist and binds to AudioCacheService. Once the cache service
 * connects, the activity selects its own cache index file and builds a TrackLoader over the cache.
 * A loaded or expanded playlist refills the list the adapter shows; a not-loaded one makes the
 * activity build the playlist from bundled resource arrays. Static helpers that take the activity
 * play a loaded track and fill or rebuild the info dialog. onDestroy undoes the registration, the
 * loader and the binding.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the playlist's tracks in a grid. A tap plays a track, once the
 * audio cache has it; a long press shows its tags.
 */
public class Audioplayer_1603750197_28e53eadd0 extends AppCompatActivity {

    /**
     * App-private file names for the saved playlist and the cache index.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";

    /**
     * Dialog ids for the deprecated managed-dialog calls; onCreateDialog builds a dialog for each.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;

    /**
     * Tag values for the info dialog: infoTitle becomes its title, and artist, album, genre and
     * URL feed buildTrackInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Reset by clearTrackInfo together with the built text.
     */
    boolean trackInfoLoaded;

    /**
     * The message of the last track that could not be loaded.
     */
    String trackErrorMessage;

    /**
     * The info dialog's text, built by buildTrackInfoText.
     */
    private String trackInfoText;

    /**
     * Backs the adapter; showPlaylist replaces its contents and then notifies the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter trackAdapter;
    /**
     * audioCache and trackLoader are null until the service connects and again after it
     * disconnects; loadTrack and showTrackInfo check for that.
     */
    private AudioCacheApi audioCache;
    private TrackLoader trackLoader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts expansion. LOADED and EXPANDED both re-read the manager's current
            // playlist instead of using data from the intent.
            if (Audioplayer_1603750197_28e53eadd0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION
                    .equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                showPlaylist(Audioplayer_1603750197_28e53eadd0_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its service to AudioCacheApi. The current
            // cache file is set before the TrackLoader is built over the same cache.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
            trackLoader = new TrackLoader(Audioplayer_1603750197_28e53eadd0.this, audioCache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The loader is released before the cache reference it was built with is cleared.
            releaseTrackLoader();
            audioCache = null;
        }
    };

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Created as an empty anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both listeners are set again on every bind, so a recycled view acts on the track it
            // now shows, not on the one it held before.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NetworkChecker.setContext(this);

        RecyclerView trackGrid = (RecyclerView) findViewById(R.id.track_grid);
        // Lays the tracks out two per row.
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackAdapter = new TrackAdapter();
        trackGrid.setAdapter(trackAdapter);

        IntentFilter intentFilter = new IntentFilter(
                Audioplayer_1603750197_28e53eadd0_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION);
        intentFilter.addAction(Audioplayer_1603750197_28e53eadd0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
        intentFilter.addAction(Audioplayer_1603750197_28e53eadd0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED_ACTION);
        // A filter matches only broadcasts whose categories it all lists, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);

        // The receiver is registered before the load starts, so the result broadcast cannot arrive
        // unheard.
        startService(Audioplayer_1603750197_28e53eadd0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: no more playlist broadcasts, then the loader is released, then the
        // cache service is unbound.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        releaseTrackLoader();
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    private void releaseTrackLoader() {
        if (trackLoader != null) {
            trackLoader.release();
            trackLoader = null;
        }
    }

    /**
     * No saved playlist: the bundled tracks become the playlist, saved for the next start.
     */
    private void expandBundledPlaylist() {
        // The playlist becomes current at once, before the manager has filled it. The four string
        // arrays go by resource id. SAVE_AFTER_EXPANDING has the manager write PLAYLIST_FILENAME,
        // so the next start loads it instead of expanding again.
        Playlist playlist = new Playlist("default", PLAYLIST_FILENAME);
        playlist.title = getString(R.string.app_name);
        Audioplayer_1603750197_28e53eadd0_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audioplayer_1603750197_28e53eadd0_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1603750197_28e53eadd0_PlaylistManager.class);
        intent.putExtra(Audioplayer_1603750197_28e53eadd0_PlaylistManager.PLAYLIST_BUILDER_FILES_RES_ID_EXTRA,
                R.array.playlist_files);
        intent.putExtra(Audioplayer_1603750197_28e53eadd0_PlaylistManager.PLAYLIST_BUILDER_TITLES_RES_ID_EXTRA,
                R.array.playlist_titles);
        intent.putExtra(Audioplayer_1603750197_28e53eadd0_PlaylistManager.PLAYLIST_BUILDER_DESCRIPTIONS_RES_ID_EXTRA,
                R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1603750197_28e53eadd0_PlaylistManager.PLAYLIST_BUILDER_TYPES_RES_ID_EXTRA,
                R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1603750197_28e53eadd0_PlaylistManager.PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1603750197_28e53eadd0_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the grid empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackAdapter.notifyDataSetChanged();
    }

    private void loadTrack(AudioItem item) {
        // Taps before the cache service connects are dropped.
        if (trackLoader != null) {
            trackLoader.load(item, new TrackLoadListener(this, item));
        }
    }

    /**
     * The tags are read on a worker thread; the dialogs change on the UI thread.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog shows first. The cache reference is copied so the worker keeps the
        // one current at tap time even if a disconnect clears the field. A track that is not
        // cached, or no connection, goes to TrackInfoRunnable without reading tags; a read failure
        // goes to TrackInfoErrorRunnable.
        showDialog(DIALOG_READING_TRACK_INFO);
        final AudioCacheApi cache = audioCache;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                if (cache != null && cache.isCached(item.url)) {
                    final TrackInfoListener listener = new TrackInfoCallback(Audioplayer_1603750197_28e53eadd0.this, item);
                    try {
                        final TrackInfo info = TrackInfo.read(cache.getItemPath(item.url));
                        result = new Runnable() {
                            @Override
                            public void run() {
                                listener.onTrackInfo(info);
                            }
                        };
                    } catch (IOException e) {
                        result = new TrackInfoErrorRunnable(Audioplayer_1603750197_28e53eadd0.this);
                    }
                } else {
                    result = new TrackInfoRunnable(Audioplayer_1603750197_28e53eadd0.this, item);
                }
                // Each of the three outcomes runs on the UI thread, where the dialogs may be
                // changed.
                runOnUiThread(result);
            }
        }).start();
    }

    /**
     * Plays a loaded track.
     */
    static void playTrack(Audioplayer_1603750197_28e53eadd0 activity, AudioItem item, TrackData track) {
        // The loaded file's path from TrackData goes out as PATH and the playlist title of the
        // track as TITLE.
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        intent.putExtra(AudioService.PATH_EXTRA, track.path);
        intent.putExtra(AudioService.TITLE_EXTRA, item.title);
        activity.startService(intent);
    }

    /**
     * Forgets the info shown last.
     */
    static void clearTrackInfo(Audioplayer_1603750197_28e53eadd0 activity) {
        activity.trackInfoLoaded = false;
        activity.trackInfoText = null;
    }

    /**
     * Builds the info dialog's text: one line for each of artist, album, genre and URL that is
     * not empty.
     */
    static void buildTrackInfoText(Audioplayer_1603750197_28e53eadd0 activity) {
        // Each format string takes the value as its argument. With artist "X", an empty album,
        // genre "Rock" and no URL, the text is the artist line, a newline, then the genre line.
        StringBuilder text = new StringBuilder();
        appendLine(activity, text, R.string.track_info_artist, activity.infoArtist);
        appendLine(activity, text, R.string.track_info_album, activity.infoAlbum);
        appendLine(activity, text, R.string.track_info_genre, activity.infoGenre);
        appendLine(activity, text, R.string.track_info_url, activity.infoUrl);
        activity.trackInfoText = text.toString();
    }

    private static void appendLine(Context context, StringBuilder text, int formatId, String value) {
        // Null and empty values are skipped, and the newline goes only between lines, so the text
        // never starts or ends with one.
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(formatId, value));
        }
    }

    /**
     * Drops the old info dialog, so the next one is created with the new text.
     */
    @SuppressWarnings("deprecation")
    static void removeTrackInfoDialog(Audioplayer_1603750197_28e53eadd0 activity) {
        // A managed dialog is built once per id and reused, so without removing it the next
        // showDialog would show the old text.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Title and message are read only when the dialog is built, which is why
        // removeTrackInfoDialog must run before new info is shown.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        // Unknown ids go to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens SettingsActivity; other items go to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

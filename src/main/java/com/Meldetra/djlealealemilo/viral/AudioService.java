/*
 * A started service that plays one local file through a MediaPlayer. An ACTION_PLAY intent
 * releases any current player, prepares a new one from PATH and puts the service in the foreground
 * with an ongoing notification; any other intent, or a null one, stops playback and the service. A
 * finished track, a prepare failure and destruction all go through stopPlaying, which releases the
 * player and removes the notification. The notification's title comes from the static playlist
 * that onPlaylistLoaded and onPlaylistExpanded set.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track file at a time and shows an ongoing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Play the file at PATH. TITLE names the track in the notification.
     */
    static final String ACTION_PLAY = "com.Meldetra.djlealealemilo.viral.AudioService.action.PLAY";
    /**
     * Handled by the same branch as every action other than ACTION_PLAY.
     */
    static final String ACTION_STOP = "com.Meldetra.djlealealemilo.viral.AudioService.action.STOP";
    static final String PATH_EXTRA = "com.Meldetra.djlealealemilo.viral.extra.PATH";
    static final String TITLE_EXTRA = "com.Meldetra.djlealealemilo.viral.extra.TITLE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist the tracks are played from, as the playlist managers last reported it.
     */
    private static volatile Playlist playlist;

    private MediaPlayer mediaPlayer;

    /**
     * Static and writing a volatile field, so a playlist set from another thread is seen by the
     * next play.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. The channel is created in onCreate so it
        // is there before the first startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(PATH_EXTRA), intent.getStringExtra(TITLE_EXTRA));
        } else {
            stopPlaying();
            stopSelf();
        }
        // START_NOT_STICKY: after the process is killed the service is not restarted, so playback
        // does not resume by itself.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        // The previous player is released before a new one is made, so playing another track
        // replaces the current one instead of overlapping it.
        stopPlaying();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            // prepare() is synchronous and runs on the service's main thread. On an IOException
            // the service stops without showing a notification.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlaying();
            stopSelf();
            return;
        }
        mediaPlayer.start();
        Playlist currentPlaylist = playlist;
        // Falls back to the app name while no playlist, or no playlist title, has been set.
        String playlistTitle = currentPlaylist != null && currentPlaylist.title != null
                ? currentPlaylist.title : getString(R.string.app_name);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(playlistTitle)
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The ongoing notification is removed each time, even when the service was never in the
        // foreground.
        stopForeground(true);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        stopPlaying();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and only takes start intents.
        return null;
    }
}

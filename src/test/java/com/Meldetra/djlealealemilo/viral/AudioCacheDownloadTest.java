/*
 * Robolectric tests that run AudioCacheService, the Audioplayer_1603750197_28e53eadd0 activity and
 * the downloader against a local HTTP server. They check cache status, files on disk, notification
 * text and local broadcasts. setUp starts the server, installs an empty in-memory cache map and
 * binds the service. Each test then drives downloads by tapping a track, by a start intent or by a
 * binder call, and waitFor or runUntil keep running until the expected broadcast or notification
 * appears. The server's handler holds slow.mp3 after its first bytes until release counts down,
 * which keeps a download mid-stream so it can be cancelled.
 */
package com.Meldetra.djlealealemilo.viral;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.Meldetra.djlealealemilo.viral.CacheItem.AudioCacheDownloadStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads into the audio cache for a tap or AudioCacheService's callers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * Action and extra names in these tests are built from this prefix.
     */
    private static final String PREFIX = "com.Meldetra.djlealealemilo.viral.";
    private static final String CACHE_FILE = Audioplayer_1603750197_28e53eadd0.AUDIO_CACHE_FILENAME;
    /**
     * Only its length matters: 20000 bytes lets the handler send 100 bytes, pause, and then send
     * the rest.
     */
    private static final byte[] SONG = new byte[20000];

    private final ServiceHost host = new ServiceHost();
    /**
     * The handler adds request paths on the server's thread, and the copy-on-write list lets the
     * test thread read them at the same time.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Reaches zero once slow.mp3 has sent its first 100 bytes, which tells the cancel test that
     * the download is running.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets a held slow.mp3 response finish. tearDown counts it down so that no handler stays
     * blocked for up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every received broadcast in arrival order; the assertions index into it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The download notification's text as it stood at each PROGRESS broadcast.
     */
    private final List<String> progressTexts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // The service's receiver came first and updated the notification
            if (intent.getAction().endsWith("PROGRESS")) {
                // Reads the text of the notification with id audio_download_notification.
                progressTexts.add(text(R.id.audio_download_notification));
            }
        }
    };
    private HttpServer server;
    private AudioCacheMap cacheMap;
    private AudioCacheService service;
    private ActivityController<Audioplayer_1603750197_28e53eadd0> controller;

    @Before
    public void setUp() throws IOException {
        // page.mp3 is a web page, missing.mp3 is not found, slow.mp3 waits after 100 bytes
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context for "/" serves every path; the path alone chooses the behaviour.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                try {
                    // text/html makes page.mp3 fail with a message naming that type.
                    exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                    // The header declares SONG.length even for the 404. The downloader reads the
                    // status first and never reads that body.
                    exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, SONG.length);
                    exchange.getResponseBody().write(SONG, 0, 100);
                    exchange.getResponseBody().flush();
                    if (path.equals("/slow.mp3")) {
                        requested.countDown();
                        // The result of await is ignored: after 10 seconds the rest is sent
                        // anyway.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    exchange.getResponseBody().write(SONG, 100, SONG.length - 100);
                } catch (IOException | InterruptedException ignored) {
                    // The downloader has gone after a cancel
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        // The cache index is in memory, as an earlier start leaves it
        cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Registered under CACHE_FILE before the service is bound; tearDown removes it by putting
        // null.
        AudioCacheService.putCacheMap(CACHE_FILE, cacheMap);
        service = host.bindAudioCache();
        // Points the service at the same name the map was registered under.
        service.setCurrentFile(CACHE_FILE);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // PROGRESS and CANCELLED come straight from FileDownloader, while the other three come
        // from the audio cache.
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // The broadcasts carry CATEGORY_DEFAULT, so the filter must list it for any of them to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases a held slow.mp3 handler before the server stops.
        release.countDown();
        server.stop(0);
        if (controller != null) {
            // Runs the activity to its end so it does not carry over into the next test.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.application).unregisterReceiver(receiver);
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        // Only these two files are ever completed on disk. The failing downloads remove their
        // ".part" files themselves.
        new File(cacheMap.getCachePath(), "song.mp3").delete();
        new File(cacheMap.getCachePath(), "slow.mp3").delete();
    }

    @Test
    public void tappingATrackDownloadsAndPlaysItAndASecondTapTakesItFromTheCache() throws IOException {
        launch("song.mp3");
        String url = url("song.mp3");
        String path = new File(service.getCachePath(), "song.mp3").getPath();
        // Gives ShadowMediaPlayer a 1000 ms track with no preparation delay for the path the
        // player will be given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tapAndWaitForPlay();
        // The final PROGRESS broadcast is always sent, so even a fast download records at least
        // one notification text.
        assertTrue(progressTexts.contains("song.mp3"));
        assertEquals(SONG.length, new File(path).length());
        assertTrue(service.isCached(url));
        assertEquals(path, service.getItemPath(url));
        assertEquals(service.getCachePath(), service.getItemDirectory(url));
        // The second tap plays the cached file
        tapAndWaitForPlay();
        // A single request shows that the second tap played the cached file without downloading
        // again.
        assertEquals(Arrays.asList("/song.mp3"), requests);
        assertEquals(READY, service.getCacheItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theDownloadActionSendsTheAutoplayIntentWhenDownloaded() {
        // The action test.PLAY is what the assertion below looks for.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.application, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url("song.mp3")).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        waitFor("DOWNLOADED", url("song.mp3"));
        // Local broadcasts do not pass through the application's sendBroadcast, so the first
        // recorded broadcast is the one sent by the autoplay PendingIntent.
        assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelDownloadStopsTheRunningAndTheQueuedDownloadButNotALaterOne() throws InterruptedException {
        String running = url("slow.mp3");
        String queued = url("song.mp3");
        // The starts stay recorded by Robolectric until deliverStarts hands them to the service.
        service.startDownload(running);
        service.startDownload(queued);
        // Only the starts and the main looper run: idling the downloader would wait for slow.mp3
        deliverStarts();
        // From here the server has sent the first bytes of slow.mp3 and is holding the rest.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Idling the main looper delivers the broadcasts that set the DOWNLOADING and QUEUED
        // statuses checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, service.getCacheItem(running).status);
        assertEquals(QUEUED, service.getCacheItem(queued).status);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // Delivering the cancel starts makes FileDownloader's onStartCommand record the cancel
        // times while its worker is still inside slow.mp3.
        deliverStarts();
        // The handler now sends the remaining bytes, and the download loop sees the cancel at its
        // next read.
        release.countDown();
        // Downloads run one after another, so the queued one's CANCELLED comes only after the
        // running one has ended.
        waitFor("CANCELLED", queued);
        for (String url : new String[]{running, queued}) {
            assertEquals(CANCELLED, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        // song.mp3 was never requested: its cancel was caught before a connection was opened.
        assertEquals(Arrays.asList("/slow.mp3"), requests);
        // A cancel stops only the downloads asked for up to its TIMESTAMP
        assertTrue(service.startDownload(queued));
        // Unlike deliverStarts, waitFor lets the downloader run, so the new download completes.
        waitFor("DOWNLOADED", queued);
        assertTrue(service.isCached(queued));
    }

    @Test
    public void deleteItemAndTheDeleteActionRemoveTheDownloadedFile() {
        String first = url("song.mp3");
        String second = url("slow.mp3");
        // slow.mp3 is released in advance so both downloads run straight through.
        release.countDown();
        service.startDownload(first);
        service.startDownload(second);
        // Downloads run in order, so waiting for the second one is enough.
        waitFor("DOWNLOADED", second);
        File firstFile = new File(service.getItemPath(first));
        File secondFile = new File(service.getItemPath(second));
        // The first file is removed through the binder and the second through the DELETE start
        // action.
        assertTrue(service.deleteItem(first));
        host.start(new Intent(PREFIX + "AudioCache.action.DELETE", null, host.application, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", second));
        waitFor("DELETED", first);
        waitFor("DELETED", second);
        assertFalse(firstFile.exists() || secondFile.exists());
        assertFalse(service.isCached(first) || service.isCached(second));
    }

    @Test
    public void theBinderSettersChangeTheItemAndBroadcastItsStatus() {
        String url = url("song.mp3");
        assertFalse(service.containsItem(url));
        // The setters are used on a URL that was never downloaded.
        service.setItemProgressStatus(url, 40, DOWNLOADING);
        service.setItemProgress(url, 70);
        service.setItemComplete(url, true);
        service.setItemStatus(url, DOWNLOADED);
        waitFor("STATUS_CHANGE", url);
        // Index 0 and index 1 are the two STATUS_CHANGE broadcasts; the asserts show that
        // setItemProgress and setItemComplete sent none.
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("DOWNLOADED", broadcasts.get(1).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(70, service.getCacheItem(url).progress);
        // The item counts as cached with no file on disk: status and completion alone decide.
        assertTrue(service.isCached(url));
    }

    @Test
    public void aFailedTapKeepsTheMessageAndNoNetworkRefusesTheDownload() throws IOException {
        launch("page.mp3", "missing.mp3");
        // Index 0 is page.mp3 and index 1 is missing.mp3, in the order given to launch.
        assertTrue(tapAndWaitForError(0).contains("text/html"));
        assertEquals(ERROR, service.getCacheItem(url("page.mp3")).status);
        assertTrue(tapAndWaitForError(1).contains("404"));
        assertEquals(ERROR, service.getCacheItem(url("missing.mp3")).status);
        // With no active network, the next tap's download request is refused.
        shadowOf(host.application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // download returned false
        assertEquals(host.application.getString(R.string.unable_to_download_track), tapAndWaitForError(0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private String url(String name) {
        // The server was bound to port 0, so the real port is read back from it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String text(int notificationId) {
        Notification notification = shadowOf(host.application.getSystemService(NotificationManager.class))
                .getNotification(notificationId);
        // Null when no notification with that id is showing.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // The activity shows a saved playlist of the server's tracks
    private void launch(String... names) throws IOException {
        String file = Audioplayer_1603750197_28e53eadd0.PLAYLIST_FILENAME;
        Playlist playlist = new Playlist("test", file);
        for (String name : names) {
            playlist.tracks.add(new AudioItem("Track " + name, url(name), "", "audio/mpeg"));
        }
        // Written through PlaylistLoader, so the activity finds it as an ordinary saved playlist
        // file.
        new Playlist.PlaylistLoader(playlist).write(host.application, file);
        controller = Robolectric.buildActivity(Audioplayer_1603750197_28e53eadd0.class).setup();
        LauncherActivityTest.launch(host, controller);
    }

    /**
     * The index is a child of the grid, so it counts the visible items from the first.
     */
    private void tap(int index) {
        ((RecyclerView) controller.get().findViewById(R.id.track_grid)).getChildAt(index).performClick();
    }

    // AudioService's notification shows the track it plays
    private void tapAndWaitForPlay() {
        // Clearing the notifications first keeps text left over from an earlier play from meeting
        // the condition at once.
        host.application.getSystemService(NotificationManager.class).cancelAll();
        tap(0);
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return "Track song.mp3".equals(text(1));
            }
        });
    }

    private String tapAndWaitForError(int index) {
        // Cleared so that the condition waits for a new message rather than the previous one.
        controller.get().trackErrorMessage = null;
        tap(index);
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                return controller.get().trackErrorMessage != null;
            }
        });
        return controller.get().trackErrorMessage;
    }

    private void deliverStarts() {
        // Started-service intents are taken one by one and handed to the service until Robolectric
        // has none left.
        for (Intent intent; (intent = shadowOf(host.application).getNextStartedService()) != null; ) {
            host.start(intent);
        }
    }

    // Runs until a broadcast whose action ends with this one has come for the URI
    private void waitFor(final String action, final String uri) {
        host.runUntil(new ServiceHost.Condition() {
            @Override
            public boolean holds() {
                for (Intent intent : broadcasts) {
                    // The leading "." stops DOWNLOADED from matching an action that only ends in
                    // those letters. FILE is checked too because STATUS_CHANGE broadcasts name the
                    // URL there.
                    if (intent.getAction().endsWith("." + action) && (uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))
                            || uri.equals(intent.getStringExtra(PREFIX + "extra.FILE")))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}

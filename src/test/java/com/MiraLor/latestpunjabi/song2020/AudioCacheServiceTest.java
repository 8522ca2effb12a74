/*
 * Runs AudioCacheService and its task services through ServiceHost against a local HttpServer
 * answered by serve. Each test checks the resulting broadcasts, item state, saved files and
 * notifications. Every test starts its own service, and tearDown releases any held slow.mp3
 * response, then stops the host and the server. Helpers build download intents, collapse the
 * status broadcasts for a key and read a saved cache file back with AudioCacheMap.readFrom.
 */
package com.MiraLor.latestpunjabi.song2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Never fetched: the tests that use it only set item state, and the .invalid top-level domain
     * does not resolve.
     */
    private static final String KEY = "http://example.invalid/a.mp3";

    private ServiceHost host;
    private HttpServer server;
    /**
     * Holds the slow.mp3 response before its last part until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        host = new ServiceHost();
        // Port 0 lets the system pick a free port, which url reads back through server.getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Counted down first so that a handler still waiting inside slow.mp3 returns before the
        // server stops.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    /**
     * *.mp3 is audio holding its own path, *.html a page, slow.mp3 sends its first part and waits,
     * anything else is 404.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The body is the request path itself, so "/song.mp3" is saved as the 9 bytes of that
        // string, which the download test compares.
        byte[] body = path.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.equals("/slow.mp3")) {
            // Declares 3072 bytes but sends only 1024, then pauses 700 ms so the downloader's next
            // read falls past its 500 ms progress interval. It sends another 1024 and waits for
            // release before the last part.
            exchange.sendResponseHeaders(200, 3 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                Thread.sleep(700);
                out.write(new byte[1024]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException | IOException e) {
            }
            return;
        }
        if (!path.endsWith(".mp3") && !path.endsWith(".html")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String key) {
        return host.intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    }

    private List<String> statusesOf(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            // EXTRA_FILE carries the item key in these broadcasts. A status equal to the previous
            // one is skipped, so QUEUED, QUEUED, DOWNLOADING reads as QUEUED, DOWNLOADING.
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)))
                statuses.add(status);
        }
        return statuses;
    }

    private boolean cachedInFile(String fileName, String key) throws Exception {
        try (InputStream in = host.application.openFileInput(fileName)) {
            // Reads the file back as a fresh map, independent of any map the service has
            // registered under that name.
            return AudioCacheMap.readFrom(in, 10).isCached(key);
        }
    }

    @Test
    public void startCreatesChannelAndBindingHandsTheServiceBack() {
        AudioCacheService service = host.start();

        NotificationManager notificationManager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // "audio_cache" is the channel CacheTaskService posts its foreground notification on.
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // onBind must return a ServiceBinder that holds the very same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(host.intent(null))).getService());
    }

    @Test
    public void downloadFetchesIntoCacheThenSavesAndLeavesForeground() throws Exception {
        AudioCacheService service = host.start();
        service.setCurrentFile("download", false);
        String key = url("/song.mp3");
        // An activity intent with action "play", which EXTRA_AUTOPLAY is expected to start once
        // the download ends.
        PendingIntent play = PendingIntent.getActivity(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.run(download(key).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        Intent saved = host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);

        assertEquals("download", saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(key));
        String path = host.heard(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service.getItemPath(key), path);
        assertEquals(key, service.getItemKey(path));
        assertTrue(service.isCached(key));
        // The file holds exactly what serve sent: the bytes of "/song.mp3".
        assertArrayEquals("/song.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path).toPath()));
        // Read from the private file "download", proving the save after the download wrote the
        // cached flag.
        assertTrue(cachedInFile("download", key));
        assertEquals("play", shadowOf(host.application).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void alreadyCachedItemIsNotFetchedAndDoesNotHoldTheForeground() {
        AudioCacheService service = host.start();
        service.setCurrentFile("cached", false);
        String key = url("/first.mp3");
        host.run(download(key));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        // Clears what the first download produced, so the following waits see only new broadcasts.
        host.broadcasts.clear();

        // Called directly on the service, it must answer ALREADY_IN_CACHE with the item's path,
        // leave the status READY and start no task service.
        service.download(key);

        assertEquals(service.getItemPath(key), host.awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem(key).getStatus());
        assertNull(shadowOf(host.application).peekNextStartedService());

        // A fresh key afterwards must still end with the foreground stopped, so the skipped
        // request left no foreground behind.
        service.download(url("/second.mp3"));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws Exception {
        AudioCacheService service = host.start();
        int closedPort;
        // The socket is opened only to learn a free port and is closed at once, so a connection
        // there is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each case pairs a URL with text its error message must contain: the status code from
        // download, the rejected content type, or the connection failure.
        String[][] cases = {{url("/missing"), "404"}, {url("/page.html"), "text/html"}, {"http://127.0.0.1:" + closedPort + "/a.mp3", "refused"}};
        for (String[] failure : cases) {
            host.broadcasts.clear();
            host.run(download(failure[0]));
            String message = host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(failure[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(failure[0]).getStatus());
            assertFalse(new File(service.getItemPath(failure[0])).exists());
        }
    }

    @Test
    public void downloadStoppedMidwayIsCancelled() {
        AudioCacheService service = host.start();
        NotificationManager notificationManager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        String key = url("/slow.mp3");
        host.run(download(key));
        // Waits until the download notification shows "slow.mp3". By then serve is sending the
        // response and, after its 700 ms pause at the latest, blocks on release.
        host.await(() -> {
            Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return progress != null && "slow.mp3".equals(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });

        // Destroying FileDownloader sets destroyed. release then lets the blocked read return, so
        // the copy loop sees the flag and throws "Cancelled".
        host.destroy(FileDownloader.class);
        release.countDown();
        host.await(() -> service.getItem(key).getStatus() == CacheItem.Status.CANCELLED);

        // handle's delete removed the partial file.
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws Exception {
        AudioCacheService service = host.start();
        String key = url("/gone.mp3");
        String kept = url("/kept.mp3");
        host.run(download(key));
        host.run(download(kept));
        // Both downloads run one after another on FileDownloader's single worker thread, and the
        // wait ends once both items are cached.
        host.await(() -> service.isCached(key) && service.isCached(kept));

        host.run(host.intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, key));
        assertEquals(service.getItemPath(key), host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.isCached(key));
        assertFalse(new File(service.getItemPath(key)).exists());

        File blocked = new File(service.getItemPath(kept));
        // Replacing the file with a non-empty directory makes File.delete fail, which drives the
        // error path.
        blocked.delete();
        new File(blocked, "inside").mkdirs();
        // deleteItem is expected to return true here even though the deletion then fails and is
        // reported by broadcast.
        assertTrue(service.deleteItem(kept));
        String message = host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertEquals(host.application.getString(R.string.unable_to_delete_file, blocked.getPath()), message);
        assertTrue(service.isCached(kept));
    }

    @Test
    public void saveWritesTheMapUnlessOnlyChangesAreAskedAndThereAreNone() throws Exception {
        AudioCacheService service = host.start();
        // Setting the flag gives the map a change for the first save to write.
        service.setItemFlag(KEY, true);

        host.run(host.intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved"));
        assertEquals("saved", host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cachedInFile("saved", KEY));

        // Right after a save nothing has changed, so with EXTRA_ONLY_IF_CHANGED the service is
        // expected to start no task service at all.
        host.run(host.intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(host.application).peekNextStartedService());
    }

    @Test
    public void loadMakesTheFileItemsCurrentWithItemsSetMeanwhile() {
        AudioCacheService first = host.start();
        first.setCurrentFile("loaded", false);
        // The test first waits for the ERROR broadcast expected when a file that was never written
        // is made current.
        host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
        first.setItemFlag(KEY, true);
        host.run(host.intent(AudioCacheService.ACTION_SAVE_CACHE));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        host.stop();
        // Drops the registration the first service left behind, so the second service must read
        // the file through AudioCacheLoader.
        AudioCacheService.putCache("loaded", null);

        host = new ServiceHost();
        AudioCacheService second = host.start();
        second.setCurrentFile("loaded", true);
        // Set before LOADED arrives, this item must survive the load, so loading must join the
        // file's items with the ones set meanwhile.
        second.setItemStatus("meanwhile", CacheItem.Status.QUEUED);
        assertEquals("loaded", host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        assertTrue(second.isCached(KEY));
        assertEquals(CacheItem.Status.QUEUED, second.getItem("meanwhile").getStatus());
    }

    @Test
    public void mergeAndDeleteBringsAnotherFileIntoTheCurrentMap() throws Exception {
        AudioCacheService service = host.start();
        service.setItemStatus("own", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached(KEY, true);
        // Writes a cache file directly with writeTo, in the same format AudioCacheSaver produces.
        try (FileOutputStream out = host.application.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }

        // Started directly, not through the service. Its LOADED result carries MERGE_AND_DELETE,
        // which is expected to make the service merge the map and delete the file.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra("com.MiraLor.latestpunjabi.song2020.extra.MERGE_AND_DELETE", true));
        host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
        host.await(() -> !host.application.getFileStreamPath("other").exists());

        assertTrue(service.isCached(KEY));
        assertTrue(service.hasEntry("own"));
        assertNull(AudioCacheService.getCache("other"));
        assertTrue(host.application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = host.start();
        service.setCurrentFile("before", false);
        String key = url("/late.mp3");
        // The download is queued while "before" is current, and the file changes before the
        // download can finish. The finished download must be recorded in "before", not in "after".
        service.download(key);
        service.setCurrentFile("after", false);

        Intent downloaded = host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        assertEquals(key, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The map registered for "before" must be changed in place and also written to its file,
        // while the current map never gains the key.
        assertTrue(AudioCacheService.getCache("before").isCached(key));
        assertTrue(cachedInFile("before", key));
        assertFalse(service.hasEntry(key));
    }

    @Test
    public void boundClientSetsItemStateAndHearsIt() {
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.start().onBind(host.intent(null))).getService();
        List<String> heard = new ArrayList<>();
        // heard collects every listener call and, unlike statusesOf, keeps the repeats.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));

        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        service.setItemFlag(KEY, true);
        service.setItemProgress(KEY, 40);
        service.setItemStatusWithProgress(KEY, 60, CacheItem.Status.DOWNLOADING);
        host.await(() -> statusesOf(KEY).size() == 2);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statusesOf(KEY));
        // setItemFlag and setItemProgress each report the unchanged status QUEUED again, which
        // gives three QUEUED before DOWNLOADING, while the broadcasts collapse to two.
        assertEquals(Arrays.asList(KEY + " QUEUED", KEY + " QUEUED", KEY + " QUEUED", KEY + " DOWNLOADING"), heard);
        CacheItem item = service.getItem(KEY);
        assertTrue(item.isCached());
        assertEquals(60, item.getProgress());
        assertTrue(service.hasEntry(KEY));
        assertFalse(service.hasEntry("other"));
        // The item has no file name yet, so its path is "".
        assertEquals("", service.getItemPath(KEY));
        assertTrue(service.getCacheDirectory().endsWith("AudioCache"));

        // The same setter reached through an intent, with the status given by its enum name.
        host.run(host.intent(AudioCacheService.ACTION_SET_ITEM).putExtra(AudioCacheService.EXTRA_FROM_URI, KEY)
                .putExtra(AudioCacheService.EXTRA_STATUS, "READY"));
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).getStatus());
    }

    @Test
    public void mapPastItsSizeDeletesTheLeastRecentlyUsedFile() {
        AudioCacheService service = host.start();
        String oldest = url("/oldest.mp3");
        String blocked = url("/blocked.mp3");
        host.run(download(oldest));
        host.await(() -> service.isCached(oldest));
        host.run(download(blocked));
        host.await(() -> service.isCached(blocked));
        String oldestPath = service.getItemPath(oldest);
        File blockedFile = new File(service.getItemPath(blocked));
        blockedFile.delete();
        // The blocked file becomes a non-empty directory, so its later eviction cannot delete it.
        new File(blockedFile, "inside").mkdirs();

        // Two downloaded items plus max - 1 new ones make max + 1, so exactly one eviction
        // happens, and oldest is expected to be the least recently used item.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize() - 1; i++)
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        assertEquals(oldestPath, host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(oldestPath).exists());
        assertTrue(service.hasEntry(blocked));

        // One more item evicts the blocked entry. Its failed delete comes back as ERROR with the
        // key in EXTRA_FILE.
        service.setItemStatus("one more", CacheItem.Status.READY);
        Intent error = host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
        assertEquals(blocked, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(host.application.getString(R.string.unable_to_delete_file, blockedFile.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void destroySavesUnsavedChangesAndDetachesTheMap() throws Exception {
        AudioCacheService service = host.start();
        service.setCurrentFile("stopped", false);
        host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
        service.setItemFlag(KEY, true);

        host.destroy(AudioCacheService.class);
        // Lets the services started during the destroy run, after which the file "stopped" must
        // appear.
        host.runStartedServices();
        host.await(() -> host.application.getFileStreamPath("stopped").exists());

        assertTrue(cachedInFile("stopped", KEY));
        // The registered map must no longer call back into the destroyed service.
        assertNull(AudioCacheService.getCache("stopped").statusListener);
    }
}

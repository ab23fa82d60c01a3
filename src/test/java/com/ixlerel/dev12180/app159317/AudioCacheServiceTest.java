/*
 * Exercises AudioCacheService against a local HTTP server: downloads, cancels, deletes and index
 * merges are driven through start intents or the bound service, and outcomes are read from the
 * recorded local broadcasts, the cache entries, the files on disk and the service's foreground
 * state. Each test creates the service in setUp, mostly binds it through bind(), then calls
 * runUntil, which alternates idling the main looper with starting the queued services until a
 * condition holds or ten seconds pass. tearDown destroys every controller and clears the static
 * cache registry, so no test sees another's state.
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the cache services as Android starts them: AudioCacheService is created, bound and sent
 * intents; the services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) are taken
 * from the started-service queue and started the same way, one instance a class, so that a
 * later intent (a CANCEL) reaches the running downloader. Their worker threads run for real; the
 * main looper is idled while the test waits.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The index name bind() makes current; tearDown unregisters it from the static registry.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * A second index name, used as the old file to merge and as the cache switched to while a
     * download is pending.
     */
    private static final String OLD_CACHE = "Audioplayer_1580952571_2b1ac8b5aa_cache.dat";
    /**
     * Served as audio/mpeg and compared byte for byte with the cached file, so the bytes need not
     * be valid audio.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private LocalHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Keyed by service class; idle() compares each instance's stopSelf id with the id held in
     * lastStartId.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * The start id last given to each class; an IntentService stops itself with the id of its last
     * intent, so equal ids mean its queue is empty.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * Short action names in order of arrival, the text after the last dot.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps only the part after the last dot, so an action ending in .SAVED is recorded as
            // SAVED; the tests compare against these short names.
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
            if (action.equals(AudioCacheService.BROADCAST_ERROR)) {
                errors.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Downloads need mounted external storage; one test switches it to removed to check that a
        // request is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Broadcasts carrying the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but neither bound nor started; tests bind through bind() or send intents through
        // startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        // LocalBroadcastManager is a process-wide singleton: receivers must not outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The cache service and every service it started are destroyed so no worker outlives the
        // test.
        controller.destroy();
        for (ServiceController<? extends Service> c : started.values()) {
            c.destroy();
        }
        // The registry is static, as in a process; each test starts from an empty one.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(OLD_CACHE, null);
    }

    /** Binds as the screen does and makes the shared cache file current, waiting for its load. */
    private AudioCacheService bind() throws Exception {
        // onBind returns a ServiceBinder whose serviceRef holds the service instance, the same
        // object the screen talks to.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService bound = (AudioCacheService) binder.serviceRef.get();
        bound.setCurrentCache(CACHE);
        runUntilIdle();
        // A first run has no cache file yet: its load ends in a generic error, which no one reads.
        broadcasts.clear();
        errors.clear();
        return bound;
    }

    private void startCommand(String action, String url) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        if (url != null) {
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        }
        // Always flags 0 and start id 1; the cache service itself is not in the started map, so
        // idle() never checks its stop id.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Starts the services the app asked for, reusing a running instance of the same class. */
    private void startRequestedServices() throws Exception {
        Intent next;
        // Drains the started-service queue in a loop, so a start asked for while another is
        // handled is picked up in the same pass.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = started.get(cls);
            if (c == null) {
                // The first intent of a class creates the service with it; later intents reuse
                // that instance, as Android delivers further starts to a live service.
                c = Robolectric.buildService(cls, next).create();
                started.put(cls, c);
            }
            // Start ids count up from 1 per class: the second intent sent to FileDownloader gets
            // id 2, and idle() then waits until it calls stopSelf(2).
            int startId = lastStartId.getOrDefault(cls, 0) + 1;
            lastStartId.put(cls, startId);
            c.withIntent(next).startCommand(0, startId);
        }
    }

    /**
     * True once every started IntentService has handled its last intent (stopSelf(lastId)), what
     * they posted has been delivered and nothing new was asked to start.
     */
    private boolean idle() {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : started.entrySet()) {
            // While the stop id trails the id last given, that service still has intents to
            // handle.
            if (shadowOf(e.getValue().get()).getStopSelfId() != lastStartId.get(e.getKey())) {
                return false;
            }
        }
        // Delivers what the workers posted to the main thread before looking for new start
        // requests, since those posts can ask for more services.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).peekNextStartedService() == null;
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // A ten-second limit measured in wall-clock time, because the worker threads run for real.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idling before starting services queues the starts that posted work asked for; idling
            // after delivers the new services' first posts and broadcasts before the check.
            shadowOf(Looper.getMainLooper()).idle();
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // A short sleep gives the real worker threads time to move on between polls.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        // The failure message lists the broadcasts received so far.
        fail("timed out; broadcasts " + broadcasts);
    }

    private void runUntilBroadcast(String name) throws Exception {
        runUntil(() -> broadcasts.contains(name));
    }

    private void runUntilIdle() throws Exception {
        runUntil(() -> idle());
    }

    /** Binds and downloads the URLs, the first one held by the server until the test releases it. */
    private AudioCacheService startHeldDownloads(String... urls) throws Exception {
        AudioCacheService bound = bind();
        // The latch keeps the server from answering the first request, so the download stays
        // running while the test acts; waiting for DOWNLOADING makes sure it has started.
        server.hold = new CountDownLatch(1);
        for (String url : urls) {
            bound.downloadFile(url);
        }
        runUntilBroadcast("DOWNLOADING");
        return bound;
    }

    @Test
    public void downloadIntentCachesTheTrackAndSavesTheIndex() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        bind();

        startCommand(AudioCacheService.ACTION_DOWNLOAD, url);
        // SAVED comes after DOWNLOADED, so waiting for it covers both the download and the index
        // save.
        runUntilBroadcast("SAVED");

        assertEquals("audio/*", server.lastAcceptHeader);
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        String path = service.getCachePath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        // The progress notification ran in the foreground and is gone once the download ended.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The index is read back from its file, checking what was saved rather than what is held
        // in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE, new CancelChecker());
        assertEquals(path, saved.getPath(url));
        assertTrue(saved.isDownloaded(url));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheAndLeavesTheForeground() throws Exception {
        // Each foreground start must be matched by a download's end; the answer from the cache
        // has none, so the service stayed in the foreground with "Downloading" for good.
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        bind();
        startCommand(AudioCacheService.ACTION_DOWNLOAD, url);
        runUntilBroadcast("SAVED");

        startCommand(AudioCacheService.ACTION_DOWNLOAD, url);
        runUntilBroadcast("ALREADY_IN_CACHE");

        // One request only: the second intent was answered from the cache without a download.
        assertEquals(1, server.requests.get());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadEnds() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        // A broadcast PendingIntent lets the test see through the shadow's sent broadcasts whether
        // and when it was fired.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService bound = bind();

        assertTrue(bound.enqueueDownload(url, false, true, play));
        // Queuing alone must not fire it; it goes out once the download has ended.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "test.PLAY".equals(i.getAction())));
        runUntilBroadcast("DOWNLOADED");

        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void refusedTypeAndMissingPageEndInError() throws Exception {
        // A path ending in .mp3 but served as text/html; the download is refused by its content
        // type, and the error's EXTRA_FILE text names that type.
        String html = server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes(StandardCharsets.UTF_8));
        // url() gives an address with nothing served, so the request gets a 404.
        String missing = server.url("/missing.mp3");
        AudioCacheService bound = bind();

        bound.downloadFile(html);
        // Each download runs to idle before the next starts, so the two error broadcasts arrive in
        // a known order.
        runUntilIdle();
        bound.downloadFile(missing);
        runUntilIdle();

        for (String url : new String[] {html, missing}) {
            assertEquals(CacheItem.CacheState.ERROR, bound.getCacheItem(url).state);
            assertFalse(bound.isInCache(url));
            assertFalse(new File(bound.getCachePath(url)).exists());
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void requestWithoutUrlOrStorageIsRefused() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        // A download intent without EXTRA_FROM_URI must start nothing.
        startCommand(AudioCacheService.ACTION_DOWNLOAD, null);
        // With storage removed, downloadFile refuses and returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.downloadFile(url));

        // Neither request left a service start in the queue.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isCached(url));
        // nothing is downloading, so no "Downloading" notification is left standing
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadThroughTheBoundServiceStopsIt() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        AudioCacheService bound = startHeldDownloads(url);
        // While the server holds the request, the service stays in the foreground with the
        // downloading title.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        bound.cancelDownload(url);
        // Waits for CANCELLED before releasing the server, so the cancel lands while the request
        // is still open.
        runUntil(() -> bound.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        server.hold.countDown();
        runUntilIdle();

        assertEquals(CacheItem.CacheState.CANCELLED, bound.getCacheItem(url).state);
        assertFalse(bound.isInCache(url));
        assertFalse(new File(bound.getCachePath(url)).exists());
        // Neither the cached file nor the temporary download file is left behind.
        assertFalse(new File(bound.getTempPath(url)).exists());
        assertTrue(errors.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadLeavesItToFinishWithoutError() throws Exception {
        // The downloader cancels only the download it is running; the CANCEL intent was also
        // queued as a download without a path, which turned the finished track into an
        // "Invalid parameters" error.
        String first = server.serve("/first.mp3", "audio/mpeg", AUDIO);
        String second = server.serve("/second.mp3", "audio/mpeg", AUDIO);
        AudioCacheService bound = startHeldDownloads(first, second);

        bound.cancelDownload(second);
        // Starts the services for the CANCEL intent now, while the first download is still held,
        // so the cancel reaches the downloader before the second download begins.
        startRequestedServices();
        server.hold.countDown();
        runUntilIdle();

        assertEquals(CacheItem.CacheState.DOWNLOADED, bound.getCacheItem(second).state);
        assertTrue(new File(bound.getCachePath(second)).exists());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aDownloadFailingAfterACacheSwitchStillLeavesTheForeground() throws Exception {
        AudioCacheService bound = bind();
        bound.downloadFile(server.url("/missing.mp3"));
        // The current cache is switched while the download of a missing page is still pending; its
        // failure must still end the foreground state.
        bound.setCurrentCache(OLD_CACHE);
        runUntilIdle();

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        bind();
        startCommand(AudioCacheService.ACTION_DOWNLOAD, url);
        runUntilBroadcast("SAVED");
        File file = new File(service.getCachePath(url));

        startCommand(AudioCacheService.ACTION_DELETE, url);
        runUntilBroadcast("DELETED");

        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        AudioCacheService bound = bind();
        bound.downloadFile(url);
        runUntilBroadcast("SAVED");
        File file = new File(bound.getCachePath(url));

        assertTrue(bound.deleteCache(url));
        // Destroyed right after the delete is asked for; the DELETED broadcast must still arrive.
        controller.destroy();
        runUntilBroadcast("DELETED");

        assertFalse(file.exists());
    }

    @Test
    public void deleteCacheOfAVanishedFileResetsTheEntryQuietly() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        AudioCacheService bound = bind();
        bound.downloadFile(url);
        runUntilBroadcast("SAVED");
        // Removes the file directly, so the cache entry points at a file that is gone.
        assertTrue(new File(bound.getCachePath(url)).delete());

        assertTrue(bound.deleteCache(url));
        // After the first call the entry is no longer cached, so a second call returns false.
        assertFalse(bound.deleteCache(url));
        runUntilIdle();

        assertFalse(bound.isInCache(url));
        // A file that was already gone gives no DELETED broadcast.
        assertFalse(broadcasts.contains("DELETED"));
    }

    @Test
    public void currentCacheIsLoadedMergedWithTheOldFileAndSavedAgain() throws Exception {
        // Both index files exist before bind, so bind loads CACHE with its kept entry.
        File kept = writeIndex(CACHE, "http://127.0.0.1/kept.mp3");
        File old = writeIndex(OLD_CACHE, "http://127.0.0.1/old.mp3");
        AudioCacheService bound = bind();
        assertTrue(bound.isInCache("http://127.0.0.1/kept.mp3"));
        assertEquals(kept.getPath(), bound.getCachePath("http://127.0.0.1/kept.mp3"));

        bound.mergeAndDeleteCache(OLD_CACHE);
        // The merge is done once the old index file has been deleted.
        runUntil(() -> !app.getFileStreamPath(OLD_CACHE).exists());

        assertTrue(bound.isInCache("http://127.0.0.1/kept.mp3"));
        assertTrue(bound.isInCache("http://127.0.0.1/old.mp3"));
        assertEquals(old.getPath(), bound.getCachePath("http://127.0.0.1/old.mp3"));
        // A merged file is not merged again.
        bound.mergeAndDeleteCache(OLD_CACHE);
        // A second merge of the same name starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // The change is saved to the current file when the service ends.
        controller.destroy();
        runUntilIdle();
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE, new CancelChecker());
        assertTrue(saved.isDownloaded("http://127.0.0.1/old.mp3"));
        assertTrue(saved.isDownloaded("http://127.0.0.1/kept.mp3"));
    }

    @Test
    public void downloadOutlivingItsServiceIsRecordedInItsCacheFile() throws Exception {
        // A new service instance does not hold the finished track, so AudioCacheUpdater writes
        // it into the cache file the download was tagged with.
        String url = server.serve("/track.mp3", "audio/mpeg", AUDIO);
        AudioCacheService bound = startHeldDownloads(url);
        // The path is taken while the download is still held, to compare with the one recorded
        // later.
        String path = bound.getCachePath(url);
        controller.destroy();
        // Waits until the destroyed service has written CACHE before a new instance is created.
        runUntil(() -> app.getFileStreamPath(CACHE).exists());
        controller = Robolectric.buildService(AudioCacheService.class).create();

        // Releasing the server lets the download that outlived its service finish.
        server.hold.countDown();
        runUntilBroadcast("DOWNLOADED");
        runUntilIdle();

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE, new CancelChecker());
        assertTrue(saved.isDownloaded(url));
        assertEquals(path, saved.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(new File(path).exists());
    }

    /** Saves an index with one downloaded entry and creates its file; returns the file. */
    private File writeIndex(String name, String url) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // The audio file is named after the index in the map's directory, e.g.
        // audio_cache.dat.mp3, so each index points at its own file.
        File file = new File(map.getDirectory(), name + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        // Saved to the app's files under the index name, where bind() and the merge load it from.
        map.save(app, name, new CancelChecker());
        return file;
    }
}

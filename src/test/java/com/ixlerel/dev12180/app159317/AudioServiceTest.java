/*
 * Drives AudioService through start intents and its bound interface under Robolectric, with
 * ShadowMediaPlayer given a duration or an exception for each data source. Playlists are built by
 * PlaylistExpander over an asset folder and URLs of a local HTTP server; send() starts the service
 * with an action and idles the main looper, so broadcasts and state changes are done before the
 * asserts. playFor advances the looper's clock past a track's length, so the player reaches its
 * end and the repeat and shuffle rules pick what follows. The recorder keeps every state, text,
 * position and error broadcast in order, read back through states() and last().
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Asset folder holding the WAV files the tests play.
     */
    private static final String FOLDER = "Audioplayer_1580952571_2b1ac8b5aa/playlist_18";
    /**
     * Every registered source reports 500 ms, so playFor(TRACK_MS + 10) runs exactly one track
     * past its end.
     */
    private static final int TRACK_MS = 500;

    private Application context;
    private LocalHttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised on each start so every intent gets a new start id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        // An asset is played from the app's package file: its data source is named by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        Intent start = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binds once and keeps the instance from the binder's serviceRef for direct calls such as
        // setPlaylist and seekTo.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    private String assetSource(String name) throws IOException {
        AssetFileDescriptor descriptor = context.getAssets().openFd(FOLDER + "/" + name);
        // Media info is registered under the same name the transform gives the asset's descriptor,
        // so the player finds it when the service opens the asset; the bare file name is returned
        // and expander.path supplies the folder.
        String source = "asset@" + descriptor.getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(TRACK_MS, 0));
        return name;
    }

    private String httpSource(String path) {
        // One byte served as audio/wav; only the registered media info decides how the player
        // behaves.
        String url = server.serve(path, "audio/wav", new byte[] {0});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(TRACK_MS, 0));
        return url;
    }

    private String failingSource(String path) {
        String url = server.url(path);
        // Setting this URL as the player's data source throws an IOException, which the service
        // must report as an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
        return url;
    }

    private static Playlist playlist(Context context, String... files) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        // Each track gets the title Track i, an empty description and type FILE; the tests match
        // these titles in the now-playing text and the error message.
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "FILE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        return expander.expand(files, titles, descriptions, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no track extra, as for pause, next, previous and stop.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void playFor(int ms) {
        // Moves the main looper's clock forward so timed callbacks due in that span run, the
        // player's completion among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsAnAssetAndAnHttpTrackWithPauseSeekNextPreviousAndStop() throws IOException {
        Playlist playlist = playlist(context, assetSource("track1.wav"), httpSource("/track3.wav"));
        service.setPlaylist(playlist);

        send(AudioService.ACTION_PLAY, 0);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Track 0", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        // The duration comes from the media info registered for the asset.
        assertEquals(TRACK_MS, service.getDuration());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        send(AudioService.ACTION_PLAY, 0);
        // Play after a pause resumes with Playing alone, without a second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        // After a seek the service broadcasts the new position in EXTRA_SEEK_POSITION.
        service.seekTo(200);
        idle();
        assertEquals(200, last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertEquals(200, service.getCurrentPosition());

        send(AudioService.ACTION_NEXT, -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The second track is an HTTP URL, so the service now reports streaming; going back to the
        // asset clears it.
        assertTrue(service.isStreaming());
        assertEquals(playlist.getItem(1), service.getCurrentItem());

        send(AudioService.ACTION_PREVIOUS, -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());

        send(AudioService.ACTION_STOP, -1);
        assertTrue(service.isStopped());
        // Once stopped, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws IOException {
        String url = server.url("/cached.wav");
        // The URL itself is never served: media info exists only for this file's path, so playback
        // succeeds only if the service plays the cached file.
        File cached = new File(context.getFilesDir(), "cached.wav");
        assertTrue(cached.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(TRACK_MS, 0));
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(url, cached.getPath());
        cache.setDownloaded(url, true);
        // Registered under the index name the service looks up; the finally block removes it
        // because the registry is static.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist(context, url));
            send(AudioService.ACTION_PLAY, 0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aFailingTrackIsCountedReportedAndSkipped() throws IOException {
        Playlist playlist = playlist(context, failingSource("/missing.wav"), assetSource("track2.wav"));
        service.setPlaylist(playlist);

        send(AudioService.ACTION_PLAY, 0);

        // One failure raises errorCount once, the error message names the track by its title, and
        // playback moves on to the next track.
        assertEquals(1, service.errorCount);
        assertEquals("Unable to play Track 0", last(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void whenEveryTrackFailsPlaybackStops() {
        Playlist playlist = playlist(context, failingSource("/a.wav"), failingSource("/b.wav"));
        // Repeat all makes the skip from the last track wrap to the first; with both tracks
        // failing, the test expects two errors and then a stop.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);

        send(AudioService.ACTION_PLAY, 1);

        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItThroughTheManagerAndThenPlays() throws IOException {
        Playlist saved = playlist(context, assetSource("track1.wav"), assetSource("track2.wav"));
        new Playlist.PlaylistLoader(saved).save(context, "saved.json");
        Intent load = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.createLoadIntent(context, "saved.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        // The play intent names a playlist the service does not hold and carries the load intent
        // as a PendingIntent to fetch it.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
        play.putExtra(AudioService.EXTRA_TITLE, "Track 1");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0));

        controller.withIntent(play).startCommand(0, ++startId);
        idle();
        // Until the manager runs, the service holds no playlist but already shows the title from
        // EXTRA_TITLE.
        assertNull(service.getPlaylist());
        assertEquals("Track 1", service.getNowPlayingText());

        // The pending intent started the manager with the load intent: run it as Android would.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Once the manager has loaded the file, the service holds the saved playlist and starts at
        // the index the play intent asked for.
        PlaylistManagerTest.runManager(started);

        assertTrue(saved.isSamePlaylist(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayWaitingOnAnExpansionStartsInTheExpandedPlaylist() throws IOException {
        // Media info for track2.wav in the folder is registered before the expansion.
        assetSource("track2.wav");
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.path = FOLDER;
        // The manager's current playlist is a template over FOLDER that has not been expanded; the
        // play intent names FOLDER as its playlist id.
        Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = PlaylistManagerTest.expandIntent(context);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, FOLDER);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 2, expand, 0));

        controller.withIntent(play).startCommand(0, ++startId);
        idle();
        PlaylistManagerTest.runManager(shadowOf(context).getNextStartedService());

        // The expansion yields four tracks, and playback starts at index 1 of the expanded list.
        assertEquals(4, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void atTheEndOfATrackRepeatModesDecideWhatFollows() throws IOException {
        Playlist playlist = playlist(context, assetSource("track1.wav"), assetSource("track2.wav"));
        service.setPlaylist(playlist);

        // Repeat one replays the same index, going through Preparing again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(AudioService.ACTION_PLAY, 1);
        playFor(TRACK_MS + 10);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());

        // Repeat all wraps from the last track, index 1, back to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playFor(TRACK_MS + 10);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat off, index 0 moves on to 1, and the end of that last track stops playback.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playFor(TRACK_MS + 10);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(TRACK_MS + 10);
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() throws IOException {
        Playlist playlist = playlist(context, assetSource("track1.wav"), assetSource("track2.wav"),
                httpSource("/3.wav"), httpSource("/4.wav"), httpSource("/5.wav"));
        // Shuffle over five tracks, started at index 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);

        send(AudioService.ACTION_PLAY, 2);
        List<Integer> played = new ArrayList<>();
        // Records the index of each track that plays, until playback stops on its own.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            playFor(TRACK_MS + 10);
        }

        assertEquals(5, played.size());
        assertEquals(2, (int) played.get(0));
        // Five distinct indexes in five plays: every track played once, the chosen one first.
        assertEquals(5, new HashSet<>(played).size());
    }
}

/*
 * Each test gets a fresh ScreenRun and LocalHttpServer, and tearDown closes both. Tests open the
 * screen with run.open or run.reopen, then act through helpers that find rows, views, toolbar menu
 * items and long-press entries. After each action they call run.settle so queued work runs before
 * the asserts. run.started collects the intents the screen starts, matched by action or by
 * component. received collects local broadcasts once listen has registered receiver for them.
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs of the player screen as a user does them: taps, the options menu, a row's long-press
 * menu and the dialogs, with the screen joined to its services as Android joins them (ScreenRun).
 * Then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Asset folder of the bundled tracks: the tests read track1.wav from it to compare against
     * what the screen reads.
     */
    private static final String FOLDER = "Audioplayer_1580952571_2b1ac8b5aa/playlist_18";
    /**
     * Prefix of the playlist manager's actions; tests append EXPAND or LOAD to it.
     */
    private static final String MANAGER = "com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager.action.";
    /**
     * Prefix of the ringtone service's broadcasts; tests append RINGTONE_SET or ERROR to it.
     */
    private static final String RINGTONE = "com.ixlerel.dev12180.app159317.SetRingtoneService.";
    /**
     * The info dialog joins its lines with the platform separator, so the expected texts use it
     * too.
     */
    private static final String NL = System.getProperty("line.separator");

    private ScreenRun run;
    private LocalHttpServer server;
    private Audioplayer_1580952571_2b1ac8b5aa screen;
    /**
     * The receiver fills this list on the main thread. listen hands it back to the test.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        run = new ScreenRun();
        // A fresh server per test, so request counts start at zero; aStreamWhosePageIsNoStatus...
        // relies on that.
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one for the process: no receiver may outlive its test.
        LocalBroadcastManager.getInstance(run.app).unregisterReceiver(receiver);
        run.close();
        server.close();
    }

    // ---- the jobs, as a user does them ----

    @Test
    public void opensWithThePlaylistThenLoadsItAndRefreshExpandsItAgain() throws Exception {
        screen = run.open();
        String[] titles = screen.getResources().getStringArray(R.array.Audioplayer_1580952571_2b1ac8b5aa_track_titles);
        assertArrayEquals(titles, rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(started(MANAGER + "EXPAND"));
        // The reopen below expects LOAD, not EXPAND, once this saved playlist exists.
        assertTrue(screen.getFileStreamPath("Audioplayer_1580952571_2b1ac8b5aa_playlist.json").exists());

        // Cleared so only the intents the reopen sends are checked.
        run.started.clear();
        screen = run.reopen();
        assertArrayEquals(titles, rowTitles());
        assertTrue(started(MANAGER + "LOAD"));
        assertFalse(started(MANAGER + "EXPAND"));

        run.started.clear();
        menu(R.id.refresh);
        assertTrue(started(MANAGER + "EXPAND"));
        assertArrayEquals(titles, rowTitles());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        screen = run.open();
        AudioService player = run.service(AudioService.class);
        // Row 1 is the second track, "Track two".
        row(1).performClick();
        run.settle();
        assertTrue(player.isPlaying());
        assertEquals("Track two", text(R.id.track_title));
        // The total time is shown as m:ss: a 60-second track reads "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 30000 is
        // milliseconds, so the player seeks to 30s and the time shows "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run.settle();
        // Integer division compares whole seconds, ignoring any leftover milliseconds.
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        Set<Integer> seen = new HashSet<>();
        // While paused, the current time blinks. Across four blink intervals its visibility takes
        // both values, so the set ends with exactly two.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());

        click(R.id.play);
        assertTrue(player.isPlaying());
        // Resuming shows the time again, whatever the blink phase was.
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Track three", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track two", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSetFromMenuAndIndicatorsAndKeptAfterARestart() throws Exception {
        screen = run.open();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ImageView play = (ImageView) view(R.id.play);
        // While a mode is off, its indicator has a tint different from the play button's. Once on,
        // it shares the play button's filter.
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, run.service(AudioService.class).getPlaylist().shuffleMode);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // From SHUFFLE, a tap turns shuffle off and the next tap turns it back on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Taps on the repeat indicator cycle: off, then the current song, then all songs, then off
        // again (the last step is checked after the reopen below).
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.service(AudioService.class).getRepeatMode());

        // The reopened screen must get both modes back from the service and check the matching
        // menu items.
        screen = run.reopen();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        screen = run.open();
        // Nothing has played yet, so there is no current track to scroll to.
        menu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // An asset is read from the app's package file: its data source is named by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        android.content.res.AssetFileDescriptor file = run.app.getAssets().openFd(FOLDER + "/track1.wav");
        // Built from the same descriptor, offset and length the screen uses for track1.wav.
        DataSource track = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen = run.open();
        Dialog info = trackInfo(0);
        assertEquals("Track one", dialogText(info, R.id.title_text));
        assertEquals("The Tuners", dialogText(info, R.id.artist_text));
        assertEquals("Pitches", dialogText(info, R.id.album_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        assertEquals("Half a second of A4, bundled with the app.", dialogText(info, R.id.description_text));
        // The live-stream status line is hidden for a file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        // The field order is traced by the asserts below: listeners 12, a second field of 1 that
        // goes with "Stream is online", peak 40, max 100, unique 9, bitrate 128, and the song
        // title.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8));
        screen = run.open();
        // This must run after open, once the service holds the playlist. The status page is then
        // fetched from the same host and port at /7.html.
        streamOnTheServer();
        Dialog info = trackInfo(3);
        assertEquals("Live stream" + NL + NL + "Song A", dialogText(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneGoesThroughTheWriteSettingsAndStorageSteps() throws Exception {
        // With write settings refused, choosing a sound first asks the user to allow it.
        writeSettings(false);
        screen = run.open();
        List<String> results = listen(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        longPressMenu(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("To change the sounds, allow the app to modify system settings.", dialogText(ask, android.R.id.message));
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run.settle();
        // The screen opens the system's write-settings page and waits for its result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // The permission is granted before the result comes back, so the screen's check on return
        // passes and it moves on to asking for storage.
        writeSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
        // The ringtone service works off the main thread, so the test waits for its broadcast.
        run.runUntil(() -> !results.isEmpty());

        assertEquals(RINGTONE + "RINGTONE_SET", results.get(0));
        // The copy is the shared ringtone, entered in the MediaStore as one.
        String ringtone = android.provider.Settings.System.getString(run.app.getContentResolver(), android.provider.Settings.System.RINGTONE);
        android.net.Uri entry = android.net.Uri.parse(ringtone);
        try (InputStream asset = run.app.getAssets().open(FOLDER + "/track1.wav");
                InputStream copy = run.app.getContentResolver().openInputStream(entry)) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
        try (android.database.Cursor row = run.app.getContentResolver().query(entry, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        screen = run.open();
        longPressMenu(2, "Share");
        // Row 2 is a remote track: the text is "Listening to", then the title, then the track's
        // URI.
        assertEquals("Listening to Track three http://127.0.0.1:8000/track3.wav", sentText());

        menu(R.id.share);
        // From the options menu, only the current track's title is shared. With no track it is
        // "Audio Player".
        assertEquals("Listening to Audio Player", sentText());
        row(0).performClick();
        run.settle();
        menu(R.id.share);
        assertEquals("Listening to Track one", sentText());
    }

    @Test
    public void whileStartedTheScreenKeepsTheCacheServiceBoundAndItsRecordsInStep() throws Exception {
        screen = run.open();
        AudioCacheService cache = run.service(AudioCacheService.class);
        // A record says track three was downloaded, but its file is gone.
        String uri = "http://127.0.0.1:8000/track3.wav";
        // The record is marked downloaded although no file was saved for the track.
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(uri, true);

        // Stopping the screen unbinds both of its service connections.
        run.controller.pause().stop();
        assertEquals(2, shadowOf(run.app).getUnboundServiceConnections().size());
        run.controller.restart().resume();
        run.settle();
        // On restart the screen brings the records in line with the files, so the record with no
        // file is no longer downloaded.
        assertFalse(cache.getCacheItem(uri).downloaded);

        // The record of the track playing follows the player.
        row(2).performClick();
        run.settle();
        run.controller.pause().stop().restart().resume();
        run.settle();
        // While track three plays from the server, its record says it is streaming.
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(uri).state);
    }

    // ---- rules and error paths ----

    @Test
    public void aStopBeforeThePlayerConnectsStillUnbindsIt() throws Exception {
        // The screen is created and started without resume or settle, so the services may not have
        // connected yet. stop must unbind both connections anyway.
        run.controller = Robolectric.buildActivity(Audioplayer_1580952571_2b1ac8b5aa.class).create().start();
        run.controller.stop();
        assertEquals(2, shadowOf(run.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aStreamWhosePageIsNoStatusIsNotAskedAgainButOneNotFoundIs() throws Exception {
        screen = run.open();
        streamOnTheServer();
        assertEquals("Live stream", dialogText(trackInfo(3), R.id.title_text));
        // No /7.html is served yet, so the page fetch gets 404 and the title has no song.
        assertEquals(1, server.requests.get());
        trackInfo(3);
        // A 404 is asked again: the count goes from 1 to 2.
        assertEquals(2, server.requests.get());

        server.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>".getBytes(StandardCharsets.UTF_8));
        trackInfo(3);
        // A page that is not a status line is fetched once (count 3) and then remembered: the next
        // info view makes no request, so the count stays at 3.
        assertEquals(3, server.requests.get());
        assertEquals("Live stream", dialogText(trackInfo(3), R.id.title_text));
        assertEquals(3, server.requests.get());
    }

    @Test
    public void trackInfoFallsBackToTheTracksOwnTextWhenItsTagsCantBeRead() throws Exception {
        String remote = "http://127.0.0.1:8000/track3.wav";
        // Reading the tags of the remote track throws, so the dialog must fall back to the
        // playlist's own text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new java.util.HashMap<String, String>()),
                new IllegalArgumentException("not a medium"));
        screen = run.open();
        Dialog info = trackInfo(2);
        assertEquals("Track three", dialogText(info, R.id.title_text));
        assertEquals("A file on the local web server.", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // A bundled track whose file is missing. (Robolectric prepares a dialog only when it first
        // builds it: a new screen builds a new one.)
        run.service(AudioService.class).getPlaylist().getItem(1).uri = "missing.wav";
        screen = run.reopen();
        info = trackInfo(1);
        assertEquals("Track two", dialogText(info, R.id.title_text));
        assertEquals("Half a second of E5, bundled with the app.", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void soundsAreNotSetWhenRefusedOrFromALiveStreamOrWithoutStorage() throws Exception {
        writeSettings(false);
        screen = run.open();
        longPressMenu(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        run.settle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        writeSettings(true);
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which is refused before any copy is made.
        longPressMenu(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // Storage unmounted: the sound cannot be copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longPressMenu(0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        run.settle();
        // None of the three refused paths may start the ringtone service.
        assertFalse(run.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }

    @Test
    public void theServicesErrorReplacesTheTitleAndAStopBlanksIt() throws Exception {
        screen = run.open();
        row(0).performClick();
        run.settle();
        Intent error = new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Unable to play Track one");
        // Sent as the player service would send it, with its message in the extra.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        run.settle();
        assertEquals("Unable to play Track one", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, run.service(AudioService.class).getState());
        // Stop blanks the title, including an error shown in its place, and resets the current
        // time.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    // ---- helpers ----

    /** Whether the user let the app modify system settings (off for an app installed anew). */
    private void writeSettings(boolean allowed) {
        // MODE_ERRORED makes the app's write-settings check fail, and MODE_ALLOWED makes it pass.
        shadowOf((AppOpsManager) run.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), run.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Points the playlist's live stream at the test's server. */
    private void streamOnTheServer() {
        // Changes the service's own playlist item, so the screen and the service both see the
        // server's URL with its random port.
        run.service(AudioService.class).getPlaylist().getItem(3).uri = server.url("/stream");
    }

    private boolean started(String action) {
        return run.started.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private String[] rowTitles() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row(i)).getText().toString();
        }
        return titles;
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be used.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        run.settle();
    }

    private Toolbar toolbar() {
        List<View> views = new ArrayList<>();
        views.add(screen.getWindow().getDecorView());
        // A breadth-first walk from the decor view: children are appended to the list the loop is
        // reading, so the first Toolbar found is the one nearest the top.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof Toolbar) {
                return (Toolbar) v;
            }
            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    views.add(((ViewGroup) v).getChildAt(j));
                }
            }
        }
        throw new AssertionError("no toolbar");
    }

    private MenuItem menuItem(int id) {
        return toolbar().getMenu().findItem(id);
    }

    /** Picks an item of the options menu, as a tap on it does. */
    private void menu(int id) throws Exception {
        // Runs the item's action as a tap on it would.
        toolbar().getMenu().performIdentifierAction(id, 0);
        run.settle();
    }

    /** Long-presses a row and picks the entry of its context menu with the given title. */
    private void longPressMenu(int index, String title) throws Exception {
        assertTrue(row(index).performLongClick());
        // Robolectric shows the row's context menu as a framework AlertDialog whose list items are
        // the menu's MenuItems.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                entries.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Asks for a row's track info and waits for the info dialog. */
    private Dialog trackInfo(int index) throws Exception {
        // Reset so that an earlier info dialog cannot satisfy the wait below.
        ShadowDialog.reset();
        longPressMenu(index, "Track info");
        // The long-press menu is a framework AlertDialog and does not match. Only the support
        // AlertDialog that the info opens does, once it is showing.
        run.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private List<String> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Uses the single shared receiver, which tearDown unregisters.
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);
        return received;
    }

    private String sentText() {
        // Each call takes the next started activity off Robolectric's queue, so repeated shares
        // are read in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

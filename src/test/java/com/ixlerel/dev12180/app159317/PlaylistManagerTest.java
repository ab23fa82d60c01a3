/*
 * Tests the playlist manager service: expanding the screen's track arrays into the current
 * playlist, saving that playlist to a file and loading it back, and the reason it broadcasts when
 * a load fails. The manager's current playlist is static state, which the tests set, clear and
 * read directly. Each test starts the service through runManager, which waits for the service to
 * stop itself and then idles the main looper. The receiver registered in setUp records every
 * manager broadcast in arrival order. The tests compare that list, and the status the manager
 * keeps in shared preferences, with the expected results.
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key the tests put or read is this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String PM = "com.ixlerel.dev12180.app159317.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1580952571_2b1ac8b5aa_playlist.json";

    private Application context;
    /**
     * Filled by the receiver from setUp in delivery order, so assertions on received() also check
     * the order of the broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the static playlist so one test's result can't leak into the next; the second
        // test relies on it still being null at the end.
        Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.setCurrentPlaylist(null);
        String prefix = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions are the prefix plus "broadcast." plus the name; a broadcast
        // outside this list would never reach the list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        // An intent only matches if the filter holds each of its categories, so broadcasts that
        // carry the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the manager with the intent as Android does, waits for its worker thread to finish
     * and delivers what it posted to the main thread.
     */
    static void runManager(Intent intent) {
        // Flags 0 and start id 1 match a first start of the service.
        ServiceController<Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class, intent).create().startCommand(0, 1);
        // Waits at most 10 seconds for the worker to call stopSelf; on a timeout the test goes on
        // and fails on its assertions instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        controller.destroy();
        // LocalBroadcastManager delivers sent broadcasts through the main thread, so without this
        // idle the broadcasts list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An EXPAND of the current playlist with the screen's track arrays. */
    static Intent expandIntent(Context context) {
        Intent expand = new Intent(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, context, Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class);
        expand.putExtra(PM + "FILES_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_files);
        expand.putExtra(PM + "TITLES_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_titles);
        expand.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_descriptions);
        expand.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1580952571_2b1ac8b5aa_track_types);
        return expand;
    }

    /**
     * An explicit intent for the given action, for example "LOAD", aimed at the manager's shared
     * file.
     */
    private Intent intent(String action) {
        Intent intent = new Intent(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getActionPrefix() + "action." + action,
                null, context, Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.class);
        intent.putExtra(PM + "FILENAME", FILE);
        return intent;
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(PM + "STATUS");
            // An action ending in ".PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED STALE"; without a status only the last name is kept.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /**
     * Mode 0 is MODE_PRIVATE; null means the manager has stored no status yet.
     */
    private String storedStatus() {
        return context.getSharedPreferences("com.ixlerel.dev12180.app159317.Audioplayer_1580952571_2b1ac8b5aa.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    private void load(long maxAge) {
        Intent load = intent("LOAD");
        load.putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
        runManager(load);
    }

    @Test
    public void theTrackArraysAreExpandedSavedAndLoadedBack() {
        // Checks the precondition first, so a failure here points at the resource arrays rather
        // than at the service.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1580952571_2b1ac8b5aa_track_types,
                R.array.Audioplayer_1580952571_2b1ac8b5aa_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The folder set here must come back from the saved file (see the assertion on
        // loaded.folder).
        expander.path = "Audioplayer_1580952571_2b1ac8b5aa/playlist_18";
        Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expand = expandIntent(context);
        expand.putExtra(PM + "FILENAME", FILE);
        // With saving requested, one run gives two broadcasts, expanded and then saved.
        expand.putExtra(PM + "SAVE_AFTER_EXPANDING", true);

        runManager(expand);

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received().toString());
        assertEquals("SAVED", storedStatus());
        Playlist expanded = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Track two", expanded.getItem(1).title);
        assertTrue(expanded.getItem(3).trackType.isLiveStream());

        // Clears the playlist so that whatever the load produces can only come from the file.
        Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 86400000 ms is one day; the file was just written, so the stored status
        // becomes FRESH.
        load(86400000L);

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", received().toString());
        assertEquals("FRESH", storedStatus());
        Playlist loaded = Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals("Audioplayer_1580952571_2b1ac8b5aa/playlist_18", loaded.folder);
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameItem(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).trackType, loaded.getItem(i).trackType);
        }
    }

    @Test
    public void aLoadThatFindsNoUsablePlaylistSaysWhy() throws IOException {
        // The file does not exist yet, so the result is NOT_FOUND.
        load(86400000L);
        File file = context.getFileStreamPath(FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Valid JSON, but "items" is a number, so the load fails with ERROR_LOADING.
            out.write("{\"id\": \"x\", \"items\": 3}".getBytes("UTF-8"));
        }
        load(86400000L);
        // Backdating the file by two days puts it past the one-day limit. The content is still
        // malformed, yet STALE is expected, so the age check settles this result.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        load(86400000L);

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_NOT_LOADED STALE]",
                received().toString());
        // None of the three failed loads may set a current playlist.
        assertNull(Audioplayer_1580952571_2b1ac8b5aa_PlaylistManager.getCurrentPlaylist());
    }
}

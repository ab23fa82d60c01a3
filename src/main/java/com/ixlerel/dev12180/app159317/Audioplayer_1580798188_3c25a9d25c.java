package com.ixlerel.dev12180.app159317;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button, and as the PlaylistAdapter listener for
 * row clicks and for building each row's context menu, so the adapter calls back into this
 * activity by track index.
 */
public class Audioplayer_1580798188_3c25a9d25c
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener
{
	// ACTIVITY
	int appNameId = -1;

	/**
	 * Set in onCreate; playTrack and the receivers read its adapter without a null check, so they
	 * rely on onCreate having run first.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows; it can be built in onCreate, replaced by the manager's
	 * pending playlist in PlaylistManagerReceiver, or replaced by the service's own instance in
	 * onServiceConnected when Playlist.isSame reports the two as equal.
	 */
	private Playlist playlist;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Delegates to the shared checker with this activity and the "material" key.
	 */
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audioplayer_1580798188_3c25a9d25c_activity_title);
	}
	/**
	 * The candidate parent activity class names come from a string-array resource rather than
	 * being hard-coded.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// UTIL
	private int statusColor;

	/**
	 * The text last written to the track title view; it is saved in instance state, and compared
	 * against the no_track string to decide whether the title needs refreshing from the service.
	 */
	private String statusText;

	// These are saved & restored globally between runs.
	private static final String READ_SHUFFLE_PREF_NAME = "PLAYLIST_MODE";
	/**
	 * Both keys hold enum names written by setShuffleMode and setRepeatMode and parsed back with
	 * valueOf by readShuffleMode and readRepeatMode.
	 */
	private static final String READ_REPEAT_PREF_NAME = "REPEAT_MODE";

	/**
	 * Both tints start from the same fixed ARGB int and stay at it until applyThemeColors runs;
	 * onTintColor paints the buttons and texts, offTintColor the inactive shuffle and repeat
	 * indicators.
	 */
	private int onTintColor = -536870913;
	private int offTintColor = -536870913;

	/**
	 * Works out the two tints, then paints the transport controls. A paramColor of -1 means no
	 * accent colour was supplied, so the toolbar theme's text colour is used instead. The dimmed
	 * version becomes the "off" tint. updateShuffleIcon and updateRepeatIcon later repaint the two
	 * indicators according to the current mode.
	 */
	private void applyThemeColors(int paramColor) {
		// If toolbar_theme does not resolve (resource id 0), onTintColor keeps whatever value it
		// already had.
		if (paramColor == -1) {
			int wantedRes = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			if (wantedRes != 0)
				onTintColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, wantedRes));
		}
		else
			onTintColor = paramColor;

		// Starts the off tint equal to the on tint, so without a resolvable toolbar theme the
		// indicators get the same colour as the buttons.
		offTintColor = onTintColor;
		int wantedRes = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (wantedRes != 0)
			offTintColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themedContext(this, wantedRes), onTintColor);

			// Each lookup is null-checked because the controls come from a ViewStub that may not
			// have inflated, and the layout may lack some of these ids.
			ImageView myView;
			myView = (ImageView)findViewById(R.id.play);
			if (myView != null)
				myView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);

			myView = (ImageView)findViewById(R.id.pause);
			if (myView != null)
				myView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);

			TextView myText;
			myText = (TextView)findViewById(R.id.track_title);
			if (myText != null)
				myText.setTextColor(onTintColor);

			myText = (TextView)findViewById(R.id.time_current);
			if (myText != null)
				myText.setTextColor(onTintColor);

			myView = (ImageView)findViewById(R.id.prev);
			if (myView != null)
				myView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);

			myView = (ImageView)findViewById(R.id.next);
			if (myView != null)
				myView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);

			myView = (ImageView)findViewById(R.id.indicator_shuffle);
			if (myView != null)
				myView.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);

			myView = (ImageView)findViewById(R.id.indicator_repeat);
			if (myView != null)
				myView.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
				
			myText = (TextView)findViewById(R.id.time_total);
			if (myText != null)
				myText.setTextColor(onTintColor);

	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * A primaryColor of -1 means no swatch colour, so the bar background is left alone;
	 * accentColor is passed on as is, where -1 again selects the theme-derived tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			statusColor = primaryColor;
			// The cast assumes that whatever view carries this id is a LinearLayout.
			View localView = findViewById(R.id.music_controls);
			if (localView != null) {
				((LinearLayout)localView).setBackgroundColor(statusColor);
			}
		}
		applyThemeColors(accentColor);
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Does not call super, so whatever the base class does on a user leave hint is skipped for
	 * this screen.
	 */
	@Override protected void onUserLeaveHint() {
	}
	/**
	 * The order of steps matters: the transport stub is inflated before any button lookup, saved
	 * state is read before the cache age is chosen, and the playlist is either built here or
	 * requested from the manager before onStart binds the player service that will consume it.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field because onStart registers, and onStop unregisters, every receiver
		// through this same manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1580798188_3c25a9d25c_activity_title);


			// Replaces the stub with the music_controls layout; NO_ID keeps the ids from that
			// layout instead of giving the inflated root the stub's id. If inflation yields null,
			// the stub is hidden.
			ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
			if (playerStub != null) {
				playerStub.setLayoutResource(R.layout.music_controls);
				playerStub.setInflatedId(View.NO_ID);
				if (playerStub.inflate() == null)
					playerStub.setVisibility(View.GONE);
			}

			// The two buttons are cached in fields because updatePlayPauseButtons toggles their
			// visibility many times; the other buttons only need their click listener.
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);

			ImageButton myButton;
			myButton = (ImageButton) findViewById(R.id.prev);
			if (myButton != null)
				myButton.setOnClickListener(this);

			myButton = (ImageButton) findViewById(R.id.next);
			if (myButton != null)
				myButton.setOnClickListener(this);

			myButton = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (myButton != null)
				myButton.setOnClickListener(this);

			myButton = (ImageButton) findViewById(R.id.indicator_repeat);
			if (myButton != null)
				myButton.setOnClickListener(this);

		// setHasFixedSize tells the RecyclerView that item changes do not resize the list itself,
		// which lets notifyDataSetChanged calls skip a full relayout.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// The app name id is looked up once and reused by the share text fallbacks.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		// Becomes true when a pending track-info request survived recreation; together with
		// showingTrackInfo it forces a fresh playlist load.
		boolean needGetInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_IS_SHOWING_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

			pendingInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
			if (pendingInfoItem != null)
				needGetInfo = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

			// Zero is the default when no scroll offset was saved, which happens whenever the info
			// dialog was not showing.
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the saved title text back, since the views were recreated empty.
			if (statusText != null) setTrackTitle(statusText);

			refreshActive = savedInstanceState.getBoolean(REFRESH_ACTIVE_KEY);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent myIntent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not trigger autoplay again; -1
		// means no track should autoplay.
		if (myIntent != null && savedInstanceState == null) {
			autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
			myIntent.getBooleanExtra("fromNotification", false);
		}
		needsRefresh = false;
		
		// When the manager reports itself active, no new request is sent here; on a fresh start
		// only the flags are recomputed, and the refresh spinner is shown if it is still
		// expanding.
		if (!Audioplayer_1580798188_3c25a9d25c_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1580798188_3c25a9d25c_track_types,
					R.array.Audioplayer_1580798188_3c25a9d25c_track_files);

			// An expandable playlist is never built here; it is requested from the manager, and
			// the result comes back through PlaylistManagerReceiver.
			if (playlistExpandable) {
				refreshNeeded = true;

				// Zero when track info is showing or pending, otherwise one day: 24 × 60 × 60 ×
				// 1000 = 86,400,000 ms, passed as the MAX_AGE_MILLISECS extra of the LOAD request.
				long cacheAge;
				if (showingTrackInfo || needGetInfo)
					cacheAge = 0l;
				else
					cacheAge = 24l * 60l * 60l * 1000l;

				Intent expandIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.action.LOAD",
						null, this, Audioplayer_1580798188_3c25a9d25c_PlaylistManager.class);
				expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580798188_3c25a9d25c_playlist.json");
				expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
				startService(expandIntent);

			}
			else {
				// Non-expandable case: the playlist is built synchronously from the four parallel
				// resource arrays, with the persisted shuffle and repeat modes, and shown at once.
				Playlist.Builder pe;
				pe = new Playlist.Builder(this);
				pe.assetFolder = "Audioplayer_1580798188_3c25a9d25c/playlist_13";

				pe = pe.fromResources(this, R.array.Audioplayer_1580798188_3c25a9d25c_track_files,
						R.array.Audioplayer_1580798188_3c25a9d25c_track_titles,
						R.array.Audioplayer_1580798188_3c25a9d25c_track_descriptions,
						R.array.Audioplayer_1580798188_3c25a9d25c_track_types);
				pe.type = Playlist.Type.AUTOMATIC;
				pe.shuffleMode = getShuffleModeSetting();
				pe.repeatMode = getRepeatModeSetting();
				pe.initiatorClassName = getClass().getName();

				playlist = pe.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1580798188_3c25a9d25c_track_types,
						R.array.Audioplayer_1580798188_3c25a9d25c_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audioplayer_1580798188_3c25a9d25c_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		// Hardware volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adSection = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adSection);
		// The rotation at creation time is kept in lastRotation; a null display leaves it at -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 selects the theme-derived tint; onToolbarSwatchReady may later repaint with a swatch
		// accent.
		applyThemeColors(-1);
	}
	/**
	 * A delayed ad load refills the same content ad container that onCreate used.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adSection = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adSection);
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
    
	/**
	 * Binding is guarded by serviceBound and serviceBinding so repeated starts do not bind twice;
	 * each receiver field is null after onStop, which lets registration happen exactly once per
	 * start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action is sent with player type 0, whatever value was just read into
			// playerType.
			Intent bindIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// For the cache service the result of bindService itself is stored as the bound flag,
			// so a failed bind leaves cacheBound false and the bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register BroadcastReceivers

		if (audioServiceReceiver == null) {
			// Playback state, now-playing text, position, track and error broadcasts from the
			// player service all go to one receiver.
			IntentFilter serviceFilter = new IntentFilter("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.ixlerel.dev12180.app159317.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}

		if (setRingtoneReceiver == null) {
			// Result broadcasts from SetRingtoneService, sent after setAsSound starts it.
			IntentFilter serviceFilter2 = new IntentFilter("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET");
			serviceFilter2.addAction("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR");
			serviceFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter2);
		}

		if (playlistManagerReceiver == null) {
			// Broadcasts from the playlist manager about loading, saving, expanding and errors;
			// they drive the playlist swap and the refresh spinner.
			IntentFilter serviceFilter3 = new IntentFilter("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter3.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter3.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter3.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter3.addAction("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.ERROR");
			serviceFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter3);
		}

		// Set up player GUI

		updatePlayerUi();
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL shows as on; repeat falls back to the off entry if the mode is not one of the
	 * three listed.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemId;
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				MenuItem modeMenuItem = shuffleMenu.findItem(itemId);
				if (modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatModeSetting()) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeMenuItem = repeatMenu.findItem(itemId);
				if (modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Non-null only while the refresh action is kept in the menu, which happens when refreshNeeded
	 * is set.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * refreshActive records that a spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; refreshNeeded decides whether the refresh item stays
	 * in the menu. Both survive recreation through the saved state.
	 */
	private boolean refreshActive, refreshNeeded;

	/**
	 * Expands the refresh item's action view to show progress; with no menu item yet it only sets
	 * refreshActive so the spinner starts when the menu is created.
	 */
	private void showRefreshAction() {
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
				refreshActive = false;
			}
			else
				refreshActive = true;
	}
	
	/**
	 * Collapses the action view if present and always clears the pending flag.
	 */
	private void hideRefreshAction() {
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			refreshActive = false;
	}

	/**
	 * The share item is forced into the toolbar with its icon when shareActionEnabled is set and
	 * is otherwise removed; the refresh item is kept only for playlists that need refreshing,
	 * replaying a spinner request made earlier.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (refreshActive)
					showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the inflater and menu to the base class's three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * handled records whether this activity consumed the item; the shuffle entries leave it false,
	 * so the base class also sees them, and the repeat entries count as handled only when a
	 * playlist exists.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        	// Refresh saves the list scroll position first, then asks the manager to expand the
        	// playlist again from resources.
        	case R.id.refresh:
	        	saveListPosition();
	        	openPlaylistManager();
	            getEventName();
			    	getActivityTitleForAnalytics();

                handled = true;
            	break;
        	// Share text: with a prepared service it is listening_to filled with the now-playing
        	// text (skipped when that equals no_track), followed by a space and the item URL if
        	// shareable; otherwise it comes from the local current item, and if still empty it
        	// names the app.
        	case R.id.share:
	        		String status = "";
	        		if (audioService != null && audioService.isPrepared()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
							status = getString(R.string.listening_to, nowPlaying);
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.hasShareableUrl()) {
							if (status.length() > 0)
								status += " ";
							status += item2.url;
						}
	        		}
	        		else {
		        		if (playlist != null && playlist.getCurrentIndex() != -1)
		        			status = getNowPlayingText(playlist.getCurrentItem());
	        		}
	        		if (status.length() == 0)
	        			status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, status);
					startActivity(sendIntent);
            	
                handled = true;
            	break;
            // Stopping is done by sending the service's own stop action as a start intent rather
            // than by a direct call.
            case R.id.stop:
		        if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
                handled = true;
                break;
        	// This item only shows the no_current_track message, whatever the playback state.
        	case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            	break;
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	case R.id.repeat_mode_off:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        	default:
        		break;
        }
        return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Saves the scroll position every time the screen is paused; retainingInstance is set again by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        
		retainingInstance = false; 
    }

    /**
     * Uses the legacy managed-dialog API: showDialog creates each dialog once through this method,
     * and onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog myDialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
        	// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
        	// text and scroll views.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			myDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dlgInterf, int i) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface pDialog) {
						showingTrackInfo = false;
					}
				})
				.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog myPDialog = new ProgressDialog(this);
        	myPDialog.setMessage(getString(R.string.getting_track_info));
        	myPDialog.setIndeterminate(true);
        	// Cancelling the progress dialog aborts the running info task and removes the dialog,
        	// so the next showDialog builds a fresh one and prepares it again.
        	myPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface pDialog) {
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask  = null;
						pendingInfoItem  = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});

        	myDialog = myPDialog;
        	break;
        default:
            myDialog = super.onCreateDialog(id);
        }
        return myDialog;
    }

    /**
     * Filled by showTrackInfo, saved and restored with the instance state, and read by
     * onPrepareDialog to fill the info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    
    /**
     * For the info dialog, fills title and the five optional sections from the trackInfo fields.
     * For the progress dialog, starts the async fetch that later calls showTrackInfo: stream
     * metadata for live streams, asset file metadata for bundled tracks, and URL metadata for
     * everything else.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
    	case DIALOG_TRACK_INFO:
        	// Only fills the view while the dialog is meant to be showing and its view has been
        	// created.
        	if (showingTrackInfo && trackInfoView != null) {
        		String rawText;
        		
        		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
    					titleText.setText(trackInfoTitle);
    				else
    					titleText.setText(getString(R.string.track_has_no_title));
    			}
    			
    			// Each optional section has a heading, a divider line and a text view; all three
    			// are shown when the value is non-empty and hidden with GONE otherwise, so empty
    			// sections take no space.
    			View vHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View vLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView vText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			rawText = trackInfoArtist;
    			if (rawText != null && rawText.length() > 0) {
    				if (vHeading != null)
    					vHeading.setVisibility(View.VISIBLE);
    				if (vLine != null)
    					vLine.setVisibility(View.VISIBLE);
    				if (vText != null) {
    					vText.setText(rawText);
    					vText.setVisibility(View.VISIBLE);
    				}
    			}            			
    			else {
    				if (vHeading != null)
    					vHeading.setVisibility(View.GONE);
    				if (vLine != null)
    					vLine.setVisibility(View.GONE);
    				if (vText != null)
    					vText.setVisibility(View.GONE);
    			}

    			vHeading = trackInfoView.findViewById(R.id.album_heading);
    			vLine = trackInfoView.findViewById(R.id.album_line);
    			vText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			rawText = trackInfoAlbum;
    			if (rawText != null && rawText.length() > 0) {
    				if (vHeading != null)
    					vHeading.setVisibility(View.VISIBLE);
    				if (vLine != null)
    					vLine.setVisibility(View.VISIBLE);
    				if (vText != null) {
    					vText.setText(rawText);
    					vText.setVisibility(View.VISIBLE);
    				}
    			}            			
    			else {
    				if (vHeading != null)
    					vHeading.setVisibility(View.GONE);
    				if (vLine != null)
    					vLine.setVisibility(View.GONE);
    				if (vText != null)
    					vText.setVisibility(View.GONE);
    			}

    			vHeading = trackInfoView.findViewById(R.id.year_heading);
    			vLine = trackInfoView.findViewById(R.id.year_line);
    			vText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			rawText = trackInfoYear;
    			if (rawText != null && rawText.length() > 0) {
    				if (vHeading != null)
    					vHeading.setVisibility(View.VISIBLE);
    				if (vLine != null)
    					vLine.setVisibility(View.VISIBLE);
    				if (vText != null) {
    					vText.setText(rawText);
    					vText.setVisibility(View.VISIBLE);
    				}
    			}            			
    			else {
    				if (vHeading != null)
    					vHeading.setVisibility(View.GONE);
    				if (vLine != null)
    					vLine.setVisibility(View.GONE);
    				if (vText != null)
    					vText.setVisibility(View.GONE);
    			}

    			vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			vLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			vText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			rawText = trackInfoShoutcast;
    			if (rawText != null && rawText.length() > 0) {
    				if (vHeading != null)
    					vHeading.setVisibility(View.VISIBLE);
    				if (vLine != null)
    					vLine.setVisibility(View.VISIBLE);
    				if (vText != null) {
    					vText.setText(rawText);
    					vText.setVisibility(View.VISIBLE);
    				}
    			}            			
    			else {
    				if (vHeading != null)
    					vHeading.setVisibility(View.GONE);
    				if (vLine != null)
    					vLine.setVisibility(View.GONE);
    				if (vText != null)
    					vText.setVisibility(View.GONE);
    			}

    			vHeading = trackInfoView.findViewById(R.id.description_heading);
    			vLine = trackInfoView.findViewById(R.id.description_line);
    			vText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			rawText = trackInfoDescription;
    			if (rawText != null && rawText.length() > 0) {
    				if (vHeading != null)
    					vHeading.setVisibility(View.VISIBLE);
    				if (vLine != null)
    					vLine.setVisibility(View.VISIBLE);
    				if (vText != null) {
    					vText.setText(rawText);
    					vText.setVisibility(View.VISIBLE);
    					
    					// Set scroll position.
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
	    			        // The scroll is posted so it runs after the newly filled text has been
	    			        // laid out; the offset comes from the saved state, or 0 after
	    			        // showTrackInfo.
	    			        scrollView.post(new Runnable() { 
	    			            @Override
	    			            public void run() { 
	    			                scrollView.scrollTo(0, trackInfoScrollY); 
	    			            } 
	    			        }); 
    					}
    				}
    			}
    			else {
    				if (vHeading != null)
    					vHeading.setVisibility(View.GONE);
    				if (vLine != null)
    					vLine.setVisibility(View.GONE);
    				if (vText != null)
    					vText.setVisibility(View.GONE);
    			}            			
        	}
    		break;

    	case DIALOG_GETTING_TRACK_INFO: {
    		// Copied to a final local because the listeners below run later, after pendingInfoItem
    		// may have been cleared.
    		final AudioItem infoItem = pendingInfoItem;
    		if (infoItem != null && infoItem.trackType.isLiveStream()) {
    			// A stream whose metadata fetch failed last time (its URL equals lastBadHtml)
    			// skips the network request and shows the info built from empty metadata.
    			if (hasNewHtml(infoItem.url)) {
					pendingInfoItem = infoItem;
					StreamMetadataTask.Listener infoListener = new StreamMetadataTask.Listener() {
						// Records this URL as the last bad one so the next request for the same
						// stream goes straight to empty metadata; the dialog work is posted to
						// handler, which was created on the main thread together with the
						// activity.
						@Override
						public void onError(String message) {
							pendingInfoTask = null;
							lastBadHtml = infoItem.url;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audioplayer_1580798188_3c25a9d25c.this, R.string.track_info_temporarily_unavailable, Toast.LENGTH_LONG).show();
									}
								});
						}

						@Override
						public void onResult(TrackMetadata info) {
							showTrackInfo(infoItem, info);
						}

					};
					// The task is kept in pendingInfoTask so cancelling the progress dialog or
					// destroying the activity can cancel it.
					StreamMetadataTask metadataTask = new StreamMetadataTask(infoListener);
					pendingInfoTask = metadataTask;
					metadataTask.execute(infoItem.url);
				}
				else {
    				showTrackInfo(infoItem, TrackMetadata.empty());
    			}
    		}
    		else if (infoItem != null) {
				pendingInfoItem = infoItem;
    			TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onError(final String message) {
						pendingInfoTask = null;
						pendingInfoItem = null;
    					if (handler != null)
	        				handler.post(new Runnable() {
	        					@Override
								public void run() {
				    				removeDialog(DIALOG_GETTING_TRACK_INFO);
	        						Toast.makeText(Audioplayer_1580798188_3c25a9d25c.this, message, Toast.LENGTH_LONG).show();
	        					}
	        				});
					}
					
					@Override
					public void onResult(TrackMetadata info) {
						showTrackInfo(infoItem, info);
					}
				};
				
    			// Asset tracks are opened from the APK assets; the path gets the playlist's asset
    			// folder as a prefix when one is set, for example folder "x/playlist_13" and url
    			// "a.mp3" give "x/playlist_13/a.mp3".
    			if (infoItem.isAsset()) {
					AssetInfoTask myAssetTask = new AssetInfoTask(infoListener);
					pendingInfoTask = myAssetTask;
					
					try {
						String trackPath = infoItem.url;
						if (playlist != null && playlist.assetFolder != null && !"".equals(playlist.assetFolder))
							trackPath = playlist.assetFolder+"/"+infoItem.url;
						myAssetTask.execute(getAssets().openFd(trackPath));
					} catch (IOException e) {
						e.printStackTrace();
						pendingInfoTask = null;
    					pendingInfoItem = null;
    					if (handler != null)
	        				handler.post(new Runnable() {
	        					@Override
								public void run() {
				    				showTrackInfo(infoItem, TrackMetadata.empty());
	        					}
	        				});
					}
    			}
    			else {
	        		TrackInfoTask myTask = new TrackInfoTask(infoListener);
	        		pendingInfoTask = myTask;
        			myTask.execute(infoItem.url);
    			}
    		}
    		else if (handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
	    			removeDialog(DIALOG_GETTING_TRACK_INFO);
	    			Toast.makeText(Audioplayer_1580798188_3c25a9d25c.this, R.string.this_track_has_no_metadata_info_available, Toast.LENGTH_LONG).show();
					}
				});
    		break;
    	}
    	}
    }
    
	/**
	 * True for any non-null URL except the one recorded as the last failed stream.
	 */
	private boolean hasNewHtml(String pTrackUrl) {
		return (pTrackUrl != null && !pTrackUrl.equals(lastBadHtml));
	}

    /**
     * Clears the pending request, then on the main thread removes the progress dialog, builds the
     * info texts and shows the info dialog. Artist, album and year are cleared for every track;
     * the description comes from the playlist item; the scroll offset restarts at 0.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackMetadata song) {
    	pendingInfoTask = null;
		pendingInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Real metadata is told apart from the value of TrackMetadata.empty() by
					// reference, not by content.
					if (song != null && song != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title is the item title,
						// two line separators, then the song title.
						if (song.getSongTitle().length() > 0) {
							trackInfoTitle = currentItem.title + nl + nl
									+ song.getSongTitle();
						}
						else
						  trackInfoTitle = currentItem.title;

						// A non-zero serverStatus reads as online; the block then lists current
						// listeners against capacity, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(song.serverStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners,
								song.currentListeners, song.listenerCapacity)
								+ nl
								+ getString(R.string.metadata_peak_listeners,
								song.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners,
								song.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, song.bitrate);
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(currentItem.url);
				}
			});
    }

    /**
     * Saves enough to rebuild the dialogs after recreation: the pending item (so onCreate forces a
     * fresh load and the fetch can restart), the last failed stream URL, the info texts, and the
     * live scroll offset read straight from the dialog's view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable(TRACK_INFO_ITEM_KEY, pendingInfoItem);
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		
		outState.putBoolean(TRACK_INFO_IS_SHOWING_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_Y_KEY, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(REFRESH_ACTIVE_KEY, refreshActive);
		outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Sets the retention flag during a configuration change; onPause clears it again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Ads are refreshed on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
			AdManager.refresh();
	}

	/**
	 * Tears down what onStart set up: saves the playlist file unless the manager is already
	 * saving, cancels the cache sync task, unbinds both services, and unregisters and nulls every
	 * receiver so the next onStart registers fresh ones.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1580798188_3c25a9d25c_PlaylistManager.isSaving(this))
			savePlaylistFile();
			
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still in progress is unbound too, because bindService has already registered the
		// connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes the next updatePlayerUi look the views up again and reload the title
		// from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any running info task and stops the blink timer before the base class tears down, so
	 * no callback touches the destroyed activity's dialogs or views.
	 */
	@Override
	public void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;
		
		audioService = null;
		blinkTimer.stop();
		
		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use, otherwise gives the existing one the new playlist, and
	 * restores the saved scroll position. It then may start playback: the autoplay track, or track
	 * 0 when needsRefresh is set, but only if the service is stopped, or paused on a different
	 * playlist. Example: AutoPlayTrack 3 with the service paused on this same playlist plays
	 * nothing and just clears autoPlayTrack, leaving the paused track as it was.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580798188_3c25a9d25c));
		else {
			PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
			if (pa != null)
				pa.setPlaylist(playlist);
		}

		restoreListPosition();

		// Without a connected service nothing is played here; onServiceConnected checks
		// autoPlayTrack and needsRefresh again.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean ideal = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ideal)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!needsRefresh)
					return;

				boolean ideal = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ideal))
					playTrack(0);
			}
			
			needsRefresh = false;
		}
	}
	/**
	 * True when Playlist.isExpandable says the track resources need the manager; it controls
	 * loading, saving on stop and ad refresh on restart.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
	private boolean retainingInstance;

	/**
	 * Ids for the managed dialogs created in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO     = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys; TRACK_INFO_ITEM_KEY is also what onCreate checks to decide that a track-info
	 * fetch was pending.
	 */
	private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	
	private static final String STATUS_TEXT_KEY = "StatusText";

	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	boolean showingTrackInfo;
	private static final String TRACK_INFO_IS_SHOWING_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_Y_KEY = "TrackInfoScrollY";
	
	/**
	 * Volatile because it is written from the StreamMetadataTask listener and read by hasNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Keys for the refresh-action flags and the expandable flag saved in onSaveInstanceState.
	 */
	private static final String REFRESH_ACTIVE_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * The requested sound kind (1 ringtone, 2 notification, 3 alarm) and track index, kept across
	 * the permission dialogs and system screens; -1 means nothing is pending. The kind also serves
	 * as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * The running metadata task and the item it is for; onCreateDialog and onDestroy cancel the
	 * task, and the item is saved across recreation.
	 */
	InfoTask pendingInfoTask;
	AudioItem pendingInfoItem;
	
	private CacheLoader cacheTask;

	private int lastRotation = -1;

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Treats a device as able to ring when it has no telephony manager or reports a phone type
	 * other than NONE; this gates the ringtone menu entry and sound type 1.
	 */
	private boolean canSetRingtone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From API level 23 changing system sounds needs the special write-settings grant; earlier
	 * versions need nothing here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * The playlist is handed over through the manager's static pending slot, which must be filled
	 * before the SAVE request starts the service.
	 */
	private void savePlaylistFile() {
		final Intent expandIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.action.SAVE", null,
				this, Audioplayer_1580798188_3c25a9d25c_PlaylistManager.class);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580798188_3c25a9d25c_playlist.json");

		Audioplayer_1580798188_3c25a9d25c_PlaylistManager.setPendingPlaylist(playlist);
		startService(expandIntent);
	}

	/**
	 * Request code 50 returns from the system write-settings screen opened by
	 * requestWriteSettingsAndSetSound; if the grant now exists and a request is pending, it
	 * continues with the storage permission step, otherwise the pending request is dropped.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the pending sound kind; kinds 1, 2 and 3 become sound types 1, 2 and 4
	 * for setAsSound. The pending request is cleared afterwards whether or not permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. If missing, it shows a
	 * rationale dialog or asks directly, with the kind as request code, and returns;
	 * onRequestPermissionsResult then continues. If already granted it calls setAsSound at once,
	 * mapping kind 3 to type 4.
	 */
	private void setSoundWithPermission(final int pendingType, final int pendingTrack) {
		pendingPermissionType = pendingType;
		pendingPermissionTrack = pendingTrack;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String singMsg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener singLstn = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1580798188_3c25a9d25c.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancLstn = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(singMsg, singLstn, cancLstn);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingType);
			}
			return;
		}
		switch (pendingType) {
			case 1:
				setAsSound(pendingTrack, 1);
				break;
			case 2:
				setAsSound(pendingTrack, 2);
				break;
			case 3:
				setAsSound(pendingTrack, 4);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * First step when settings are not writable: after the user agrees, opens the system
	 * write-settings screen for this package with request code 50, so onActivityResult can
	 * continue.
	 */
	private void requestWriteSettingsAndSetSound(final int pendingType, final int pendingTrack) {
		pendingPermissionType = pendingType;
		pendingPermissionTrack = pendingTrack;
		DialogInterface.OnClickListener singLstn = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev12180.app159317"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancLstn = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), singLstn, cancLstn);
	}


	/**
	 * The same click listener serves both buttons; it switches on which button was pressed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener singLstn, DialogInterface.OnCancelListener cancLstn) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, singLstn)
				.setNegativeButton(android.R.string.cancel, singLstn)
				.setOnCancelListener(cancLstn)
				.create()
				.show();
	}


	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream, and that a ringtone (type 1) can ring; any failure shows a message and
	 * returns. Otherwise SetRingtoneService gets the item, the asset folder and the type.
	 * getSoundTypeName accepts only types 1, 2 and 4.
	 */
	private void setAsSound(int index, int type) {
		if (!isStorageMounted()) {
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			String errorMsg = getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem selected = null;
		boolean isInBounds = playlist.isValidIndex(index);
		if (isInBounds)
			selected = playlist.getItem(index);
		
		if (selected == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (selected.trackType.isLiveStream()) {
			String errorMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!canSetRingtone() && type == 1) {
			String errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_ITEM", selected);
		setRingtoneIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		setRingtoneIntent.putExtra("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}

	/**
	 * Each flag gates both a context-menu entry and its handler; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
			shareMenuEnabled = true, shareActionEnabled = true;
	
	/**
	 * Every entry added here uses the track index as its item id and the group id to select the
	 * action, which onContextItemSelected reads back. Track info is offered only when the item
	 * exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int myid) {
		if (playlist == null || !playlist.isValidIndex(myid)) {
			return;
		}

		AudioItem selected = playlist.getItem(myid);
		if (selected != null) {
			menu.setHeaderTitle(selected.title);

			menu.add(GROUP_TRACK_INFO, myid, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry is left out on devices that cannot ring.
		if (ringtoneMenuEnabled && canSetRingtone())
			menu.add(GROUP_RINGTONE, myid,0,R.string.audio_context_menu_ringtone);
		
		if (notificationMenuEnabled)
			menu.add(GROUP_NOTIFICATION, myid,0,R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(GROUP_ALARM, myid,0,R.string.audio_context_menu_alarm_sound);
		
		if (shareMenuEnabled)
			menu.add(GROUP_SHARE, myid, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Dispatches on group id with the item id as track index; an id of -1 and any unknown group go
	 * to the base class.
	 */
	@Override public boolean onContextItemSelected(final MenuItem menuItem) {
		int myId = menuItem.getItemId();
		
		if (myId == -1)
			return super.onContextItemSelected(menuItem);	

		int group = menuItem.getGroupId();
		boolean listChanged;
		switch(group) {
			// The ringtone, notification and alarm entries start with the write-settings grant
			// when it is missing, otherwise go straight to the storage permission step.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(1, myId);
					else
						requestWriteSettingsAndSetSound(1, myId);
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, myId);
					else
						requestWriteSettingsAndSetSound(2, myId);
				}
				break;
			case GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, myId);
					else
						requestWriteSettingsAndSetSound(3, myId);
				}
				break;
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(myId);
					if (selected != null) {
						// pendingInfoItem must be set before showDialog, since onPrepareDialog
						// reads it to start the fetch.
						pendingInfoItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
	
					String status = "";
					if (playlist != null) {
						AudioItem item = playlist.getItem(myId);
						if (item != null) {
							status = getNowPlayingText(item);
							if (status.length() == 0)
								status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			// Removes the cached copy of this track, directly when the cache service is bound,
			// otherwise by sending a DELETE request to the service class.
			case GROUP_REMOVE_CACHE:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(myId);
					if (selected != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", selected.url);
							startService(deleteIntent);
						}
						else
							audioCacheService.removeCache(selected.url);
					}
				}
				break;
			case GROUP_SET_OFFLINE:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(myId);
					if (selected != null)
						audioCacheService.setOffline(selected.url);
				}
				break;
			// Only downloadable, non-stream tracks are queued; without a bound cache service a
			// DOWNLOAD request with AUTOPLAY false is sent instead.
			case GROUP_ENQUEUE_ONLY:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(myId);
					if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
						if (audioCacheService == null) {				
							Intent enqueueIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							enqueueIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", selected.url);
							enqueueIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", false);
							startService(enqueueIntent);
						}
						else {
							audioCacheService.enqueue(selected.url);
						}
					}
				}
				break;
			// Queues a download and wraps a PLAY request for AudioService in a PendingIntent to be
			// fired after it. The PLAY intent carries the track index, player type 0, playlist id,
			// manager prefix, title and a PendingIntent that reloads the saved playlist file.
			case GROUP_ENQUEUE_AND_PLAY_LATER:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(myId);
					if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from earlier scheduled ones instead of matching and reusing them.
						final int newRequestCode = IdGenerator.nextId();

						final Playlist scheduledPlaylist = playlist;
						final String scheduledTitle = selected.title;
						
						final int scheduledPlayerType = 0;

						// Play intent handed to the cache service to start playback once the download is done.
						final Intent playGeneralIntent = new Intent("com.ixlerel.dev12180.app159317.audio.action.PLAY", null, this,
								AudioService.class);
						playGeneralIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", myId);
						playGeneralIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", scheduledPlayerType);

						if (scheduledPlaylist != null)
							playGeneralIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_ID", scheduledPlaylist.id);

						playGeneralIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580798188_3c25a9d25c_PlaylistManager.getPrefix());

						if (scheduledTitle != null && !scheduledTitle.isEmpty())
							playGeneralIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TITLE", scheduledTitle);

						Intent nextLoadIntent = Audioplayer_1580798188_3c25a9d25c_PlaylistManager.createLoadIntent(this, "Audioplayer_1580798188_3c25a9d25c_playlist.json");
						playGeneralIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYLIST_LOAD_INTENT",
							    PendingIntent.getService(this, IdGenerator.nextId(), nextLoadIntent, 0));
						
						PendingIntent nextLoadTask = PendingIntent.getService(Audioplayer_1580798188_3c25a9d25c.this,
								newRequestCode, playGeneralIntent, 0);
						if (nextLoadTask != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selected.url, false, true, nextLoadTask);
							}
							else {
								Intent fallBackIntent = new Intent("com.ixlerel.dev12180.app159317.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								fallBackIntent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", selected.url);
								fallBackIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY", true);
								fallBackIntent.putExtra("com.ixlerel.dev12180.app159317.extra.AUTOPLAY_INTENT", nextLoadTask);
								startService(fallBackIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							String errorMsg = getString(com.ixlerel.dev12180.app159317.R.string.error_unable_to_start_audio_service);
							Toast.makeText(Audioplayer_1580798188_3c25a9d25c.this, errorMsg, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case GROUP_PLAY:
			case GROUP_PLAY_NOW:
				playTrack(myId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Stop and pause act only when the service holds this playlist and the chosen track is
			// its current one.
			case GROUP_STOP_MEDIA:
				if (audioService != null)
					if (playlist != null)
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(myId)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
				break;
			case GROUP_PAUSE_MEDIA:
				if (audioService != null)
					if (playlist != null)
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(myId)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
				break;

			// Resets the chosen track to position 0: when it is the service's current track it
			// also seeks the player to 0; otherwise only the cache service's saved position is
			// reset, which needs the cache service bound. Any change redraws the list.
			case GROUP_STOP_AND_RESET:
				if (audioService != null && playlist != null) {
					listChanged = false;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(myId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.savePosition(playlist.getItemUrl(myId), 0);
						listChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.savePosition(playlist.getItemUrl(myId), 0);
						listChanged = true;
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
		        return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Applies the mode to the service and the local playlist, repaints the indicator, stores the
	 * enum name with a synchronous commit and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(READ_REPEAT_PREF_NAME, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Shuffles the local playlist, then the service's playlist unless it already has the same
	 * order. When both fields point at one instance, as after onServiceConnected adopts the
	 * service's list, hasSameOrder is true after the first shuffle, so the list is not shuffled a
	 * second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
					playlist.shuffle();
		}
		
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !p.hasSameOrder(playlist)))
					p.shuffle();
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(READ_SHUFFLE_PREF_NAME, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * A fixed file name, not tied to this class, so the stored modes are shared by any code that
	 * opens the same file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev12180.app159317.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Because a default name is supplied, null comes back only when getPrefs gives null; an
	 * unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString(READ_SHUFFLE_PREF_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString(READ_REPEAT_PREF_NAME, Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}
	/**
	 * Uses this activity's own preferences file; without a saved "listIndex" it scrolls to row 0.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}
	}
	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, including an empty list, which is stored as
			// 0.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
				listPosition = 0;
	    	final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		    if (preferences != null) {
			    SharedPreferences.Editor ed = preferences.edit();
			    if (ed != null) {
			    	ed.putInt("listIndex", listPosition);

			    	// Player state and current index are stored alongside the scroll position when
			    	// a playlist exists.
			    	if (playlist != null) {
			    		ed.putString("playerState", playlist.playerState.name());
			    		ed.putInt("currentTrack", playlist.getCurrentIndex());
			    	}

				    ed.commit();
			    }
		    }
		}
	}

	/**
	 * The stored value wins; the playlist, then the service, then OFF serve as fallbacks only when
	 * no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Starts an EXPAND request: the pending slot gets an empty builder-made playlist carrying
	 * folder, type and modes, and the intent carries the four track resource ids and asks for a
	 * save after expanding. The folder string evaluates to the same
	 * "Audioplayer_1580798188_3c25a9d25c/playlist_13" that onCreate uses.
	 */
	private void openPlaylistManager() {
		final Intent expandIntent = new Intent("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1580798188_3c25a9d25c_PlaylistManager.class);
		final Playlist.Builder pe = new Playlist.Builder(this);

				pe.assetFolder = "Audioplayer_1580798188_3c25a9d25c"+"/playlist_"+13;
		pe.type = Playlist.Type.AUTOMATIC;
		pe.shuffleMode = getShuffleModeSetting();
		pe.repeatMode = getRepeatModeSetting();
		pe.initiatorClassName = this.getClass().getName();

		Audioplayer_1580798188_3c25a9d25c_PlaylistManager.setPendingPlaylist(pe.build());

		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1580798188_3c25a9d25c_track_files);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1580798188_3c25a9d25c_track_titles);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1580798188_3c25a9d25c_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1580798188_3c25a9d25c_track_types);

		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.FILENAME", "Audioplayer_1580798188_3c25a9d25c_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Track to autoplay from the launching intent; -1 means none, and it is cleared once used by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onTrackClick(int sectionIndex) {
		if (sectionIndex < 0) return;
		playTrack(sectionIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then needs both an adapter item at the index and a connected
	 * service; without the service nothing plays. The service gets this playlist, retries and
	 * auto-resume are reset, and a PLAY request carries the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (pa != null)
			item = (AudioItem) pa.getItem(index);


		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null; // used on updatePlayerUI

			// If the service is not bound yet, binding with the play intent makes
			// onServiceConnected refresh the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * Menu group ids; onContextItemSelected dispatches on them, and the item id carries the track
	 * index.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_ENQUEUE_AND_PLAY_LATER = 11;
	private static final int GROUP_ENQUEUE_ONLY = 12;
	private static final int GROUP_SET_OFFLINE = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_PAUSE_MEDIA = 16;
	private static final int GROUP_STOP_MEDIA = 17;
	private static final int GROUP_STOP_AND_RESET = 18;
	private static final int GROUP_REMOVE_CACHE = 19;
	
	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with what the player is doing, then redraws the list if anything changed. The activity field
	 * must be set before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audioplayer_1580798188_3c25a9d25c activity;
		
		@Override
		protected void onCancelled() {
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean didChange = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// doCache decides whether a cached file still counts; doCleanup decides whether
				// queued items are queued again.
				boolean doCache = CacheSettings.isCacheEnabled();
				boolean doCleanup = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					// Only when the service holds this playlist can its current item be matched;
					// otherwise AudioItem.none() is compared against each row.
					final boolean ideal = activity.playlist.isSame(activity.audioService.getPlaylist()); // the service has the right playlist
					AudioItem playingItem = ideal ? activity.audioService.getCurrentItem() : AudioItem.none();
					int sz = activity.playlist.size();
					for (int mi = 0; mi < sz && !isCancelled(); ++mi) {
						AudioItem item = activity.playlist.getItem(mi);
						if (item != null) {
							String fromUri = item.url;
							boolean thisItemPlaying = item.isSameAs(playingItem);
							
							if (activity.audioCacheService.isCached(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								
								// A record flagged as cached loses the flag when caching is off or
								// its file is gone; an unflagged DOWNLOADED record gains the flag
								// if its file exists, and otherwise drops back to NONE.
								if (cacheItem.cached) {
									if (!(doCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										didChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (doCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else { // is missing from the disk
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.NONE);
									}
									didChange = true;
								}
								// cState comes from the CacheItem fetched before the updates
								// above.
								final CacheItem.State cState = cacheItem.state;
								if (doCleanup && (cState == CacheItem.State.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.enqueue(item.url);
									}
								}
								else if (cState == CacheItem.State.PLAYING || cState == CacheItem.State.STREAMING) {
									// A record still marked PLAYING or STREAMING is set to STOPPED
									// unless it belongs to the service's current track on this
									// playlist.
									if (!ideal || !thisItemPlaying) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.STOPPED);
										didChange = true;
									}
								}
							}
							
							// The current track's record is set to STREAMING, PLAYING or PAUSED
							// from the service state, even when it had no cache record before.
							if (ideal && thisItemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.PLAYING);
									didChange = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.PAUSED);
									didChange = true;
								}
							}
						}
					}
				}
				else {
					// With no player service connected, only the cached-flag and file checks run.
					int sz = activity.playlist.size();
					for (int mi = 0; mi < sz && !isCancelled(); ++mi) {
						AudioItem item = activity.playlist.getItem(mi);
						if (item != null) {
							String fromUri = item.url;
							if (activity.audioCacheService.isCached(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								
								if (cacheItem.cached) {
									if (doCache && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(fromUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
										continue;
									if (doCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else { // is missing from the disk
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.State.NONE);
									}
								}
								didChange = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return didChange;
		}
		
		/**
		 * The list is redrawn only for a completed pass that changed something and while the list
		 * view exists.
		 */
		@Override
		protected void onPostExecute(Boolean didChange) {
			if (!isCancelled() && didChange && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Handles the transport buttons. Play hands the local playlist to the service and plays its
	 * current index, or 0 when there is no playlist; pause and stop send the matching service
	 * actions.
	 */
	@Override public void onClick(View view) {
		if (view == null) return;
		
		switch (view.getId()) {
			case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.pause:
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Previous and next go through the service only while it holds this playlist;
			// otherwise they just move the local cursor and redraw the list without starting
			// playback.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
					break;
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
					break;
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				Playlist.RepeatMode mode = getRepeatModeSetting();
				switch (mode) {
					case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}

				break;
		}
	}

	/**
	 * onStart binds only while both are false; onStop unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false, serviceBinding = false;

	/**
	 * Checks only that the service holds a playlist equal to this one by Playlist.isSame, not
	 * whether anything is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	// Hands the given playlist to the service, keeping the current track where it can be found again.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist no longer matches this one, the handover happens only if it
		// is isSame to the new playlist, and the service's current track is located in the new
		// list. Example: the service index is 4, but its current item is not at 4; the item is
		// searched in the new list, by object then by URL, and if found at 7 the new list's index
		// becomes 7.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist))
						return;
					int newTrack = servicePlaylist.getCurrentIndex();
					if (newTrack == -1 || !AudioItem.same(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
						AudioItem memTrack = audioService.getCurrentItem();
						if (memTrack != null) {
							newTrack = newPlaylist.indexOf(memTrack);
							if (newTrack == -1)
								newTrack = newPlaylist.indexOfUrl(memTrack.url);
						}
						else
							newTrack = -1;
					}
					if (newPlaylist.isValidIndex(newTrack))
						newPlaylist.setCurrentIndex(newTrack);
				}
				// The new playlist takes over the service's playback state, but only when the
				// service already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name; the file is checked at the path the cache
	 * service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// BLINKING

	private boolean timeVisible = false;
	/**
	 * Created on the main thread together with the activity; task callbacks post dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible so it flashes; it
	 * starts on the Paused state and is stopped by showCurrentTimeView and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label from the service position and reposts itself every 1000
	 * ms while the service is playing; it ends once the service or the seek bar is null, as after
	 * onStop. A position of -1 shows "0:00".
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int curr = audioService.getCurrentPosition();
				if (curr != -1) {
					seekBar.setProgress(curr);
					setCurrentTimeText(TimeFormatter.format(curr));
				}
				else {
					seekBar.setProgress(curr);
					setCurrentTimeText("0:00");
				}
			}
			else
				return;
			if (audioService.isPlaying())
			seekBar.postDelayed(progressTicker, 1000);
		}
	};

	/**
	 * Redraws the transport bar from the service state. While the service holds this playlist it
	 * enables the bar, sets the maximum to the track duration once prepared, fills title and
	 * times, starts the ticker when playing and installs the seek listener; otherwise it resets
	 * everything to zero and no_track and redraws the list.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is reloaded from the service only when the view was dropped (after
					// onStop or playTrack) or still shows nothing or no_track, so a title set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curr = audioService.getCurrentPosition();
					if (curr != -1) {
						seekBar.setProgress(curr);
						setCurrentTimeText(TimeFormatter.format(curr));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000); // here start the ticker
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek the player, so setProgress calls from the ticker
						// and the broadcasts do not feed back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeView();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only while playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stops any blinking and leaves the time label visible; it does nothing until the label has
	 * been looked up.
	 */
	private void showCurrentTimeView() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later checks
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label is looked up on first use and cached; onStop does not clear it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private ImageButton playButton, pauseButton;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private Toast toast = null;

	/**
	 * Taken from the binder's serviceReference in onServiceConnected; null before that and after
	 * onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private View trackInfoView;

	// BroadcastReceiver to receive status updates.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Maps sound types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			case 4:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(nameId);
	}
	
	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, appends the URL when
	 * shareable, then wraps the result in listening_to. Example: title "Song", artist "A", empty
	 * album, year "1999", no shareable URL gives "Song (A, 1999)" before wrapping. Without a title
	 * the URL alone is used; with neither, or a null item, the result is "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String displayTrackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String text1 = item.artist;
				final String text2 = item.album;
				final String text3 = item.year;
				final boolean textAuthors1 = text1 != null && text1.length() > 0;
				final boolean textAuthors2 = text2 != null && text2.length() > 0;
				final boolean textAuthors3 = text3 != null && text3.length() > 0;
				if (textAuthors1 || textAuthors2 || textAuthors3) {
					title += " (";
					if (textAuthors1) {
						title += text1;
						if (textAuthors2) {
							title += ", "+text2; // artist & album
						}
						if (textAuthors3) {
							title += ", "+text3;
						}
					}
					else {
						if (textAuthors2) {
							title += text2; // album
							if (textAuthors3) {
								title += ", "+text3;
							}
						}
						else {
							if (textAuthors3) {
								title += text3; // only year
							}
						}
					}
					title += ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				displayTrackInfo = title;
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					displayTrackInfo = item.url;
				}
			}
		}
		// Wrapped in the "listening to" string unless it is empty.
		if (displayTrackInfo.length() > 0)
			displayTrackInfo = getString(R.string.listening_to, displayTrackInfo);
		return displayTrackInfo;
	}
	
	/**
	 * Ignores every broadcast unless the service holds this playlist, so another playlist's
	 * playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev12180.app159317.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a valid AudioService.State name for valueOf.
				AudioService.State state = AudioService.State.valueOf(stateName);
				
				switch (state) {
					// While preparing, the pause button already shows and the position restarts at
					// zero.
					case Preparing:
						if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					// On stop the title is blanked, unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlayerUi also starts the progress ticker.
					case Playing:
						updatePlayerUi();
						
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					// Pausing starts the blink timer that flashes the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				// Every state change redraws the list so rows reflect the new status of the
				// current track.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev12180.app159317.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.ixlerel.dev12180.app159317.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.ixlerel.dev12180.app159317.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ixlerel.dev12180.app159317.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; when the service is stopped and a real title is
				// showing, the new text is replaced with "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService != null)
						if (audioService.getState() == AudioService.State.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlerel.dev12180.app159317.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		// Neither result of the ringtone service is acted upon.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev12180.app159317.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev12180.app159317.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Swaps in playlists produced by the manager and drives the refresh spinner. LOADED and
	 * EXPANDED both take the manager's pending playlist, apply the stored modes, sync it to the
	 * service and redraw; only LOADED also saves the file and refreshes the transport bar, and
	 * only EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service has no playlist or already has this one
				boolean ideal = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// ideal is worked out before playlist is replaced, so it compares the service
				// against the old playlist.
				Playlist.RepeatMode storedRepeat = getRepeatModeSetting();
				Playlist.ShuffleMode storedShuffle = getShuffleModeSetting();
				Playlist newPlaylist = Audioplayer_1580798188_3c25a9d25c_PlaylistManager.getPendingPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = storedRepeat;
					playlist.shuffleMode = storedShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					savePlaylistFile();

					if (ideal) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load is answered with a full expand from the track resources.
				openPlaylistManager();
			}
			else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// the service has no playlist or already has this one
				boolean ideal = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// As in the LOADED branch, ideal compares the service with the playlist shown
				// before the swap.
				Playlist.RepeatMode storedRepeat = getRepeatModeSetting();
				Playlist.ShuffleMode storedShuffle = getShuffleModeSetting();
				Playlist newPlaylist = Audioplayer_1580798188_3c25a9d25c_PlaylistManager.getPendingPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = storedRepeat;
					playlist.shuffleMode = storedShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					if (ideal) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.ixlerel.dev12180.app159317.Audioplayer_1580798188_3c25a9d25c.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; the STATUS extra must name a
				// PlaylistStatus for valueOf.
				final String errorStatus = intent
						.getStringExtra("com.ixlerel.dev12180.app159317.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect, points the cache service at the shared "audio_cache.dat" and merges this
	 * screen's own cache file into it; on disconnect only the flags are cleared, so
	 * audioCacheService keeps its last value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audioplayer_1580798188_3c25a9d25c_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Set from bindService's result in onStart and again on connect; cleared on disconnect and in
	 * onStop.
	 */
	private boolean cacheBound;

	/**
	 * SHUFFLE keeps the current drawable with the on tint; SEQUENTIAL and any other mode reset the
	 * plain shuffle icon with the off tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					color = offTintColor;
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = onTintColor;
					break;
				default:
					color = offTintColor;
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses a single Toast, changing its text each time, rather than creating a new one per call.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Audioplayer_1580798188_3c25a9d25c.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable with the on tint; ALL_TRACKS uses the plain repeat
	 * drawable with the on tint; OFF and any other mode use the plain drawable with the off tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					color = offTintColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = onTintColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
					color = onTintColor;
					break;
				default:
					color = offTintColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The stored value wins; the playlist, then the service, then SEQUENTIAL serve as fallbacks
	 * only when no preferences are available.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * On connect, refreshes the UI and the blink state, then reconciles playlists: a non-empty
	 * service playlist that isSame to ours replaces the local instance so both share one object,
	 * an empty or missing one receives ours, and a different one is left alone. Pending autoplay,
	 * or needsRefresh, then starts a track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
						if (pa != null)
							pa.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			
			updateShuffleIcon(getShuffleModeSetting());
			updateRepeatIcon(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

}

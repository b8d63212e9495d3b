/*
 * Runs the podcast episode list screen: it gets the playlist, binds the audio playback and audio
 * cache services, and routes list taps, option items, context menu actions and dialogs to them.
 * onCreate either asks the playlist manager service to load a saved expandable list or builds one
 * from resource arrays. Results arrive through the four receivers registered in onStart and
 * dropped in onStop, alongside the two service connections. The playlist, audioService and
 * audioCacheService fields are shared with those receivers, the nested callbacks and the list
 * adapter. Track info uses managed dialogs: the progress dialog starts a fetch task whose callback
 * fills the trackInfo fields and opens the info dialog.
 */
package com.mivorio.dev295341.app292358;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.IBinder;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons handled in onClick.
 */
public class Podcast17337 extends SherlockListActivity
		implements View.OnClickListener, CacheSyncHost
{


	/**
	 * -1 means the theme index is not resolved yet; onCreate fills it from
	 * ActionBarHelper.getThemeIndex before the action bar is themed.
	 */
	int playerType = -1;
	/**
	 * Reread from PodcastPreferences on every onStart; STREAM until then.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Shared with the receivers and the service connections, which may replace it; it is null
	 * until a list is built or loaded.
	 */
	Playlist playlist;
	/**
	 * Set when the playback service connects. onStop unbinds without clearing it, and only
	 * onDestroy sets it back to null.
	 */
	AudioService audioService;
	/**
	 * Set when the cache service connects, and passed to the list adapter as its status source.
	 */
	AudioCacheService audioCacheService;
	private Podcast17337$AudioServiceReceiver audioServiceReceiver;
	private Podcast17337$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast17337$SetRingtoneReceiver ringtoneReceiver;
	private Podcast17337$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Filled in onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu applies it later.
	 */
	private boolean progressActive;
	/**
	 * needRefreshAction keeps the refresh item in the menu; playlistExpandable is what
	 * Playlist.isExpandable reports for the track resources, and it routes loading and saving
	 * through the manager service.
	 */
	private boolean needRefreshAction, playlistExpandable;
	CacheSource adapterCallback;
	SeekBar seekBar;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private ImageView backgroundImage;
	private View trackInfoView;

	/**
	 * The last title given to setTrackTitle; it is saved and shown again after recreation.
	 */
	private String statusText;

	private static ResourceLookup labelResolver = new ResourceLookup();
	/**
	 * The bound and binding pairs stop a second bindService while one is pending, and let onStop
	 * unbind whenever a bind is done or pending.
	 */
	boolean serviceBound = false, audioCacheBound;
	private boolean audioCacheBinding;
	private boolean bindingInProgress = false;
	/**
	 * onContextItemSelected checks these gates before acting on the set-as and share actions.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false,
			alarmEnabled = false, shareable = true, shareMenuEnabled = false;

	/**
	 * Nothing in this class assigns it, so it stays 0 and a list position equals the playlist
	 * index.
	 */
	private int listOffset;

	/**
	 * Context items use the group id for the action and the item id for the list row; this item id
	 * goes straight to super.
	 */
	private static final int AUDIO_CONTEXT_MENU_DUMMY = -1;
	private static final int SET_AS_RINGTONE_CONTEXT_MENU = 1;
	private static final int SET_AS_NOTIFICATION_CONTEXT_MENU = 2;
	private static final int SET_AS_ALARM_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	private static final int SHOW_INFO_CONTEXT_MENU = 6;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU = 11;
	private static final int DOWNLOAD_ONLY_CONTEXT_MENU = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU = 13;
	private static final int STREAM_CONTEXT_MENU = 14;
	private static final int PLAY_CONTEXT_MENU = 15;
	private static final int PAUSE_CONTEXT_MENU = 16;
	private static final int STOP_CONTEXT_MENU = 17;
	private static final int REWIND_CONTEXT_MENU = 18;
	private static final int DELETE_CONTEXT_MENU = 19;
	/**
	 * A single toast reused by setRepeatMode, so repeated taps replace its text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;

	private final Handler handler = new Handler();
	/**
	 * Static, so every instance of the activity shares it; it gates the download context items.
	 */
	private static boolean downloadsAllowed = true;
	/**
	 * The display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private ProgressTimer contentBinder = new ProgressTimer(new ProgressCallback(this));
	/**
	 * Reposts itself every second while the service is playing; see RefreshRunnable.
	 */
	Runnable refreshRunnable = new RefreshRunnable(this);

	/** Connection to the audio playback service. */
	private ServiceConnection playerConnection = new AudioServiceConnection(this);

	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * Managed dialog ids; the nested runnables and listeners use the literals 2 and 3 for the
	 * track info dialog and the progress dialog.
	 */
	private static final int MANAGED_DIALOG_DEFAULT = 0;
	private static final int MANAGED_DIALOG_TRACK_INFO = 2;
	private static final int MANAGED_DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age onCreate normally sends with a LOAD
	 * request.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;
	/**
	 * Text for the track info dialog, filled by the info callbacks and saved and restored across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The latest cache sync task; onStop cancels it.
	 */
	CacheStateSyncTask metadataTask;
	private boolean retainingConfig;
	/**
	 * URI whose stream info last failed with code -1 or -3; hasNewHtml skips fetching it again.
	 * volatile lets a write from another thread be seen here.
	 */
	volatile String lastBad7Html;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; saved as GettingTrackInfo, so a recreated activity knows a
	 * fetch was under way.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * When true, refreshList starts track 0 if the service is idle, then clears it; onCreate
	 * resets it to false.
	 */
	boolean pendingPlaylistSync;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls and getListView below.
		setContentView(R.layout.audio_list);

		Analytics.init(this);

		// Resolved only once, so a value already present is kept.
		if (playerType == -1)
		{
			playerType = ActionBarHelper.getThemeIndex(this);
		}

		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setHomeButton(actionBar, false, labelResolver.getDrawableId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, playerType);
		}

		ListView lv = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17337_background_image);

		View bgFrosting = findViewById(R.id.background_frosting);
		if (bgFrosting != null)
		{
			// In Android's ARGB format the 0x7F alpha byte makes this dark grey roughly half
			// transparent over the background image.
			bgFrosting.setBackgroundColor(0x7F333333);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String debugMessage = "got mLastBad7Html: " + lastBad7Html;
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An open info dialog or a fetch still pending both count as getting track info, which
			// sets the load's maximum age to 0 below.
			gettingTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// Restored so the spinner comes back once the menu is created again.
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		pendingPlaylistSync = false;
		// When the manager is not already loading, either a load is requested or the list is built
		// here; otherwise only the flags and the spinner are restored.
		if (!Podcast17337_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast17337_track_types,
					R.array.Podcast17337_track_files);
			// Expandable lists come from the manager service, and the result arrives in the
			// receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				// For example, with no info dialog involved the request sends 86,400,000; with the
				// dialog open or pending it sends 0.
				if (!showingTrackInfo && !gettingTrackInfo)
				{
					maxAge = MILLISECS_PER_DAY;
				}
				else
				{
					maxAge = 0;
				}
				Intent plIntent = new Intent("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.LOAD", null,
						this, Podcast17337_PlaylistManager.class);
				plIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
						"Podcast17337_playlist.json");
				plIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(plIntent);
			}
			else
			{
				// A list that is not expandable is built at once from the four resource arrays and
				// shown without waiting on any service.
				playlist = (new PlaylistBuilder(this))
					.setFolder("Podcast17337/podcast_playlist_292358_295341_17337")
					.setTracks(this,
							R.array.Podcast17337_track_files,
							R.array.Podcast17337_track_titles,
							R.array.Podcast17337_track_descriptions,
							R.array.Podcast17337_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17337_Episode")
					.build();
				refreshList(lv);
			}

		}
		else
		{
			// While a load is running, the flags are only computed on a fresh start; after
			// recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast17337_track_types,
						R.array.Podcast17337_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner for an expansion that is already running.
			if (Podcast17337_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		// Initialize banners
		BannerHelper.setup(this);

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// getDefaultDisplay may give null, in which case lastRotation stays -1.
		if (d != null)
			lastRotation = d.getRotation();

	}

	private void showRefreshProgress()
	{
		// Places the indeterminate progress view in the refresh action; with no item yet,
		// progressActive defers it to onCreateOptionsMenu.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		}
		else
		{
			// The refresh item does not exist yet; show the progress once it does.
			progressActive = true;
		}
	}

	void setTrackTitle(String title)
	{
		// Stored before the view lookup, so the text is still saved when no view exists.
		statusText = title;
		if (trackTitleView == null)
		{
			// Looked up again on demand, because onStop and playTrackAt drop the cached reference.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			// Found lazily on first use; the view may be absent from the layout, in which case
			// nothing is set.
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// Kept until onResume, which applies it once the list is shown.
		listState = state.getParcelable("listState");
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		final boolean retain = true;
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainingConfig = retain;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the list view state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Only written while a fetch is pending; a missing key reads back as null in onCreate.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only captured while the info dialog is showing; otherwise no key is
		// written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	final ShuffleMode getShuffleMode()
	{
		// Source order: the activity's playlist, then the service, then SEQUENTIAL. For example,
		// with no playlist and a bound service in SHUFFLE, the result is SHUFFLE.
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), playerType);

		// Read on every start so a change made in the preferences screen takes effect on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// Binds the playback service unless that is already done or pending.
		startAudioService();

		// Bind the audio cache controller
		if (!audioCacheBound && !audioCacheBinding)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again; CacheServiceConnection clears it.
			audioCacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START",
					null, this, AudioCacheService.class);
			// Start and bind to the service
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start, and onStop unregisters and nulls
		// it, so the null checks keep registrations balanced.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast17337$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast17337$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast17337$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast17337$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Reports a screen view on every start.
		Analytics.trackScreen(this, "Podcast");
	}

	final void startAudioService()
	{
		// Guarded by the flags, so repeated calls do nothing until onStop or a disconnect resets
		// them.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent serviceIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			// Start and bind to the service
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// LifecycleTracker only hears about restarts for expandable playlists.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			// Applied once, after the list exists, then dropped so a later resume does not jump
			// back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	// Save the list position when the activity goes to the background.
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();
		// List scroll and player state go to preferences on every pause; refreshList and the menu
		// refresh read the scroll values back.
		savePlaybackState();
		retainingConfig = false;
	}

	// Save the playlist, unbind the services and unregister the receivers.
	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable lists are saved on stop, unless the manager is already saving one.
		if (playlistExpandable)
		{
			if (!Podcast17337_PlaylistManager.isSaving(this))
			{
				savePlaylist();

			}
		}

		// Cancels the cache sync so it does not outlive the visible screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinds when bound or pending and resets both flags, so the next onStart binds afresh;
		// audioService keeps its last value.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		// The adapter drops the cache service as its status source before that service is unbound
		// below.
		PlaylistAdapter ads = (PlaylistAdapter) getListAdapter();
		if (ads != null)
			ads.setStatusSource((CacheSource) null);

		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views means broadcasts after stop do not touch the seek bar, and the
		// title view is found again on demand.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner view and clears progressActive.
		hideRefreshProgress();

		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	final void savePlaylist()
	{
		// Save the playlist
		Intent saveIntent = new Intent("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.SAVE", null,
				this, Podcast17337_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
				"Podcast17337_playlist.json");
		// The list travels through the manager's static current playlist and must be set before
		// the SAVE intent starts; the intent itself carries only the file name.
		Podcast17337_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	final void hideRefreshProgress()
	{
		// Clears the deferred flag even when no refresh item exists.
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		progressActive = false;
	}

	void loadMetadata()
	{
		// Each call starts a fresh CacheStateSyncTask; onStop cancels the latest one.
		metadataTask = new CacheStateSyncTask(this);
		if (metadataTask != null)
		{
			metadataTask.execute();
		}
	}

	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// The offset of the first visible row. For example, with row 5 partly scrolled off by 20
		// pixels, this saves listIndex 5 and listTop -20, which refreshList restores through
		// setSelectionFromTop.
		int top = v == null ? 0 : v.getTop();

		// Save current position within list
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					// Player state is saved by enum name along with the current index, and only
					// when a playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously before onPause returns.
				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled fall through to ActionBarHelper and then to super.
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				// Stops by sending the service its own stop action, and only when a service
				// reference exists.
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, so refreshList restores it after the expanded list
			// arrives.
			savePlaybackState();
			expandPlaylist();
			Analytics.sendEvent("Podcast", "Refresh", "Podcast17337");
			Analytics.sendEventAll("Podcast", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
		{
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
		{
			// Repeat items are consumed only when a playlist exists; otherwise they fall through
			// to the helper.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track:
		{
			if (playlist != null && audioService != null)
			{
				// Opens the current episode only when the service holds this playlist and a
				// current index is set; in every other case a toast appears, and the item is
				// always consumed.
				final boolean playingThis = playlist.isSamePlaylist(audioService
						.getPlaylist());
				final int index = playlist.getCurrentIndex();
				if (playingThis && index != -1)
				{
					Intent episodeIntent = new Intent(this,
							Podcast17337_Episode.class);
					episodeIntent.addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", index);
					// The episode screen gets the list through the manager's static slot; the
					// intent carries only the index.
					Podcast17337_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;

			break;
		}
		}

		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	final void expandPlaylist()
	{
		// The application context is used, so the intent does not hold on to this activity.
		Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast17337_PlaylistManager.class);

		// Built without the setTracks step used in onCreate; the track arrays travel to the
		// manager as resource ids in the intent.
		Playlist list = (new PlaylistBuilder(this))
			.setFolder("Podcast17337/podcast_playlist_292358_295341_17337")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17337_Episode")
			.build();
		if (list != null)
		{
			Podcast17337_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17337_track_files);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17337_track_titles);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17337_track_descriptions);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17337_track_types);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					"Podcast17337_playlist.json");
			// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch
			// of the receiver does not save.
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		}
		else
		{
			// If the builder returns null, the current list is shown again and no expansion is
			// requested.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		// Enable goto current
		item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				// Visible under the same condition onOptionsItemSelected checks: the service holds
				// this list and a current index is set.
				item.setVisible(playingThis && index != -1);
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With shareMenuEnabled off, the share item is removed from the inflated menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null)
				{
					// The provider keeps its share history in this file name and offers the intent
					// built from the current track.
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);

		if (needRefreshAction)
		{
			// The item is kept for showRefreshProgress, and a spinner deferred earlier is applied
			// now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			// With no refresh item, later showRefreshProgress calls only set the deferred flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(menu);
	}

	private Intent buildShareIntent()
	{
		// Source order: the prepared service's now-playing text plus the URI of its current item,
		// then describeItem of the playlist's current track, then listening_to with the activity
		// title.
		String msg = "";

		if (audioService != null
				&& audioService.isPrepared())
		{
			String nowPlaying = audioService.getNowPlayingText();
			// Now-playing text equal to the no_track string is skipped, leaving only the URI.
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track)))
			{
				msg = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				// The space goes in only when text came before, so a message with only a URI has
				// no leading space.
				if (msg.length() > 0)
					msg += " ";
				msg += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			msg = describeItem(playlist.getCurrentItem());
		}

		// Reached when nothing was found above, so the shared text is never left empty.
		if (msg.length() == 0)
		{
			msg = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, playerType));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

		return intent;
	}

	/**
	 * Return a short text description of a given AudioItem that is usable in
	 * messages shared with other applications
	 *
	 * @param item the AudioItem to describe
	 * @return a String that describes the item
	 */
	private String describeItem(AudioItem item)
	{
		// For example, title Ep 4, artist X, no album and a parsable date give "Ep 4 (X, date)
		// uri" before wrapping in listening_to; with no title the message is just the URI.
		String msg = "";
		if (item != null)
		{
			msg = item.getTitle();
			if (msg != null && msg.length() > 0)
			{
				String artist = item.getArtist(), album = item.getAlbum(), year = item.getDate();

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// The parentheses appear only if at least one of artist, album or date is present,
				// and the parts are joined by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					msg += " (";
					if (hasArtist)
					{
						msg += artist;
						if (hasAlbum)
						{
							msg += ", " + album;
						}
						if (hasYear)
						{
							// The date string goes through DateParser and is formatted with the
							// date shown and the month abbreviated.
							long date = DateParser.parse(year).getTime();
							String dateText = DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							msg += ", " + dateText;
						}
					}
					else if (hasAlbum)
					{
						msg += album;
						if (hasYear)
						{
							long date = DateParser.parse(year).getTime();
							String dateText = DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							msg += ", " + dateText;
						}
					}
					else if (hasYear)
					{
						long date = DateParser.parse(year).getTime();
						String dateText = DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						msg += dateText;
					}
					msg += ")";
				}
				// The title is non-empty on this path, so the space before the URI is always
				// added.
				if (msg.length() > 0)
				{
					msg += " ";
				}
				msg += item.getUri();
			}
			else
			{
				// An item with no title is described by its URI alone, or by an empty string when
				// that is empty too.
				String url = item.getUri();
				if (url != null && url.length() > 0)
				{
					msg = item.getUri();
				}
				else
				{
					msg = "";
				}
			}
		}
		// Every result, even an empty one, is wrapped in the listening_to string.
		return getString(R.string.listening_to, msg);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// With listOffset at 0 the row position is the playlist index.
		int trackIndex = listOffset + info.position;
		// An invalid index leaves the menu with no header and no items, not even share.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.getTitle());
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service the menu gets only its header and the share item.
		if (audioCacheService != null)
		{
			// Local items, live streams and items already cached get play controls and delete;
			// remote items not yet cached get download and stream choices instead.
			if (item == null || !item.isRemote() || item.isLiveStream() || audioCacheService.isCached(item.getUri()))
			{
				final boolean isCurrent;
				// Is this the track the player is on?
				if ((
						audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
					)
					&& playlist.isCurrentIndex(trackIndex))
				{
					isCurrent = true;
				}
				else
				{
					isCurrent = false;
				}
				PlayerState state = playlist.getPlayerState();
				// Play is offered unless this row is the current track and is already playing.
				if (!isCurrent || state != PlayerState.Playing)
				{
					menu.add(PLAY_CONTEXT_MENU,
							info.position, Menu.NONE,
							R.string.audio_context_menu_play);
				}
				if (isCurrent)
				{
					if (state == PlayerState.Playing || state == PlayerState.Preparing)
					{
						menu.add(PAUSE_CONTEXT_MENU,
								info.position, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (state != PlayerState.Stopped)
					{
						menu.add(STOP_CONTEXT_MENU,
								info.position, Menu.NONE,
								R.string.audio_context_menu_stop);
					}
					// Rewind needs a playback position above 0 ms.
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(REWIND_CONTEXT_MENU,
								info.position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getPosition(item.getUri()) > 0)
				{
					menu.add(REWIND_CONTEXT_MENU,
							info.position, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
				if (item != null && audioCacheService.isCached(item.getUri()))
				{
					menu.add(DELETE_CONTEXT_MENU,
							info.position, Menu.NONE,
							R.string.audio_context_menu_delete);
				}
			}
			else
			{
				CacheStatus status;
				if (downloadsAllowed)
				{
					final String url = item.getUri();
					// The download items are hidden while the item is queued, downloading,
					// downloaded or playing; download-and-play is also hidden while it streams.
					final boolean enabled = audioCacheService != null && (
							((status = audioCacheService.getStatus(url)) != CacheStatus.QUEUED
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							));
					if (enabled)
					{
						if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
						{
							menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU, info.position, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(DOWNLOAD_ONLY_CONTEXT_MENU, info.position, Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}
				final String url = item.getUri();
				// Cancel appears only while a download is running.
				final boolean enabled = audioCacheService != null
						&& audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING;
				if (enabled)
				{
					menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU, info.position, Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}
				final String url2 = item.getUri();
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing; status is read again here.
				final boolean enabled2 = audioCacheService != null
						&& ((status = audioCacheService.getStatus(url2)) != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						);
				if (enabled2)
				{
					menu.add(STREAM_CONTEXT_MENU, info.position, Menu.NONE,
							R.string.audio_context_menu_stream);
				}
				final boolean isCurrent;
				// Is this the track the player is on?
				if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(trackIndex))
				{
					isCurrent = true;
				}
				else
				{
					isCurrent = false;
				}
				// isCurrent is true only with a non-null audioService, which the calls below
				// depend on.
				if (isCurrent && audioService.isPlaying())
				{
					menu.add(PAUSE_CONTEXT_MENU, info.position, Menu.NONE,
							R.string.audio_context_menu_pause);
				}
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(STOP_CONTEXT_MENU, info.position, Menu.NONE,
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(REWIND_CONTEXT_MENU, info.position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getPosition(item.getUri()) > 0)
				{
					menu.add(REWIND_CONTEXT_MENU, info.position, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
			}
		}
		// Share is appended whenever shareable is set, after any of the controls above.
		if (shareable)
			menu.add(SHARE_CONTEXT_MENU, info.position, Menu.NONE,
					R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem)
	{
		// The item id holds the list row given to menu.add and the group id picks the action; for
		// example, Stop on row 2 arrives as group 17 with id 2, giving position 2.
		int position = aItem.getItemId();
		boolean retVal = true;
		if (position != AUDIO_CONTEXT_MENU_DUMMY)
		{
			position += listOffset;
			switch (aItem.getGroupId())
			{
			case SET_AS_RINGTONE_CONTEXT_MENU:
				if (ringtoneEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_AS_NOTIFICATION_CONTEXT_MENU:
				if (notificationEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_AS_ALARM_CONTEXT_MENU:
				if (alarmEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case SHARE_CONTEXT_MENU:
				if (shareable)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String msg = describeItem(item);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, playerType));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case SHOW_INFO_CONTEXT_MENU:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.getTrackType().isLiveStream();
						pendingItem = item;
						// showDialog(3) leads to onPrepareDialog, which starts the fetch for
						// pendingItem.
						showDialog(MANAGED_DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case STREAM_CONTEXT_MENU:
				playTrackAt(position);
				Analytics.sendEvent("Podcast", "Play", "Podcast17337");
				break;
			case PLAY_CONTEXT_MENU:
				playTrackAt(position);
				Analytics.sendEvent("Podcast", "Play", "Podcast17337");

				break;
			case PAUSE_CONTEXT_MENU:
				// Pause acts only when the row is the current track of the playlist the service
				// holds.
				if (audioService != null && (playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist()) && playlist
						.isCurrentIndex(position)))
				{
					audioService.refreshPlaylist();
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
				}
				break;
			case STOP_CONTEXT_MENU:
				if (audioService != null && (playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist()) && playlist
						.isCurrentIndex(position)))
				{
					audioService.refreshPlaylist();
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
				}
				break;
			case REWIND_CONTEXT_MENU:
				// For the current track the service seeks to 0 and the saved position is cleared;
				// for any other row only the saved position is reset, then the list repaints.
				boolean repaintMe = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position))
					{
						audioService.refreshPlaylist();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(position), 0);
						}
						repaintMe = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(position), 0);
						repaintMe = true;
					}
					if (repaintMe)
					{
						BaseAdapter ba = (BaseAdapter) getListAdapter();
						if (ba != null)
						{
							ba.notifyDataSetChanged();
						}
					}
				}

				break;
			case DELETE_CONTEXT_MENU:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// When the service is bound it is called directly; otherwise a DELETE
						// intent carries the URI. The cache receiver reports the result as
						// DELETED.
						if (audioCacheService != null)
						{
							audioCacheService.delete(item.getUri());
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_CONTEXT_MENU:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// Only remote items that are not live streams are downloaded; others are
						// ignored without a message.
						if (item.isRemote() && !item.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.getUri(), false, true);
							}
							else
							{
								// When unbound, the DOWNLOAD intent with AUTOPLAY true makes the
								// cache receiver start playback on DOWNLOADED or ALREADY_IN_CACHE.
								Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.sendEvent("Podcast", "Play", "Podcast17337");
						}
					}
				}
				break;
			case DOWNLOAD_ONLY_CONTEXT_MENU:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (item.isRemote() && !item.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_CONTEXT_MENU:
				// Cancel works only while the cache service is bound.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			default:
				retVal = super.onContextItemSelected(aItem);
			}
		}
		else
		{
			retVal = super.onContextItemSelected(aItem);
		}
		return retVal;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int trackIndex = listOffset + position;
		// Any row at or past the offset opens its episode screen.
		if (trackIndex >= 0)
		{
			Intent intent = new Intent(this,
					Podcast17337_Episode.class);
			intent.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			// The episode screen reads the list from the manager's static slot;
			// LifecycleTracker.runTask then decides when the start happens.
			Podcast17337_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	/** Implement the user's request to set the current track as a ringtone
	 *
	 * @param position the index into the playlist of the track to set
	 * @param type the type of ringtone to set, e.g. ringtone, notification, etc.
	 */
	private void setAsRingtone(int position, int type)
	{
		// Confirm that we have an external directory to save the file in
		boolean hasStorage;
		// Needs mounted external storage; otherwise a toast names the ringtone type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			hasStorage = true;
		}
		else
		{
			hasStorage = false;
		}
		if (hasStorage)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					// we aren't even going to try for live streams
					if (!item.getTrackType().isLiveStream())
					{
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager is treated as a phone, so the request goes
						// ahead.
						boolean isPhoneType = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (isPhoneType)
						{
							Intent intent = new Intent(
									this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
						else // a device without telephony
						{
							// Without telephony an ordinary ringtone is refused, while
							// notification and alarm sounds are still set.
							if (type == RingtoneManager.TYPE_RINGTONE)
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
							else
							{
								Intent intent = new Intent(
										this,
										SetRingtoneService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM",
										item);
								intent.putExtra(
										"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
										playlist.getFolder());
								intent.putExtra(
										"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE",
										type);
								startService(intent);
							}
						}
					}
					else
					{
						// Live streams are refused with a message naming the type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/** Obtain a user-string corresponding to a RingtoneManager TYPE_XXX constant */
	private String ringtoneTypeLabel(int type)
	{
		String label;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are valid; setAsRingtone passes only those.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater factory;
		switch (id)
		{
		case MANAGED_DIALOG_DEFAULT:
			dialog = DialogFactory.createDialog(this);
			break;
		case MANAGED_DIALOG_TRACK_INFO:
			factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState.
			trackInfoView = factory
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			break;
		case MANAGED_DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch.
			pDialog.setOnCancelListener(new RefreshCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == MANAGED_DIALOG_TRACK_INFO)
		{
			// Fills the dialog only while showingTrackInfo is set, so stale text is not shown
			// after it closes.
			if (showingTrackInfo && trackInfoView != null)
			{

				View sectionView;
				TextView valueView;
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null)
				{
					final String title;
					// A null or empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}

				sectionView = trackInfoView
						.findViewById(R.id.artist_heading);
				View divider = trackInfoView
						.findViewById(R.id.artist_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each section hides its heading, divider and value together; for example, an
				// empty artist leaves all three GONE.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (sectionView != null)
						sectionView.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else
				{
					if (sectionView != null)
						sectionView.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(
						R.id.album_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (sectionView != null)
						sectionView.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else
				{
					if (sectionView != null)
						sectionView.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(
						R.id.year_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (sectionView != null)
						sectionView.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else
				{
					if (sectionView != null)
						sectionView.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(
						R.id.shoutcast_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (sectionView != null)
						sectionView.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else
				{
					if (sectionView != null)
						sectionView.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(
						R.id.description_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (sectionView != null)
						sectionView.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else
				{
					if (sectionView != null)
						sectionView.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text is laid out; it restores
							// the saved offset trackInfoScrollY.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

			}
		}
		else if (id == MANAGED_DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item;
			item = pendingItem;
			if (item != null)
			{
				// Live streams fetch stream server info unless the URI is the last one that
				// failed, in which case the dialog opens with empty metadata.
				if (item.getTrackType().isLiveStream())
				{
					String pageHtml;
					pageHtml = item.getUri();
					if (hasNewHtml(pageHtml))
					{
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
					else
					{
						postMetadata(item, LoadedTrack.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Packaged assets are read from the app's assets, with the playlist folder as
					// a prefix; for example, folder F and URI ep1.mp3 open F/ep1.mp3.
					if (item.isAsset())
					{
						// it's a packaged asset, read the info from it
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String localPath = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder))
							{
								localPath = folder + "/" + localPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(localPath);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new ShowErrorRunnable(this, item));
						}
					}
					else
					{
						// Any other item has its tags read by CacheMetadataTask from its URI.
						CacheMetadataTask task = new CacheMetadataTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no item a toast appears and the progress dialog is removed.
				if (handler != null)
					handler.post(new ErrorToastRunnable(this));
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
			}

		}
		else if (id == MANAGED_DIALOG_DEFAULT)
		{
			DialogFactory.prepareDialog(dialog);
		}
	}

	void postMetadata(AudioItem item,
			LoadedTrack track)
	{
		// The fetch state is cleared at once, while the dialog work is posted to the handler to
		// run later on its looper.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new PostMetadataRunnable(this, item, track));

	}

	/** Fill the track info fields from an item and its stream metadata. */
	void showMetadata(AudioItem item, LoadedTrack track)
	{
		// Compares by identity with LoadedTrack.empty(), so only the shared empty instance counts
		// as no data.
		if (track != null && track != LoadedTrack.empty())
		{
			String newline = System.getProperty("line.separator");
			if (track.getSongTitle().length() > 0)
			{
				// The stream's song title goes below the item title after a blank line; an empty
				// song title leaves the item title alone.
				trackInfoTitle = item.getTitle() + newline + newline + track.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			// Status 0 means offline and any other value means online, followed by the listener
			// counts and bitrate lines.
			trackInfoShoutcast = new StringBuilder()
					.append(track.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							track.getCurrentListeners(), track.getUniqueListeners()))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, track.getPeakListeners()))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, track.getMaxListeners()))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, track.getBitrate()))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Stream info has no tags, so these fields are emptied and the item's description is kept.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	public boolean cachedFileExists(String url)
	{
		// True only when the cache service is bound, the URL is non-empty and a file exists at the
		// path the service reports.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getCachedFilePath(url)).exists();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioService getAudioService() {
		return audioService;
	}

	public AudioCacheService getAudioCacheService() {
		return audioCacheService;
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		AudioService service = audioService;
		// Cancels any info fetch and drops the references held by this instance.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			// Both drawables are removed from the background view before it is released.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play) // play button
			{
				if (audioService != null)
				{
					// Hands this playlist to the service and plays from its current index, or from
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.sendEvent("Podcast", "Play", "Podcast17337");
				}
			}
			else if (id == R.id.pause) // pause button
			{
				final AudioService service = audioService;
				if (service != null)
					startService(new Intent(service
							.getPauseAction(), null, this, service
							.getClass()));
			}
			else if (id == R.id.stop) // stop button
			{
				final AudioService service = audioService;
				if (service != null)
					startService(new Intent(service
							.getStopAction(), null, this, service
							.getClass()));
			}
			else if (id == R.id.prev) // previous button
			{
				// While the service holds this list it moves the track itself; otherwise only the
				// local current index moves and the list repaints.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null)
					{
						ba.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) // next button
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
								null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(TrackAdvance.MANUAL);
					BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null)
					{
						ba.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) // shuffle indicator box
			{
				final ShuffleMode current = getShuffleMode();
				ShuffleMode mode;
				String label;
				if (current == ShuffleMode.SEQUENTIAL)
				{
					mode = ShuffleMode.SHUFFLE;
					label = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = ShuffleMode.SEQUENTIAL;
					label = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box) // repeat indicator box
			{
				// Switch to the next repeat mode
				final RepeatMode current = RepeatMode.valueOf(getSharedPreferences(
						"com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The repeat mode read from preferences cycles OFF → ONE_TRACK → ALL_TRACKS → OFF;
				// valueOf throws for a stored name that is not a RepeatMode.
				RepeatMode mode;
				String label;
				switch (current)
				{
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					label = getString(R.string.repeating_current_song);
					setRepeatMode(mode, label);
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					label = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, label);
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					label = getString(R.string.repeat_is_off);
					setRepeatMode(mode, label);
					break;
				default:
					break;
				}
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String label)
	{
		// The mode goes to the service, the playlist and preferences, so the next click reads the
		// mode just set.
		AudioService service = audioService;
		if (service != null)
			service.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// The toast appears only for a non-empty label; the menu handlers pass null and show
		// nothing.
		if (label != null && label.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(label);
				toast.show();
			}
		}
	}

	/**
	 * Check whether the Audio Service is currently playing from this
	 * particular playlist.
	 *
	 * @return true if the service is playing from the adapter loaded into this activity.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean playing = false;

		AudioService service = audioService;
		// False whenever no service or no playlist is present.
		if (service != null && playlist != null)
			playing = playlist.isSamePlaylist(service.getPlaylist());

		return playing;
	}

	void refreshList(ListView lv) {
		if (lv != null)
		{
			// The first call creates the adapter with the current cache service; later calls swap
			// in the playlist and reattach the cache source when bound.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast17337));
			}
			else
			{
				PlaylistAdapter play = (PlaylistAdapter) getListAdapter();
				if (play != null)
				{
					play.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						play.setStatusSource(audioCacheService);
					}
				}

			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Restores the scroll saved by savePlaybackState, starting at the top when nothing
				// was saved.
				int lastIndex = prefs.getInt("listIndex", 0);
				int lastTop = prefs.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(lastIndex, lastTop);
			}

			// One-shot sync: when the service is stopped, or paused on another playlist, playback
			// starts at track 0 of this playlist.
			if (pendingPlaylistSync && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Only a stopped service, or one paused on another playlist, starts track 0; the
				// flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				pendingPlaylistSync = false;
			}

		}
	}

	/** Hand a newly loaded playlist to the audio service, keeping its current track. */
	void adoptPlaylist(final Playlist newList) {
		// Without a service or a new list nothing happens; with no service playlist the new list
		// is simply handed over.
		if (audioService != null && newList != null)
		{
			Playlist audioList = audioService.getPlaylist();
			if (audioList != null)
			{
				Playlist.checkState();
				// When the service holds a different playlist, the method returns early and the
				// service keeps its own list.
				if (!audioList.isIdentical((Object) playlist))
				{
					if (!audioList.isSamePlaylist(newList))
					{
						return;
					}
					int position = audioList.getCurrentIndex();
					// The current index is found again when the service list has none, or when its
					// current item is not the service's current item.
					if (position == -1 || !AudioItem.isSame(audioList.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem cur = audioService.getCurrentItem();
						if (cur != null)
						{
							// Matched by item first, then by URI; for example, a current item
							// whose URI sits at index 4 of the new list sets index 4.
							position = newList.indexOf(cur);
							if (position == -1)
							{
								position = newList.indexOfUri(cur.getUri());
							}
						}
						else
						{
							position = -1;
						}
					}
					if (newList.isValidIndex(position))
						newList.setCurrentIndex(position);
				}
				// The new list takes the service's player state before replacing the service's
				// playlist.
				newList.setPlayerState(audioService.getPlayerState());
			}
			// The new list replaces the service's playlist and the service refreshes from it.
			audioService.setPlaylist(newList);
			audioService.refreshPlaylist();
		}
	}

	void playTrackAt(int index)
	{
		// The index is set before the adapter lookup, so the list and the service agree on the
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null)
		{
			// Set the playlist and prepare to play it
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			AudioService service = audioService;
			service.setActive(true);

			Intent intent = new Intent(service.getPlayAction(), null,
					this, service.getClass());
			intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
			// If the item has a saved position, seek to it
			if  (audioCacheService != null)
			{
				int seekPosition = audioCacheService.getPosition(item.getUri());
				// A saved position of 0 or more is sent as SEEK_TO; a negative value is left out.
				if (seekPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
				}
			}
			// Start playing in the background
			startService(intent);

			// Dropped so setTrackTitle looks the view up again.
			trackTitleView = null;
			// Binds with the play intent when the service is not bound yet, so a later connection
			// fills in audioService.
			if (!serviceBound)
			{
				bindingInProgress = true;

				// Bind to the audio service
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	boolean hasNewHtml(String html)
	{
		// Null is never new, and a URI equal to lastBad7Html is not new either.
		return html != null && !html.equals(lastBad7Html);
	}

	public static class AudioServiceConnection implements ServiceConnection {
	    final Podcast17337 activity;

	    public AudioServiceConnection(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	        // The binder is cast to ServiceBinder, so this works only with services that return
	        // one.
	        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
	        activity.serviceBound = true;
	        activity.bindingInProgress = false;
	        if (activity.playlist != null && activity.audioService != null) {
	            // An idle service gets this playlist; one holding the same playlist is adopted, so
	            // the rows show the state the service keeps on it. A different one is left alone.
	            Playlist svcPlaylist = activity.audioService.getPlaylist();
	            if (svcPlaylist == null || svcPlaylist.size() == 0) {
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.refreshPlaylist();
	                activity.audioService.setActive(true);
	            } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
	                // Adopting the service's own object means the rows and the service share one
	                // playlist and its state.
	                activity.playlist = svcPlaylist;
	                activity.audioService.refreshPlaylist();
	                activity.audioService.setActive(true);
	                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
	                if (adapter != null) {
	                    adapter.setPlaylist(svcPlaylist);
	                }
	            }
	            // A pending sync is checked now that the service exists.
	            if (activity.pendingPlaylistSync) {
	                activity.refreshList(activity.getListView());
	            }
	        }
	        // Rebuilds the menu so the go-to-current-track item can use the new service.
	        activity.invalidateOptionsMenu();
	    }

	    public void onServiceDisconnected(ComponentName name) {
	        // The bound and binding flags are cleared, so the next onStart or startAudioService
	        // binds again.
	        activity.serviceBound = false;
	        activity.bindingInProgress = false;
	    }
	}

	public static class CacheServiceConnection implements ServiceConnection {
	    final Podcast17337 activity;

	    public CacheServiceConnection(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
	        activity.audioCacheBound = true;
	        activity.audioCacheBinding = false;
	        // Its LOADED broadcast starts the sync task in the cache receiver.
	        activity.audioCacheService.requestCache("Podcast17337_cache.dat");
	        if (activity.isPlayingPlaylist()) {
	            // isPlayingPlaylist returned true, so audioService is non-null here.
	            activity.audioService.setActive(true);
	        }
	        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
	        if (adapter != null) {
	            // Rows start showing cache status once the service is bound.
	            adapter.setStatusSource(activity.audioCacheService);
	        }
	        activity.invalidateOptionsMenu();
	    }

	    public void onServiceDisconnected(ComponentName name) {
	        activity.audioCacheBound = false;
	        activity.audioCacheBinding = false;
	        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
	        if (adapter != null) {
	            // The rows stop asking the cache service for status.
	            adapter.setStatusSource((CacheSource) null);
	        }
	    }
	}

	// Blinks the time view on each ProgressTimer tick.
	public static class ProgressCallback implements Runnable {
	    final Podcast17337 activity;

	    public ProgressCallback(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void run() {
	        if (activity.timeCurrentView != null) {
	            activity.timeCurrentView.setVisibility(
	                    activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	        }
	    }
	}

	// Moves the seek bar to the service position, again every second while playing.
	public static class RefreshRunnable implements Runnable {
	    final Podcast17337 activity;

	    public RefreshRunnable(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void run() {
	        if (activity.audioService != null && activity.seekBar != null) {
	            int position = activity.audioService.getPosition();
	            if (activity.timeCurrentView == null) {
	                activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
	            }
	            // Any position of 0 or below shows 0:00 with the bar at the start.
	            if (position > 0) {
	                activity.seekBar.setProgress(position);
	                if (activity.timeCurrentView != null) {
	                    activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
	                }
	            } else {
	                activity.seekBar.setProgress(0);
	                if (activity.timeCurrentView != null) {
	                    activity.timeCurrentView.setText("0:00");
	                }
	            }
	            if (activity.audioService.isPlaying()) {
	                // Repeats every 1000 ms through the seek bar's message queue, and stops once
	                // the service is not playing.
	                activity.seekBar.postDelayed(activity.refreshRunnable, 1000);
	            }
	        }
	    }
	}

	public static class TrackInfoOkListener implements DialogInterface.OnClickListener {
	    final Podcast17337 activity;

	    public TrackInfoOkListener(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void onClick(DialogInterface dialog, int which) {
	        // Cleared so onPrepareDialog and a recreation do not show the dialog contents again.
	        activity.showingTrackInfo = false;
	    }
	}

	public static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	    final Podcast17337 activity;

	    public TrackInfoCancelListener(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void onCancel(DialogInterface dialog) {
	        activity.showingTrackInfo = false;
	    }
	}

	// Cancelling the "getting track info" dialog stops the fetch behind it.
	public static class RefreshCancelListener implements DialogInterface.OnCancelListener {
	    final Podcast17337 activity;

	    public RefreshCancelListener(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void onCancel(DialogInterface dialog) {
	        if (activity.infoTask != null) {
	            activity.infoTask.cancel(true);
	            activity.infoTask = null;
	            activity.pendingItem = null;
	            // Removing dialog 3 discards the managed progress dialog, so the next showDialog
	            // creates it fresh.
	            activity.removeDialog(3);
	        }
	    }
	}

	public static class PostMetadataRunnable implements Runnable {
	    final Podcast17337 activity;
	    final AudioItem item;
	    final LoadedTrack info;

	    public PostMetadataRunnable(Podcast17337 activity, AudioItem item, LoadedTrack info) {
	        this.activity = activity;
	        this.item = item;
	        this.info = info;
	    }

	    public void run() {
	        // The progress dialog closes before the info fields are filled and dialog 2 opens.
	        activity.removeDialog(3);
	        activity.showMetadata(item, info);
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        // After an error with code -1 or -3, lastBad7Html equals this URI, so this reports the
	        // invalid case.
	        if (activity.hasNewHtml(item.getUri())) {
	            Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
	        } else {
	            Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
	        }
	    }
	}

	// The asset could not be opened: only the item's own title and description are shown.
	public static class ShowErrorRunnable implements Runnable {
	    final Podcast17337 activity;
	    final AudioItem item;

	    public ShowErrorRunnable(Podcast17337 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    public void run() {
	        activity.removeDialog(3);
	        // Only the item's title and description are kept; the tag and stream fields are
	        // emptied.
	        activity.trackInfoTitle = item.getTitle();
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	public static class ErrorToastRunnable implements Runnable {
	    final Podcast17337 activity;

	    public ErrorToastRunnable(Podcast17337 activity) {
	        this.activity = activity;
	    }

	    public void run() {
	        // Closes the progress dialog before the error toast.
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}

	// Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
	public static class MetadataCallback implements InfoLoadCallback {
	    final Podcast17337 activity;
	    final AudioItem item;

	    public MetadataCallback(Podcast17337 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    public void onLoaded(LoadedTrack track) {
	        activity.postMetadata(item, track);
	    }

	    public void onError(String uri, int reasonCode) {
	        switch (reasonCode) {
	            // Both codes record the URI, so hasNewHtml skips it next time; any other code only
	            // shows empty metadata.
	            case -3:
	            case -1:
	                activity.lastBad7Html = uri;
	                break;
	            default:
	                break;
	        }
	        // Every error still opens the dialog, with the empty instance.
	        activity.postMetadata(item, LoadedTrack.empty());
	    }
	}

	// Tags read from an asset or file; null metadata leaves artist, album and year empty.
	public static class TrackInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
	    final Podcast17337 activity;
	    final AudioItem item;

	    public TrackInfoCallback(Podcast17337 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    public void onMetadata(MediaMetadataInfo metadata) {
	        // Clears the fetch state first, so the cancel listener finds no task to cancel.
	        activity.infoTask = null;
	        activity.pendingItem = null;
	        activity.removeDialog(3);
	        activity.trackInfoTitle = item.getTitle();
	        // Tags come from the metadata when present; otherwise artist, album and year become
	        // empty strings, which hides their sections.
	        if (metadata != null) {
	            activity.trackInfoArtist = metadata.getArtist();
	            activity.trackInfoAlbum = metadata.getAlbum();
	            activity.trackInfoYear = metadata.getYear();
	        } else {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
	    }
	}
}

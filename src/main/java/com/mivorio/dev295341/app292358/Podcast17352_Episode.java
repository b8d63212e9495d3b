/*
 * Shows one podcast episode from the current playlist, with its title, date, description, artist,
 * elapsed and total time. The user can play, pause, stop, rewind, stream, download, cancel or
 * delete it through the buttons, a context menu and the options menu. onStart loads the playlist,
 * shows the track, binds the audio and cache services and registers three broadcast receivers;
 * onStop saves the cache, unbinds the services and unregisters the receivers, so those fields hold
 * values only between the two calls. Commands go to a bound service as direct calls, or otherwise
 * as startService intents carrying the same data. The shown track is the index currentTrack into
 * playlist, and getCurrentFileUrl turns it into the URI that every receiver and menu check
 * compares against.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Shows information about an item
 */
public class Podcast17352_Episode extends SherlockActivity {

  /**
   * Gates the Download entries in both the context menu and the options menu; it is static, so it
   * applies to every instance.
   */
  private static boolean downloadEnabled = true;

  private static ResourceLookup resourceLookup = new ResourceLookup();

  /**
   * Bound cache service; null before binding completes and again after onStop, so every use checks
   * it first.
   */
  AudioCacheService audioCache;
  private Podcast17352_Episode$AudioCacheServiceReceiver audioCacheReceiver;
  boolean cacheLoaded;
  Playlist playlist;

  /**
   * Options-menu items found in onCreateOptionsMenu; onPrepareOptionsMenu and the update helpers
   * toggle their visibility later.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Package-visible so that the receivers can look up, fill and hide the download bar themselves.
   */
  ProgressBar downloadProgress;
  SeekBar seekBar;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * The bound and pending flags together keep onStart from binding twice, and let onStop unbind a
   * binding that has not yet connected.
   */
  boolean audioServiceBound;
  private boolean audioBindPending;
  AudioService audioService;
  private Podcast17352_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast17352_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  boolean cacheServiceBound;
  private boolean cacheBindPending;
  /**
   * initialTrackIndex comes from ActionBarHelper.findActivityIndex and selects the title and
   * analytics label; currentTrack is the playlist index shown, and -1 means none.
   */
  int initialTrackIndex = -1;
  int currentTrack = -1;
  private boolean shareEnabled = false;
  /**
   * Mode used by the context menu's Play entry; onStart reloads it from preferences.
   */
  PlayMode streamMode = PlayMode.STREAM;

  /**
   * The cache receiver posts its delayed status task on this handler.
   */
  final Handler handler = new Handler();

  /**
   * updatePlayPauseButtons sets one of these two listeners on the buttons area, depending on the
   * play state.
   */
  private PlayClickListener11 playClickListener = new PlayClickListener11(this, (byte) 0);
  private TogglePlayClickListener pauseClickListener = new TogglePlayClickListener(this, (byte) 0);
  private ServiceConnection audioConnection = new AudioServiceConnection9(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

  /**
   * Drives the blinking of the elapsed time while paused; onDestroy stops it.
   */
  private ProgressTimer blinkTimer = new ProgressTimer(new BlinkIndicatorTask(this));
  /**
   * updateSeekBar posts this to run one second later while the service is playing.
   */
  Runnable progressUpdater = new ProgressUpdateTask(this);

  /**
   * Skips an id the menu already holds, so no entry appears twice.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textId) {
    if (menu.findItem(id) == null) {
      menu.add(Menu.NONE, id, Menu.NONE, textId);
    }
  }

  /**
   * Download is offered unless the file is queued, downloading, downloaded or playing; with no
   * bound cache the result is false, so no download is offered.
   */
  private boolean canDownload(String uri) {
    boolean result = false;
    if (audioCache != null) {
      CacheStatus status = audioCache.getStatus(uri);
      result = !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
    }
    return result;
  }

  /**
   * True whenever the service holds the same playlist, whatever its track index or state; Stop and
   * Rewind use this wider check.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null
      && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }


  private boolean isQueuedOrDownloading(String url) {
    boolean result = false;
    if (audioCache != null) {
      CacheStatus status = audioCache.getStatus(url);
      result = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }
    return result;
  }

  /**
   * Narrower than isCurrentTrackPlaying: the service's track index must also equal the shown
   * track.
   */
  private boolean isCurrentTrackActive() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack);
  }

  /**
   * Lazy lookup; onStop clears seekBar, so after a restart the view is found again.
   */
  final SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * An empty URI never matches, even though getCurrentFileUrl itself returns an empty string when
   * no track is shown.
   */
  final boolean isCurrentTrack(String uri) {
    return (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl()));
  }

  @Override
  public void onBackPressed() {
    LifecycleTracker.onBackPressed(this);
    finish();
  }

  /**
   * Pauses only when the service is on the shown track of this playlist; the cache status is set
   * to PAUSED before the PAUSE command is sent.
   */
  final void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
      if (isCurrentTrackPlaying) {
        if (audioCache != null) audioCache.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
        Intent pause = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pause);
      }
    }
  }

  /**
   * Clears both the seek bar and the elapsed text; used when playback stops and when no bookmark
   * is stored.
   */
  final void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // Ids 11 to 19 are the entries added in onCreateContextMenu.
    switch (item.getItemId()) {
      // Download and play: the bound and unbound paths differ from case 12 only in their last
      // argument or AUTOPLAY extra, which is true here.
      case 11:
        if (audioCache != null) {
          audioCache.download(getCurrentFileUrl(), false, true);
        } else {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
          startService(cmd);
        }
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast17352");
        break;
      case 12:
        if (audioCache != null) {
          audioCache.download(getCurrentFileUrl(), false, false);
        } else {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
          startService(cmd);
        }
        break;
      case 13:
        // Cancel needs a bound cache; without one nothing happens.
        if (audioCache != null) audioCache.cancelDownload(getCurrentFileUrl());
        break;
      case 14:
        // The Stream entry always streams, whatever mode the preferences hold.
        playWithMode(PlayMode.STREAM);
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast17352");
        break;
      case 15:
        // The Play entry uses the mode read from preferences in onStart.
        playWithMode(streamMode);
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast17352");
        break;
      case 16:
        if (isCurrentTrackActive()) pausePlayback();
        break;
      case 17:
        if (isCurrentTrackPlaying()) {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(cmd);
        }
        break;
      // Rewind seeks the service to 0, clears the stored bookmark of the playlist's current item,
      // and resets the visible bar only when the service is on the shown track.
      case 18:
        if (isCurrentTrackPlaying()) {
          audioService.seekTo(0);
          if (audioCache != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) audioCache.setPosition(currentItem.getUri(), 0);
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      case 19:
        if (audioCache != null) {
          // Delete goes to the bound cache directly, or otherwise as a DELETE intent; the cache
          // receiver then reports the result.
          audioCache.delete(getCurrentFileUrl());
        } else {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
          startService(cmd);
        }
        break;

      default:
        // Unhandled ids go to the superclass, which decides the return value.
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Must come before every findViewById call below.
    setContentView(R.layout.podcast_episode_podcast17352);

    Analytics.init(this);

    TextView status = (TextView) findViewById(R.id.status_text);
    if (status != null) {
      try {
        // If the colour cannot be parsed, the exception is swallowed and the layout's own colour
        // stays.
        status.setTextColor(ColorParser.parseColor("#bebebe"));
      } catch (IllegalArgumentException e) {
        // intentionally blank
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registering the play and pause buttons and the buttons area means a long press on any of
      // them opens the context menu built in onCreateContextMenu.
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // Resolved only once; a negative index makes the title fall back to the app name.
    if (initialTrackIndex == -1) {
      initialTrackIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17352");
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setHomeButton(actionBar, true, resourceLookup.getDrawableId(this, "button_grid"));
      if (initialTrackIndex >= 0) {
        ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, initialTrackIndex));
      } else {
        ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
      }
    }

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17352_background_image);
    }

    View frostedBackground = findViewById(R.id.background_frosting);
    if (frostedBackground != null) {
      frostedBackground.setBackgroundColor(0x7F333333);
    }

    // The restored index is kept in currentTrack so that onStart can show it once the playlist is
    // loaded.
    if (state != null) {
      currentTrack = state.getInt("Track");
      if (playlist != null && currentTrack != -1) {
        showTrack(currentTrack);
      }
    }

    if (playlist != null && currentTrack == -1) {
      // no saved track, take it from the intent
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast17352_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

    LifecycleTracker.onCreate(this);

    // While this screen is in front, the hardware volume keys adjust music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Without both a bound cache and a playlist, the menu gets only its title.
      if (audioCache != null && playlist != null) {
        AudioItem currentItem = playlist.getItem(currentTrack);
        // A remote file that is not cached gets the download, cancel and stream choices.
        if (currentItem != null && currentItem.isRemote() && !audioCache.isCached(getCurrentFileUrl())) {
          if (downloadEnabled && canDownload(getCurrentFileUrl())) {
            addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
          }
          if (isQueuedOrDownloading(getCurrentFileUrl())) {
            addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          CacheStatus status;
          String uri = getCurrentFileUrl();
          // Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
          // DOWNLOADED, PLAYING or PAUSED; a QUEUED file can still be streamed.
          boolean canStream = audioCache != null &&
            (status = audioCache.getStatus(uri)) != CacheStatus.STREAMING &&
              status != CacheStatus.DOWNLOADING &&
              status != CacheStatus.DOWNLOADED &&
              status != CacheStatus.PLAYING &&
              status != CacheStatus.PAUSED;
          if (canStream) addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
          if (isCurrentTrackActive() && audioService.isPlaying())
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        } else if (audioService != null) {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackActive() && audioService.isPlaying())
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        } else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }
        // Rewind appears only once the seek bar has moved past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the cache holds the file, remote or not.
        if (audioCache.isCached(getCurrentFileUrl())) {
          addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 0 is built by DialogFactory here and refreshed by it in onPrepareDialog.
      case 0:
        dialog = DialogFactory.createDialog(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Lookups may return null if the inflated menu lacks an id, which is why later code checks
    // each item.
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // With sharing turned off, the share item is removed from the inflated menu.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          // set up the shared content
          String filename = "";
          if (playlist != null) {
            AudioItem track = playlist.getItem(currentTrack);
            if (track != null) {
              String title = track.getTitle();
              String artist = track.getArtist();
              String album = track.getAlbum();
              String releaseDate = track.getDate();
              boolean haveArtist = artist != null && artist.length() > 0;
              boolean haveAlbum = album != null && album.length() > 0;
              boolean haveReleaseDate = releaseDate != null && releaseDate.length() > 0;

              // The share text is the title, an optional bracketed list of details, then the URI;
              // for example, artist A, album B and a parseable date give "Title (A, B, date) uri",
              // and an unparseable date on its own gives "Title () uri".
              filename = title;
              if (haveArtist || haveAlbum || haveReleaseDate) {
                filename = filename + " (";
                if (haveArtist) {
                  filename = filename + artist;
                  if (haveAlbum) filename = filename + ", " + album;
                  if (haveReleaseDate) {
                    Date d = DateParser.parse(releaseDate);
                    if (d != null) filename = filename + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                } else {
                  if (haveAlbum) {
                    filename = filename + album;
                    if (haveReleaseDate) {
                      Date d = DateParser.parse(releaseDate);
                      if (d != null) filename = filename + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
                if (haveReleaseDate && !haveArtist && !haveAlbum) {
                  Date d = DateParser.parse(releaseDate);
                  if (d != null) filename = filename + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                filename = filename + ")";
              }
              filename = filename + " ";
              filename = filename + track.getUri();
            }
          } else {
            // Without a playlist the activity title is shared instead of track details.
            filename = getTitle().toString();
          }
          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, filename));
          shareActionProvider.setShareIntent(sharingIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    ActionBarHelper.addCommonMenuItems(inflater, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The lifecycle tracker is told before the superclass tears the activity down.
    LifecycleTracker.onDestroy(this);
    super.onDestroy();
    if (blinkTimer != null) blinkTimer.stop();
    if (backgroundImage != null) {
      // Drops the drawables and the view reference so the loaded background image can be garbage
      // collected.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      // release the reference so that the background image can be garbage collected
      backgroundImage = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      // setIntent makes later getIntent calls, such as the one in onStart, see the new track
      // index.
      setIntent(intent);
      Playlist pl = Podcast17352_PlaylistManager.getCurrentPlaylist();
      // Keeps the current playlist if the manager returns none.
      if (pl != null) playlist = pl;
      int i = intent.getIntExtra("TRACK_INDEX", -1);
      // Only a supplied TRACK_INDEX switches the track.
      if (i != -1) showTrack(i);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.stop:
        // Stop is sent whenever the service holds this playlist, even if it is on another track.
        if (isCurrentTrackPlaying()) {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(cmd);
        }
        break;

      case R.id.preferences:
        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        startActivity(preferencesIntent);
        break;

      case R.id.download:
        if (audioCache != null) {
          audioCache.download(getCurrentFileUrl(), false, false);
        } else {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
          startService(cmd);
        }
        break;

      case R.id.cancel_download:
        if (audioCache != null) audioCache.cancelDownload(getCurrentFileUrl());
        break;

      case R.id.goto_current_track:
        if (playlist != null) {
          // The playlist's current index is the playing position; -1 means nothing is current and
          // a toast says so.
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            showTrack(index);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.rewind:
        if (isCurrentTrackPlaying()) {
          audioService.seekTo(0);
          if (audioCache != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) audioCache.setPosition(currentItem.getUri(), 0);
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;

      case R.id.delete:
        if (audioCache != null) {
          audioCache.delete(getCurrentFileUrl());
        } else {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
          startService(cmd);
        }
        break;

      default:
        // Common action bar items are handled by ActionBarHelper; anything it does not handle goes
        // to the superclass.
        if (!ActionBarHelper.handleMenuItem(this, item)) return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    LifecycleTracker.onPause(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 0:
        DialogFactory.prepareDialog(dialog);
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto is visible only when the service plays this playlist and its current index is set and
    // differs from the shown track.
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean playingInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(playingInPlaylist && index != -1 && index != currentTrack);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    // Without downloads enabled, a bound cache and a playlist, all three download items are
    // hidden.
    if (downloadEnabled && audioCache != null && playlist != null) {
      String uri = getCurrentFileUrl();
      AudioItem currentItem = playlist.getItem(currentTrack);
      boolean isRemoteFile = currentItem != null && currentItem.isRemote() && !audioCache.isCached(uri);
      if (downloadItem != null) {
        downloadItem.setVisible(isRemoteFile && canDownload(uri));
      }
      if (cancelDownloadItem != null) {
        // Here Cancel also shows while the file is QUEUED, because isQueuedOrDownloading is used.
        cancelDownloadItem.setVisible(isRemoteFile && isQueuedOrDownloading(uri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCache.isCached(getCurrentFileUrl()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LifecycleTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    // Saved under "Track", the key onCreate reads back.
    outstate.putInt("Track", currentTrack);
  }

  @Override
  protected void onStart() {
    super.onStart();
    LifecycleTracker.onStart(this);

    // The playlist is loaded only if none is held yet, so a playlist set by onNewIntent is kept.
    if (playlist == null) {
      playlist = Podcast17352_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast17352_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A track already shown or restored takes priority over the intent's TRACK_INDEX.
      if (currentTrack != -1) {
        showTrack(currentTrack);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) showTrack(index);
        }
      }

    }

    // Read on every start, so a preference change takes effect when the user returns.
    streamMode = PodcastPreferences.getPlayMode(this);

    // The pending flag stops a second bind while the first has not yet connected; the START intent
    // carries player type 2, the value the audio receiver filters on.
    if (!audioServiceBound && !audioBindPending) {
      audioBindPending = true;
      Intent startIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
      startIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheBindPending) {
      cacheBindPending = true;
      Intent startIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    // Receivers are created and registered once per start; onStop unregisters them and sets them
    // to null, so the next onStart registers new ones.
    if (audioServiceReceiver == null) {
      // register a listener for events raised by the audio service
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Podcast17352_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
    }

    if (fileDownloaderReceiver == null) {
      // register a listener for events raised by FileDownloader
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new Podcast17352_Episode$FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null) registerReceiver(fileDownloaderReceiver, filter);
    }

    if (audioCacheReceiver == null) {
      // register a listener for events raised by AudioCacheService
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new Podcast17352_Episode$AudioCacheServiceReceiver(this);
      if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, filter);
    }

    // Brings the seek bar in line with a service that is already bound; with none bound it only
    // looks up the view.
    updateSeekBar();
    Analytics.trackScreen(this, "Podcast Episode");
  }

  @Override
  protected void onStop() {
    super.onStop();

    // save the current cache
    if (audioCache != null) {
      // The cache is saved under the same file name whose LOADED broadcast the cache receiver
      // listens for.
      audioCache.saveCache("Podcast17352_cache.dat");
    } else {
      Intent saveIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      saveIntent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17352_cache.dat");
      startService(saveIntent);
    }

    // Unbinds even when the bind is only pending, since bindService has already been called; the
    // service field is cleared so no stale service is used after stop.
    if (audioServiceBound || audioBindPending) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBindPending = false;
      audioService = null;
    }

    if (cacheServiceBound || cacheBindPending) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindPending = false;
      audioCache = null;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheReceiver != null) {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Drops the lazily cached views; their getters and setters look them up again on next use.
    statusText = null;
    seekBar = null;
    LifecycleTracker.onStop(this);
    Analytics.endSession(this);
  }

  /**
   * startService keeps the service running independently of the binding; the service is then bound
   * if needed, or the seek bar is refreshed when it is already bound.
   */
  void startPlaybackService(Intent startIntent) {
    startService(startIntent);
    if (!audioServiceBound) {
      audioBindPending = true;
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  private int getSeekPosition() {
    // Returns 0 when no seek bar exists, so playback starts from the beginning.
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Chooses how to play the shown track: local or asset files play directly, cached remote files
   * play from the cache, and uncached remote files stream in STREAM mode or otherwise start a
   * download with autoplay.
   */
  void playWithMode(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(currentTrack)) {
      // decide whether we're streaming or downloading
      if (audioService != null) {
        // A bound service is given this playlist and activated before any PLAY command, whose
        // TRACK_INDEX is an index into this playlist.
        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
        audioService.setActive(true);
      }
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        if (item.isAsset() || item.isLocalFile()) {
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
          // The seek bar position becomes both the SEEK_TO extra and the stored bookmark, so
          // playback resumes where the bar shows.
          int seekTo = getSeekPosition();
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
          if (audioCache != null) audioCache.setPosition(item.getUri(), seekTo);

          setStatusText(CacheStatus.PLAYING);
          startPlaybackService(cmd);

        } else if (!item.isLiveStream() && item.isRemote()) {
          if (audioCache != null) {
            if (audioCache.isCached(item.getUri())) {
              // play with the cache
              Intent cmd = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              cmd.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
              cmd.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              cmd.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
              audioCache.setPosition(item.getUri(), seekTo);

              // If the service is already streaming this track, the label stays STREAMING even
              // though a cached copy now exists.
              if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                setStatusText(CacheStatus.STREAMING);
              } else {
                setStatusText(CacheStatus.PLAYING);
              }
              startPlaybackService(cmd);

            } else if (playMode == PlayMode.STREAM) {
              // stream the file
              Intent cmd = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              cmd.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
              cmd.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              cmd.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
              audioCache.setPosition(item.getUri(), seekTo);

              // The reverse case: a service already playing this track from a local file keeps the
              // PLAYING label.
              if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                setStatusText(CacheStatus.PLAYING);
              } else {
                setStatusText(CacheStatus.STREAMING);
              }
              startPlaybackService(cmd);

            } else if (canDownload(item.getUri())) {
              String onlineUri = item.getUri();
              if (onlineUri != null && onlineUri.length() > 0) {
                // A download needs external storage; a false return from download is reported in a
                // toast.
                if (StorageChecker.isExternalStorageAvailable()) {
                  // The current position is stored before the download starts.
                  audioCache.setPosition(item.getUri(), getSeekPosition());
                  if (!audioCache.download(onlineUri, false, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          } else {
            // Remote files need the bound cache; without it a toast is shown and nothing plays.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }

    }
  }

  /**
   * Shows the cache status of the given file in the status text view.
   */
  void refreshStatus(String uri) {
    if (audioCache != null) {
      setStatusText(audioCache.getStatus(uri));
    }
  }

  /**
   * Gets the URI of the track shown
   *
   * @return the URI of the track shown, or an empty string if there is
   *         no playlist or no track shown.
   */
  final String getCurrentFileUrl() {
    AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
    return item != null ?
      item.getUri() :
      "";
  }

  /**
   * Checks the cache for a saved bookmark for this file and, if available,
   * restores the value to the seek bar
   */
  final void restoreSavedPosition(String uri) {
    if (audioCache != null) {
      int savedPosition = audioCache.getPosition(uri);
      // A stored position of 0 or less counts as no bookmark and resets the bar.
      if (savedPosition > 0 && getSeekBar() != null) {
        seekBar.setProgress(savedPosition);
        setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
      } else {
        resetProgress();
      }
    }
  }

  /**
   * Shows or hides the download menu items based on whether or not the
   * track shown is an online item
   */
  final void updateMenuItems() {
    // Changes are tracked so that the menu is invalidated only when a visibility actually changed,
    // not on every broadcast.
    boolean updated = false;
    if (audioCache != null && playlist != null) {
      String uri = getCurrentFileUrl();
      AudioItem currentItem = playlist.getItem(currentTrack);
      boolean isRemoteFile = currentItem != null && currentItem.isRemote() && !audioCache.isCached(uri);
      if (downloadItem != null) {
        boolean newVisibility = isRemoteFile && canDownload(uri);
        if (downloadItem.isVisible() != newVisibility) {
          downloadItem.setVisible(newVisibility);
          updated = true;
        }
      }
      if (cancelDownloadItem != null) {
        // Here Cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also shows it for
        // QUEUED.
        boolean newVisibility = isRemoteFile && audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
        if (cancelDownloadItem.isVisible() != newVisibility) {
          cancelDownloadItem.setVisible(newVisibility);
          updated = true;
        }
      }
      if (deleteItem != null) {
        boolean newVisibility = audioCache.isCached(getCurrentFileUrl());
        if (deleteItem.isVisible() != newVisibility) {
          deleteItem.setVisible(newVisibility);
          updated = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        updated = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        updated = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        updated = true;
      }
    }

    if (updated) {
      // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which applies its own
      // visibility rules.
      invalidateOptionsMenu();
    }
  }

  final void updateGotoMenuItem() {
    if (gotoCurrentTrackItem != null) {
      boolean currentValue = gotoCurrentTrackItem.isVisible();
      // Visible only when the service holds this playlist and its current index differs from a
      // shown track; the menu is invalidated only when the value changes.
      boolean newValue = audioService != null && currentTrack != -1 && isCurrentTrackPlaying() && playlist.getCurrentIndex() != currentTrack;
      if (currentValue != newValue) {
        gotoCurrentTrackItem.setVisible(newValue);
        invalidateOptionsMenu();
      }
    }
  }

  final void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      // The whole buttons area toggles: a tap pauses while playing and plays otherwise, and only
      // one of the two buttons is visible at a time.
      View.OnClickListener clickListener = isPlaying ? pauseClickListener : playClickListener;
      buttonsView.setOnClickListener(clickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  final void setCurrentTimeText(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  final void setStatusMessage(String status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(status);
    }
  }

  final void setStatusText(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY leave the status line empty; every other status shows its label.
      if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * A NONE status, or no bound cache, yields the fallback; for example, DOWNLOADED comes back as
   * is, and NONE with fallback PLAYING gives PLAYING.
   */
  final CacheStatus getCacheStatusOr(String uri, CacheStatus fallback) {
    CacheStatus status = audioCache != null ?
        audioCache.getStatus(uri) :
        CacheStatus.NONE;
    return status == CacheStatus.NONE ? fallback : status;
  }

  /**
   * Synchronizes the various controls (start, progress, end time) with the
   * currently playing item, as well as the current position in the media
   * file from the service
   */
  final void updateSeekBar() {
    // Always looks up the seek bar again, because onStop may have cleared the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isCurrentTrack =
        playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          audioService.getTrackIndex() == currentTrack;

      // Until the service is prepared on this exact track, the bar shows the stored bookmark
      // rather than the service's live position.
      boolean showNormalDuration = !audioService.isPrepared() || !isCurrentTrack;

      if (showNormalDuration) {
        AudioItem item = playlist != null ?
          playlist.getItem(currentTrack) :
          null;

        if (audioCache != null && item != null) {
          int position = audioCache.getPosition(item.getUri());
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }

      } else {
        // In the live branch the maximum and position come from the service, and both are
        // formatted as milliseconds.
        seekBar.setMax(audioService.getDuration());
        int currentPosition = audioService.getPosition();
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int totalDuration = audioService.getDuration();
        if (totalDuration > 0) {
          setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
        } else {
          setTotalTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          // While playing, progressUpdater is scheduled one second later so that the bar keeps
          // moving.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }

      // The listener is attached again on each sync, because the seek bar may be a newly found
      // view.
      seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));
      // The pause button shows only when the service is playing and is on the shown track.
      updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }

  final void showTrack(int index) {
    if (playlist != null) {
      // An index without an item leaves both the screen and currentTrack unchanged.
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        currentTrack = index;

        String title = item.getTitle();
        String description = item.getDescription();
        String releaseDate = "";
        if (item.getDate() != null && item.getDate().length() > 0) {
          Date d = DateParser.parse(item.getDate());
          Date currentDate = new Date();
          if (d != null) {
            // A parseable date is shown relative to now at minute resolution; an unparseable one
            // is shown as the raw string.
            releaseDate = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
          } else {
            releaseDate = item.getDate();
          }
        }

        TextView textTitle = (TextView) findViewById(R.id.title_text);
        if (textTitle != null) {
          textTitle.setText(title);
        }

        TextView textTrack = (TextView) findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
          // The counter is one-based: index 0 in a playlist of 12 reads as 1 of 12.
          String trackText = getString(R.string.x_of_y, Integer.valueOf(currentTrack + 1), Integer.valueOf(playlist.size()));
          if (textTrack != null) {
            textTrack.setText(trackText);
            textTrack.setVisibility(View.VISIBLE);
          }
        } else {
          if (textTrack != null) {
            textTrack.setVisibility(View.GONE);
          }
        }

        TextView textDate = (TextView) findViewById(R.id.date_text);
        if (releaseDate != null && releaseDate.length() > 0) {
          if (textDate != null) {
            textDate.setText(releaseDate);
            textDate.setVisibility(View.VISIBLE);
          }
        } else {
          if (textDate != null) {
            textDate.setVisibility(View.GONE);
          }
        }

        TextView textDescription = (TextView) findViewById(R.id.description_text);
        if (textDescription != null) {
          if (description != null) {
            textDescription.setText(description);
          } else {
            textDescription.setText(getString(R.string.no_description));
          }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        String artist = item.getArtist() != null ? item.getArtist() : "";
        if (artist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // The cache status and the stored bookmark are applied first, so the service state handled
        // below can override them.
        refreshStatus(item.getUri());

        restoreSavedPosition(item.getUri());

        if (item.getDuration() > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
          // Item durations are in seconds while the bar counts milliseconds; for example, 90 s
          // gives a maximum of 90000.
          if (getSeekBar() != null) seekBar.setMax(item.getDuration() * 1000);
        }

        // the shown track changed, so show or hide the GotoCurrentTrack item
        updateGotoMenuItem();
        updateMenuItems();
        // Applies the service's current state the same way the audio receiver does, so a track
        // shown while the service is running looks as it would after a broadcast.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());
          PlayerState serviceState = audioService.getPlayerState();
          if (serviceState == PlayerState.Playing) {
            updateSeekBar();
            stopTimeBlink();
            setStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheStatus.PLAYING));
          } else if (serviceState == PlayerState.Paused) {
            startTimeBlink();
            setStatusText(CacheStatus.PAUSED);
          } else if (serviceState == PlayerState.Stopped) {
            resetProgress();
            stopTimeBlink();
            setStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheStatus.STOPPED));
          } else if (serviceState == PlayerState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(currentTrack);
              if (currentItem != null && currentItem.isRemote()) {
                if (audioCache == null || !audioCache.isCached(currentItem.getUri())) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }

        // The analytics category includes the activity title, and the label is the track title.
        Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, initialTrackIndex) + ")", "Show Track", title);
      }
    }
  }

  // Paused: the elapsed time starts blinking.
  final void startTimeBlink() {
    if (blinkTimer != null) blinkTimer.start();
  }

  final void stopTimeBlink() {
    // Stopping requires a known time view; it is made visible again so that the blinking never
    // leaves it hidden.
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }
}

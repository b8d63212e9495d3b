/*
 * Runs the screen for one podcast episode. It shows the episode's title, track number, date,
 * description and artist, and lets the user play, pause, stop, rewind, stream, download, cancel or
 * delete it. It binds two services in onStart and unbinds them in onStop. The audio service plays
 * a playlist. The cache service keeps downloads, statuses and positions per URL. Most methods
 * null-check both references because either may be unbound at any time. Three receivers registered
 * in onStart feed service broadcasts back through updateOptionItems, setStatus and the seek bar
 * helpers, and currentTrack selects the playlist item whose URL keys every cache lookup.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class Podcast17343_Episode extends SherlockActivity
{
  /**
   * Stays -1 until onCreate looks up this activity's index. A negative result makes the action bar
   * use the app name as its title.
   */
  int themeId = -1;
  /**
   * -1 means no track is loaded. It is set only by loadTrack once an item exists, and it is saved
   * under "Track" for recreation.
   */
  int currentTrack = -1;
  private ImageView backgroundImage;
  private boolean shareEnabled = false;
  /**
   * Starts as STREAM and is replaced in onStart from the preferences. The play button and context
   * item 15 play in this mode.
   */
  PlayMode playbackMode = PlayMode.STREAM;
  AudioService audioService;
  AudioCacheService cacheService;
  /**
   * serviceBound and cacheBound are set by the connection callbacks. They are cleared on
   * disconnect and in onStop.
   */
  boolean serviceBound;
  boolean cacheBound;
  boolean reserved;
  /**
   * The two pending flags are set when bindService is called and cleared only in onStop. This
   * keeps onStart from binding twice while a connection is still pending.
   */
  private boolean serviceBindPending;
  private boolean cacheBindPending;
  private Podcast17343_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast17343_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  private Podcast17343_Episode$AudioCacheServiceReceiver cacheReceiver;
  Playlist playlist;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the activity. The cache receiver uses it for the delayed status reset.
   */
  final Handler handler = new Handler();
  private PlayClickListener4 playClickListener = new PlayClickListener4(this, (byte) 0);
  private PauseClickListener3 pauseClickListener = new PauseClickListener3(this, (byte) 0);
  private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);
  private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
  private static boolean downloadsEnabled = true;
  private static ResourceLookup resourceIds = new ResourceLookup();
  /**
   * Drives PulseTask for the paused-time blink. startTimeBlink starts it; stopTimeBlink and
   * onDestroy stop it.
   */
  private ProgressTimer pulseAnimator = new ProgressTimer(new PulseTask(this));
  /**
   * A single shared instance. syncProgress posts it on the seek bar, and it then reposts itself
   * each second while playing.
   */
  Runnable progressUpdater = new ProgressUpdater2(this);
  /**
   * These four items are found in onCreateOptionsMenu. They stay null until the menu is first
   * built, so the update methods skip them until then.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Package access lets the receivers look up and cache the bar themselves.
   */
  ProgressBar downloadProgress;
  /**
   * Cleared in onStop together with statusText, so views are looked up again after a restart.
   * getSeekBar and syncProgress refill it.
   */
  SeekBar seekBar;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  /**
   * Caches the lookup. It returns null when the layout has no seek bar, and every caller checks
   * for that.
   */
  final SeekBar getSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return seekBar;
  }

  /**
   * Prefers the cache's status for the URL and falls back only when the cache is unbound or
   * reports NONE. For example, a track the cache marks as downloaded keeps that label when it
   * starts playing, instead of PLAYING.
   */
  final CacheStatus resolveState(String paramString, CacheStatus paramCacheStatus)
  {
    CacheStatus localCacheStatus = CacheStatus.NONE;
    if (cacheService != null) {
      localCacheStatus = cacheService.getStatus(paramString);
    }
    if (localCacheStatus == CacheStatus.NONE) {
      localCacheStatus = paramCacheStatus;
    }
    return localCacheStatus;
  }

  /**
   * Makes the given index the current track and fills every view from its item. It then brings
   * back the cache status, the saved position and the duration, and refreshes the goto and option
   * items. When the audio service is bound, it also sets the buttons and status from the player
   * state. With no playlist or no item at the index it returns at once, so currentTrack keeps its
   * old value. It is called from onCreate, onStart, onNewIntent, the goto menu item, track-change
   * broadcasts and the service connection.
   */
  void loadTrack(int paramInt)
  {
    if (playlist == null) {
      return;
    }
    AudioItem localAudioItem = playlist.getItem(paramInt);
    if (localAudioItem == null) {
      return;
    }
    // Must be set before the later calls, because getCurrentUrl, refreshStatus and the player
    // checks all read currentTrack.
    currentTrack = paramInt;
    String str1 = localAudioItem.getTitle();
    String str2 = localAudioItem.getDescription();
    String str3 = "";
    if (localAudioItem.getDate() != null) {
      if (localAudioItem.getDate().length() > 0)
      {
        // A date that DateParser cannot parse is shown as its raw string. A parsed date becomes a
        // relative span from now, with a minimum resolution of 60000 ms.
        Date localDate = DateParser.parse(localAudioItem.getDate());
        Date localDate2 = new Date();
        str3 = localAudioItem.getDate();
        if (localDate != null) {
          str3 = DateUtils.getRelativeTimeSpanString(localDate.getTime(), localDate2.getTime(), 60000L, 327680).toString();
        }
      }
    }
    TextView localTextView = (TextView)findViewById(R.id.title_text);
    if (localTextView != null) {
      localTextView.setText(str1);
    }
    localTextView = (TextView)findViewById(R.id.track_text);
    String str = null;
    if ((currentTrack != -1) && (playlist != null)) {
      // The track label counts from 1: currentTrack 0 in a 12-item playlist passes 1 and 12 to
      // x_of_y. Without a label, the view is hidden.
      str = getString(R.string.x_of_y, new Object[] { Integer.valueOf(currentTrack + 1), Integer.valueOf(playlist.size()) });
    }
    if (localTextView != null) {
      if (str != null)
      {
        localTextView.setText(str);
        localTextView.setVisibility(View.VISIBLE);
      }
      else
      {
        localTextView.setVisibility(View.GONE);
      }
    }
    localTextView = (TextView)findViewById(R.id.date_text);
    if ((str3 != null) && (str3.length() > 0))
    {
      if (localTextView != null)
      {
        localTextView.setText(str3);
        localTextView.setVisibility(View.VISIBLE);
      }
    }
    else if (localTextView != null) {
      localTextView.setVisibility(View.GONE);
    }
    localTextView = (TextView)findViewById(R.id.description_text);
    if (localTextView != null)
    {
      // A null description shows the no_description text, so the view is never left with the
      // previous track's text.
      if (str2 != null) {
        localTextView.setText(str2);
      } else {
        localTextView.setText(getString(R.string.no_description));
      }
    }
    TextView localTextView2 = (TextView)findViewById(R.id.artist_heading);
    View localView = findViewById(R.id.artist_line);
    TextView localTextView3 = (TextView)findViewById(R.id.artist_text);
    // A missing artist counts as empty. The heading, line and text are then hidden together, and
    // they are shown together otherwise.
    String str5 = localAudioItem.getArtist() != null ? localAudioItem.getArtist() : "";
    if (str5.length() > 0)
    {
      if (localTextView2 != null) {
        localTextView2.setVisibility(View.VISIBLE);
      }
      if (localView != null) {
        localView.setVisibility(View.VISIBLE);
      }
      if (localTextView3 != null)
      {
        localTextView3.setText(str5);
        localTextView3.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (localTextView2 != null) {
        localTextView2.setVisibility(View.GONE);
      }
      if (localView != null) {
        localView.setVisibility(View.GONE);
      }
      if (localTextView3 != null) {
        localTextView3.setVisibility(View.GONE);
      }
    }
    str = localAudioItem.getUri();
    // The cache status and the saved position come first. The player state handling below may then
    // overwrite both.
    refreshStatus(str);
    restoreSavedPosition(str);
    // The item's duration is in seconds, but the seek bar works in milliseconds: a duration of 90
    // sets a maximum of 90000. A duration of zero keeps the previous maximum and total time.
    if (localAudioItem.getDuration() > 0)
    {
      setTotalTime(TimeFormatter.formatSeconds(localAudioItem.getDuration()));
      if (getSeekBar() != null) {
        seekBar.setMax(localAudioItem.getDuration() * 1000);
      }
    }
    updateGotoItem();
    updateOptionItems();
    // Mirrors AudioServiceReceiver's state handling. A paused player starts the blink only when it
    // is paused on this very track.
    if (audioService != null)
    {
      updatePlayPauseButtons(audioService.isPlaying());
      PlayerState localPlayerState = audioService.getPlayerState();
      if (localPlayerState == PlayerState.Playing)
      {
        syncProgress();
        stopTimeBlink();
        setStatus(resolveState(getCurrentUrl(), CacheStatus.PLAYING));
      }
      else if (localPlayerState == PlayerState.Paused)
      {
        if (isServiceOnCurrentTrack())
        {
          startTimeBlink();
          setStatus(CacheStatus.PAUSED);
        }
        else
        {
          stopTimeBlink();
        }
      }
      else if (localPlayerState == PlayerState.Stopped)
      {
        resetProgress();
        stopTimeBlink();
        setStatus(resolveState(getCurrentUrl(), CacheStatus.STOPPED));
      }
      else if (localPlayerState == PlayerState.Preparing)
      {
        stopTimeBlink();
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(currentTrack);
          if ((localAudioItem != null) && (localAudioItem.isRemote()) && ((cacheService == null) || (!cacheService.isCached(localAudioItem.getUri())))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
    // Reports the shown track's title under the activity title that themeId resolves to.
    Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, themeId) + ")", "Show Track", str1);
  }

  /**
   * Always starts the service with the intent, so the PLAY request is delivered. It binds only
   * when not bound yet, marking the bind as pending until the callback; flag 1 is
   * Context.BIND_AUTO_CREATE. When already bound it just resyncs the seek bar.
   */
  void startAndBindService(Intent paramIntent)
  {
    startService(paramIntent);
    if (!serviceBound)
    {
      serviceBindPending = true;
      bindService(paramIntent, audioServiceConnection, 1);
    }
    else
    {
      syncProgress();
    }
  }

  /**
   * Adds the item in group 0 at order 0 only when the id is absent, so repeated calls with one id
   * leave a single entry.
   */
  private static void addMenuItem(ContextMenu paramContextMenu, int paramInt1, int paramInt2)
  {
    if (paramContextMenu.findItem(paramInt1) == null) {
      paramContextMenu.add(0, paramInt1, 0, paramInt2);
    }
  }

  /**
   * STOPPED and READY clear the status line instead of showing a label. Every other status shows
   * its own label.
   */
  void setStatus(CacheStatus paramCacheStatus)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      if ((paramCacheStatus == CacheStatus.STOPPED) || (paramCacheStatus == CacheStatus.READY)) {
        statusText.setText("");
      } else {
        statusText.setText(paramCacheStatus.getLabel(this));
      }
    }
  }

  // Stores the cache status, together with the player's position when the audio service is bound.
  final void saveCacheStatus(String paramString, CacheStatus paramCacheStatus)
  {
    // Nothing is stored without a URL, a bound cache and a loaded playlist.
    if ((paramString != null) && (cacheService != null) && (playlist != null))
    {
      int i = -1;
      if (audioService != null) {
        i = audioService.getPosition();
      }
      // -1 marks that no position is known. In that case only the status is written and the stored
      // position is kept.
      if (i != -1) {
        cacheService.setPositionAndStatus(paramString, i, paramCacheStatus);
      } else {
        cacheService.setStatus(paramString, paramCacheStatus);
      }
    }
  }

  /**
   * Starts the current track according to how it is stored. An asset or local file plays at once.
   * A remote item plays from the cache when cached; otherwise it streams in STREAM mode, or is
   * downloaded in any other mode if canDownload allows. Live streams, and items that are neither
   * remote, asset nor local, start nothing here. Nothing happens without a playlist or with an
   * invalid index.
   */
  void playWithMode(PlayMode paramPlayMode)
  {
    AudioItem localAudioItem;
    int i;
    Intent localIntent;
    if (playlist != null)
    {
      if (playlist.isValidIndex(currentTrack))
      {
        // The service is given this playlist before PLAY, so the track index in the intent refers
        // to the same list.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.refreshPlaylist();
          audioService.setActive(true);
        }
        localAudioItem = playlist.getItem(currentTrack);
        if (localAudioItem != null)
        {
          if ((!localAudioItem.isAsset()) && (!localAudioItem.isLocalFile()))
          {
            if (!localAudioItem.isLiveStream())
              if (localAudioItem.isRemote()) {
                if (cacheService != null) {
                  if (cacheService.isCached(localAudioItem.getUri()))
                  {
                    localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    localIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                    localIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    // The bar's progress, in milliseconds, is both sent as SEEK_TO and stored in
                    // the cache. Playback and the saved position then agree.
                    i = getSeekPosition();
                    localIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", i);
                    cacheService.setPosition(localAudioItem.getUri(), i);
                    // The label depends on what the service is already doing with this file. If it
                    // is streaming it, the status stays STREAMING even though a cached copy
                    // exists.
                    if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().getUri())) && (audioService.isStreaming())) {
                      setStatus(CacheStatus.STREAMING);
                    } else {
                      setStatus(CacheStatus.PLAYING);
                    }
                    startAndBindService(localIntent);
                  }
                  else
                  {
                    if (paramPlayMode == PlayMode.STREAM)
                    {
                      localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                      localIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                      localIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                      i = getSeekPosition();
                      localIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", i);
                      cacheService.setPosition(localAudioItem.getUri(), i);
                      // The mirror case: if the service is already playing this file locally,
                      // PLAYING is kept instead of STREAMING.
                      if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().getUri())) && (audioService.isPlayingLocalFile())) {
                        setStatus(CacheStatus.PLAYING);
                      } else {
                        setStatus(CacheStatus.STREAMING);
                      }
                      startAndBindService(localIntent);
                    }
                    else if (canDownload(localAudioItem.getUri()))
                    {
                      String str = localAudioItem.getUri();
                      // An empty URI starts no download and shows no message.
                      if ((str != null) && (str.length() > 0)) {
                        // Downloading needs writable external storage.
                        if (StorageChecker.isExternalStorageAvailable())
                        {
                          cacheService.setPosition(localAudioItem.getUri(), getSeekPosition());
                          // A false result from the cache service means the download did not
                          // start, and a toast reports it.
                          if (!cacheService.download(str, false, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                          }
                        }
                        else
                        {
                          Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                      }
                    }
                  }
                }
                else {
                  // A remote item cannot be played, streamed or downloaded without the cache
                  // service, so the user is told.
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
              }
          }
          else
          {
            // Assets and local files need no cache. Their position is stored only if the cache
            // service happens to be bound.
            localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            localIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
            localIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            i = getSeekPosition();
            localIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", i);
            if (cacheService != null) {
              cacheService.setPosition(localAudioItem.getUri(), i);
            }
            setStatus(CacheStatus.PLAYING);
            startAndBindService(localIntent);
          }
        }
      }
    }
  }

  /**
   * Shows either play or pause, never both; the 8 and 0 below are View.GONE and View.VISIBLE. When
   * the buttons container exists, its click listener is swapped too, so a tap on it pauses while
   * playing and plays otherwise.
   */
  void updatePlayPauseButtons(boolean paramBoolean)
  {
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      if (paramBoolean)
      {
        buttonsView.setOnClickListener(pauseClickListener);
        if (playButton != null) {
          playButton.setVisibility(View.GONE);
        }
        if (pauseButton != null) {
          pauseButton.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        buttonsView.setOnClickListener(playClickListener);
        if (playButton != null) {
          playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton != null) {
          pauseButton.setVisibility(View.GONE);
        }
      }
    }
    else
    {
      if (playButton != null) {
        playButton.setVisibility(paramBoolean ? 8 : 0);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(paramBoolean ? 0 : 8);
      }
    }
  }

  /**
   * False when no cache is bound, or when the URL is queued, downloading, downloaded or playing.
   * Any other status, NONE included, allows a download.
   */
  private boolean canDownload(String paramString)
  {
    boolean bool = false;
    if (cacheService != null)
    {
      CacheStatus localCacheStatus = cacheService.getStatus(paramString);
      if ((localCacheStatus != CacheStatus.QUEUED) && (localCacheStatus != CacheStatus.DOWNLOADING) && (localCacheStatus != CacheStatus.DOWNLOADED) && (localCacheStatus != CacheStatus.PLAYING)) {
        bool = true;
      }
    }
    return bool;
  }

  /**
   * True when the service is bound and holds the same playlist as this screen, whatever track it
   * is on. isServiceOnCurrentTrack adds the track index check.
   */
  private boolean isServicePlayingTrack()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * True only for QUEUED or DOWNLOADING. False without a cache service.
   */
  private boolean isDownloadPending(String paramString)
  {
    boolean bool = false;
    if (cacheService != null)
    {
      CacheStatus localCacheStatus = cacheService.getStatus(paramString);
      if ((localCacheStatus == CacheStatus.QUEUED) || (localCacheStatus == CacheStatus.DOWNLOADING)) {
        bool = true;
      }
    }
    return bool;
  }

  boolean isServiceOnCurrentTrack()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack);
  }

  /**
   * Empty or null input never matches, even when no track is loaded and the current URL is empty
   * too.
   */
  final boolean isCurrentFile(String paramString)
  {
    boolean bool = false;
    if ((paramString != null) && (paramString.length() > 0) && (paramString.equals(getCurrentUrl()))) {
      bool = true;
    }
    return bool;
  }

  /**
   * Acts only when the service plays this playlist at currentTrack. PAUSED is written to the cache
   * before the PAUSE intent is sent, so the stored status does not wait on the service.
   */
  final void pausePlayback()
  {
    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack))
    {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
      }
      Intent localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(localIntent);
    }
  }

  final void setStatusMessage(String paramString)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      statusText.setText(paramString);
    }
  }

  /**
   * The bar's progress in milliseconds, or 0 when the layout has no seek bar.
   */
  private int getSeekPosition()
  {
    int i = 0;
    if (getSeekBar() != null) {
      i = seekBar.getProgress();
    }
    return i;
  }

  /**
   * Leaves the status line unchanged when the cache service is unbound.
   */
  final void refreshStatus(String paramString)
  {
    if (cacheService != null) {
      setStatus(cacheService.getStatus(paramString));
    }
  }

  /**
   * Empty when no playlist or no item at the current index is loaded.
   */
  final String getCurrentUrl()
  {
    String str = "";
    if (playlist != null) {
      AudioItem localAudioItem = playlist.getItem(currentTrack);
      if (localAudioItem != null) {
        str = localAudioItem.getUri();
      }
    }
    return str;
  }

  /**
   * With 0 or no entry saved, the bar goes back to the start.
   */
  final void restoreSavedPosition(String paramString)
  {
    // Without a bound cache service, the bar keeps whatever it shows.
    if (cacheService != null)
    {
      int i = cacheService.getPosition(paramString);
      if (i > 0) {
        if (getSeekBar() != null)
        {
          seekBar.setProgress(i);
          setCurrentTime(TimeFormatter.formatMillis(i));
        }
      } else {
        resetProgress();
      }
    }
  }

  /**
   * Shows the goto item when the service is bound, a track is shown, the service holds this
   * playlist, and its current index differs from the shown track. For example, the service is on
   * index 3 while the screen shows 5. The menu is invalidated only when visibility really changes,
   * so frequent broadcasts cause no extra rebuilds.
   */
  final void updateGotoItem()
  {
    if (gotoTrackItem != null)
    {
      boolean visible = gotoTrackItem.isVisible();
      boolean bool = false;
      if ((audioService != null) && (currentTrack != -1) && (isServicePlayingTrack()) && ((playlist == null) || (playlist.getCurrentIndex() != currentTrack))) {
        bool = true;
      }
      if (visible != bool)
      {
        gotoTrackItem.setVisible(bool);
        invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String paramString)
  {
    if (totalTimeText == null) {
      totalTimeText = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeText != null) {
      totalTimeText.setText(paramString);
    }
  }

  /**
   * Sets the download, cancel and delete visibilities from the cache state. It invalidates the
   * menu once, and only if any item changed. Download needs a remote, uncached item that
   * canDownload allows. Cancel needs that item to be DOWNLOADING. Delete needs the URL to be
   * cached. Without a cache or a playlist, all three are hidden.
   */
  final void updateOptionItems()
  {
    boolean changed = false;
    if ((cacheService != null) && (playlist != null))
    {
      String str = getCurrentUrl();
      AudioItem localAudioItem = playlist.getItem(currentTrack);
      boolean downloadable = (localAudioItem != null) && (localAudioItem.isRemote()) && (!cacheService.isCached(str));
      if (downloadItem != null)
      {
        boolean visible = downloadItem.isVisible();
        boolean show = (downloadable) && (canDownload(str));
        if (visible != show)
        {
          downloadItem.setVisible(show);
          changed = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();
        boolean show = (downloadable) && (cacheService != null) && (cacheService.getStatus(str) == CacheStatus.DOWNLOADING);
        if (visible != show)
        {
          cancelDownloadItem.setVisible(show);
          changed = true;
        }
      }
      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        boolean show = (cacheService.isCached(getCurrentUrl()));
        if (visible != show)
        {
          deleteItem.setVisible(show);
          changed = true;
        }
      }
    }
    else
    {
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        changed = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed) {
      invalidateOptionsMenu();
    }
  }

  final void setCurrentTime(String paramString)
  {
    if (currentTimeText == null) {
      currentTimeText = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeText != null) {
      currentTimeText.setText(paramString);
    }
  }

  /**
   * Same lazy lookup as getSeekBar. It puts both the bar and the time label back at zero.
   */
  final void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Always looks the seek bar up again. When the service is prepared and on this track, it shows
   * the live position and duration; otherwise it shows the position stored in the cache. It then
   * reattaches the seek listener and sets play or pause from whether this track is the one
   * playing. Without a bound audio service it changes nothing.
   */
  final void syncProgress()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((seekBar != null) && (audioService != null))
    {
      // Used as a flag: 1 when the service holds this playlist at currentTrack, 0 otherwise. Both
      // the position choice and the button state depend on it.
      int i = 0;
      if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        if (audioService.getTrackIndex() == currentTrack) {
          i = 1;
        }
      }
      int j;
      if ((audioService.isPrepared()) && (i != 0))
      {
        // The service's duration is already in milliseconds. It replaces the seconds-times-1000
        // maximum set by loadTrack.
        seekBar.setMax(audioService.getDuration());
        j = audioService.getPosition();
        if (j > 0)
        {
          seekBar.setProgress(j);
          setCurrentTime(TimeFormatter.formatMillis(j));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        j = audioService.getDuration();
        if (j > 0) {
          setTotalTime(TimeFormatter.formatMillis(j));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Posted on the seek bar's own queue. ProgressUpdater2 then reposts itself each second
          // for as long as the service is playing.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        AudioItem localAudioItem = null;
        if (playlist != null) {
          localAudioItem = playlist.getItem(currentTrack);
        }
        if ((cacheService != null) && (localAudioItem != null))
        {
          j = cacheService.getPosition(localAudioItem.getUri());
          if (j > 0)
          {
            seekBar.setProgress(j);
            setCurrentTime(TimeFormatter.formatMillis(j));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
        {
          // Without a cache or an item, only the bar is zeroed; the time label keeps its text.
          seekBar.setProgress(0);
        }
      }
      // A new listener is attached on each sync. It acts only on user drags.
      seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
      boolean bool;
      if ((audioService.isPlaying()) && (i != 0)) {
        bool = true;
      } else {
        bool = false;
      }
      updatePlayPauseButtons(bool);
    }
  }

  /**
   * Does nothing when no pulse animator exists.
   */
  final void startTimeBlink()
  {
    if (pulseAnimator != null) {
      pulseAnimator.start();
    }
  }

  /**
   * Needs the time label to have been looked up already; before that, the pulse is not stopped.
   */
  final void stopTimeBlink()
  {
    if ((pulseAnimator != null) && (currentTimeText != null))
    {
      pulseAnimator.stop();
      // The label is made visible again in case the blink left it hidden.
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed()
  {
    // The activity always finishes on back, after the lifecycle tracker is told.
    LifecycleTracker.onBackPressed(this);
    finish();
  }

  /**
   * Handles ids 11 to 19, the ones onCreateContextMenu adds. Download and delete go straight to a
   * bound cache service. Without one, the same request is sent as a DOWNLOAD or DELETE intent. Ids
   * 11 and 12 differ only in the last download argument and the AUTOPLAY extra, true for 11 and
   * false for 12. Any other id goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem paramMenuItem)
  {
    boolean bool = true;
    Intent localIntent;
    switch (paramMenuItem.getItemId())
    {
    default:
      bool = super.onContextItemSelected(paramMenuItem);
      break;
    case 11:
      if (cacheService != null)
      {
        cacheService.download(getCurrentUrl(), false, true);
      }
      else
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
        startService(localIntent);
      }
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast17343");
      break;
    case 12:
      if (cacheService != null)
      {
        cacheService.download(getCurrentUrl(), false, false);
      }
      else
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
        startService(localIntent);
      }
      break;
    case 13:
      // Cancelling needs a bound cache service; without one the item does nothing.
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUrl());
      }
      break;
    case 14:
      // Item 14 always streams, whatever the preference. Item 15 uses playbackMode.
      playWithMode(PlayMode.STREAM);
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast17343");
      break;
    case 15:
      playWithMode(playbackMode);
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast17343");
      break;
    case 16:
      if (isServiceOnCurrentTrack()) {
        pausePlayback();
      }
      break;
    case 17:
      if (isServicePlayingTrack())
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(localIntent);
      }
      break;
    // Rewind seeks the service to 0 and zeroes the stored position of the playlist's current item,
    // which may not be the shown track. The bar is reset only when the service is on the shown
    // track.
    case 18:
      if (isServicePlayingTrack())
      {
        audioService.seekTo(0);
        if ((cacheService != null) && (playlist != null))
        {
          AudioItem localAudioItem = playlist.getCurrentItem();
          if (localAudioItem != null) {
            cacheService.setPosition(localAudioItem.getUri(), 0);
          }
        }
        if ((getSeekBar() != null) && (isServiceOnCurrentTrack()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    case 19:
      if (cacheService != null)
      {
        cacheService.delete(getCurrentUrl());
      }
      else
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
        startService(localIntent);
      }
      break;
    }
    return bool;
  }

  /**
   * Inflates the layout and attaches the play, pause and buttons views to their click listeners
   * and to the context menu. It sets the action bar title from this activity's index, or the app
   * name when none is found, loads the background image, and reads back currentTrack. Service
   * binding and receiver registration are left to onStart.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.podcast_episode_podcast17343);
    Analytics.init(this);
    TextView localTextView = (TextView)findViewById(R.id.status_text);
    if (localTextView != null) {
      try
      {
        localTextView.setTextColor(ColorParser.parseColor("#bebebe"));
      }
      catch (IllegalArgumentException localIllegalArgumentException)
      {
        // an unparsable color leaves the default text color
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // The lookup runs once, because themeId keeps its value after it is set.
    if (themeId == -1) {
      themeId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17343");
    }
    ActionBar localActionBar = getSupportActionBar();
    if (localActionBar != null)
    {
      ActionBarHelper.setHomeButton(localActionBar, true, resourceIds.getDrawableId(this, "button_grid"));
      if (themeId >= 0) {
        ActionBarHelper.setTitle(localActionBar, ActionBarHelper.getActivityTitle(this, themeId));
      } else {
        ActionBarHelper.setTitle(localActionBar, getString(R.string.app_name));
      }
    }
    backgroundImage = ((ImageView)findViewById(R.id.background_image));
    if (backgroundImage != null) {
      BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17343_background_image);
    }
    View localView = findViewById(R.id.background_frosting);
    if (localView != null) {
      localView.setBackgroundColor(2134061875);
    }
    if (paramBundle != null)
    {
      // Pairs with onSaveInstanceState. Bundle.getInt gives 0 when the key is absent.
      currentTrack = paramBundle.getInt("Track");
      if ((playlist != null) && (currentTrack != -1)) {
        loadTrack(currentTrack);
      }
    }
    if ((playlist != null) && (currentTrack == -1))
    {
      Intent localIntent = getIntent();
      if (localIntent != null)
      {
        // A missing extra gives -1, which loadTrack rejects when the playlist has no item for it.
        int i = localIntent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast17343_PlaylistManager.getCurrentPlaylist();
        loadTrack(i);
      }
    }
    LifecycleTracker.onCreate(this);
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
  }

  /**
   * Builds the play button's context menu from the cache and player state. Nothing is added unless
   * both the cache service and a playlist are present. A remote, uncached item offers download,
   * cancel, stream, pause and stop as their states allow. A missing, non-remote or cached item
   * offers play, pause and stop instead. Rewind appears when the bar is past 0, and delete appears
   * when the file is cached.
   */
  @Override
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
    super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
    if (paramContextMenu == null) {
      return;
    }
    paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    int i = 0;
    CacheStatus localCacheStatus;
    Object localObject;
    if ((cacheService != null) && (playlist != null))
    {
      localObject = playlist.getItem(currentTrack);
      // Used as a flag: 1 when the item needs no download, because it is missing, not remote or
      // already cached.
      if ((localObject == null) || (!((AudioItem)localObject).isRemote()) || (cacheService.isCached(getCurrentUrl()))) {
        i = 1;
      }
      if (i == 0)
      {
        if (downloadsEnabled) {
          if (canDownload(getCurrentUrl()))
          {
            addMenuItem(paramContextMenu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(paramContextMenu, 12, R.string.audio_context_menu_download);
          }
        }
        if (isDownloadPending(getCurrentUrl())) {
          addMenuItem(paramContextMenu, 13, R.string.audio_context_menu_cancel_download);
        }
        localCacheStatus = CacheStatus.NONE;
        if (cacheService != null) {
          localCacheStatus = cacheService.getStatus(getCurrentUrl());
        }
        i = 0;
        // Stream is offered only when the status is none of STREAMING, DOWNLOADING, DOWNLOADED,
        // PLAYING or PAUSED.
        if ((cacheService != null) && (localCacheStatus != CacheStatus.STREAMING) && (localCacheStatus != CacheStatus.DOWNLOADING) && (localCacheStatus != CacheStatus.DOWNLOADED) && (localCacheStatus != CacheStatus.PLAYING) && (localCacheStatus != CacheStatus.PAUSED)) {
          i = 1;
        }
        if (i != 0) {
          addMenuItem(paramContextMenu, 14, R.string.audio_context_menu_stream);
        }
        if ((isServiceOnCurrentTrack()) && (audioService.isPlaying())) {
          addMenuItem(paramContextMenu, 16, R.string.audio_context_menu_pause);
        }
        if ((isServiceOnCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addMenuItem(paramContextMenu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (audioService != null)
      {
        // Play is offered unless this very track is playing now, for example when the service is
        // on another track or is paused.
        if ((!isServiceOnCurrentTrack()) || (!audioService.isPlaying())) {
          addMenuItem(paramContextMenu, 15, R.string.audio_context_menu_play);
        }
        if ((isServiceOnCurrentTrack()) && (audioService.isPlaying())) {
          addMenuItem(paramContextMenu, 16, R.string.audio_context_menu_pause);
        }
        if ((isServiceOnCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addMenuItem(paramContextMenu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if ((!isServiceOnCurrentTrack()) || (!audioService.isPlaying()))
      {
        addMenuItem(paramContextMenu, 15, R.string.audio_context_menu_play);
      }
      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        addMenuItem(paramContextMenu, 18, R.string.audio_context_menu_rewind);
      }
      if (cacheService.isCached(getCurrentUrl())) {
        addMenuItem(paramContextMenu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Dialog id 0 is built by DialogFactory and filled in by onPrepareDialog; other ids go to the
   * superclass.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 0:
      localDialog = DialogFactory.createDialog(this);
      break;
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  /**
   * Keeps references to the goto, download, cancel and delete items for the later visibility
   * updates. It builds the share intent only when sharing is enabled, and otherwise removes the
   * share item.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getSupportMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_episode_options_menu, paramMenu);
    gotoTrackItem = paramMenu.findItem(R.id.goto_current_track);
    downloadItem = paramMenu.findItem(R.id.download);
    cancelDownloadItem = paramMenu.findItem(R.id.cancel_download);
    deleteItem = paramMenu.findItem(R.id.delete);
    if (shareEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        ShareActionProvider localShareActionProvider = (ShareActionProvider)localMenuItem.getActionProvider();
        if (localShareActionProvider != null)
        {
          localShareActionProvider.setShareHistoryFileName("share_history.xml");
          String str2 = "";
          String str1 = getTitle().toString();
          if (playlist != null)
          {
            AudioItem localAudioItem = playlist.getItem(currentTrack);
            if (localAudioItem != null)
            {
              String str4 = localAudioItem.getTitle();
              String str5 = localAudioItem.getArtist();
              String str6 = localAudioItem.getAlbum();
              String str3 = localAudioItem.getDate();
              // Worked example: title T with artist A, album B and a parsable date D gives "T (A,
              // B, D)". Album and date alone give "T (B, D)". Date alone gives "T (D)". No artist,
              // album or date leaves just "T". The URI is then appended after a space.
              boolean hasAuthor = (str5 != null) && (str5.length() > 0);
              boolean hasAlbum = (str6 != null) && (str6.length() > 0);
              boolean hasDate = (str3 != null) && (str3.length() > 0);
              Date localDate;
              if ((hasAuthor) || (hasAlbum) || (hasDate))
              {
                String str7 = str4 + " (";
                if (hasAuthor)
                {
                  str7 = str7 + str5;
                  if (hasAlbum) {
                    str7 = str7 + ", " + str6;
                  }
                  if (hasDate)
                  {
                    localDate = DateParser.parse(str3);
                    if (localDate != null) {
                      str7 = str7 + ", " + DateUtils.formatDateTime(this, localDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
                else if (hasAlbum)
                {
                  str7 = str7 + str6;
                  if (hasDate)
                  {
                    localDate = DateParser.parse(str3);
                    if (localDate != null) {
                      str7 = str7 + ", " + DateUtils.formatDateTime(this, localDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
                if ((hasDate) && (!hasAuthor) && (!hasAlbum))
                {
                  localDate = DateParser.parse(str3);
                  if (localDate != null) {
                    str7 = str7 + DateUtils.formatDateTime(this, localDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                str4 = str7 + ")";
              }
              str2 = str4 + " " + localAudioItem.getUri();
            }
          }
          else
          {
            // With no playlist, the shared text is the activity title.
            str2 = str1;
          }
          Intent localIntent = new Intent("android.intent.action.SEND");
          localIntent.setType("text/plain");
          localIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] { str2 }));
          localShareActionProvider.setShareIntent(localIntent);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // Common items are added after the share item is handled, so they are never removed by the
    // branch above.
    ActionBarHelper.addCommonMenuItems(localMenuInflater, paramMenu);
    return super.onCreateOptionsMenu(paramMenu);
  }

  /**
   * Stops the blink before teardown. After super.onDestroy, it drops the background image's
   * drawables and the view reference.
   */
  @Override
  protected void onDestroy()
  {
    LifecycleTracker.onDestroy(this);
    if (pulseAnimator != null) {
      pulseAnimator.stop();
    }
    super.onDestroy();
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * Adopts the playlist manager's current playlist when there is one. It loads the TRACK_INDEX
   * from the new intent only when the extra is present.
   */
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      setIntent(paramIntent);
      Playlist localPlaylist = Podcast17343_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist != null) {
        playlist = localPlaylist;
      }
      int i = paramIntent.getIntExtra("TRACK_INDEX", -1);
      if (i != -1) {
        loadTrack(i);
      }
    }
  }

  /**
   * The download, cancel, rewind, delete and stop items mirror the matching context menu cases.
   * Goto loads the playlist's current index, or shows a toast when there is none or there is no
   * playlist. Unknown ids go to ActionBarHelper first and then to the superclass. False is
   * returned only when neither handles the id.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = true;
    Intent localIntent;
    switch (paramMenuItem.getItemId())
    {
    default:
      if ((!ActionBarHelper.handleMenuItem(this, paramMenuItem)) && (!super.onOptionsItemSelected(paramMenuItem))) {
        bool = false;
      }
      break;
    case R.id.preferences:
      localIntent = new Intent(this, PodcastPreferences.class);
      startActivity(localIntent);
      break;
    case R.id.download:
      if (cacheService != null)
      {
        cacheService.download(getCurrentUrl(), false, false);
      }
      else
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
        startService(localIntent);
      }
      break;
    case R.id.cancel_download:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUrl());
      }
      break;
    case R.id.goto_current_track:
      int i;
      if (playlist != null)
      {
        i = playlist.getCurrentIndex();
        if (i != -1) {
          loadTrack(i);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.rewind:
      if (isServicePlayingTrack())
      {
        audioService.seekTo(0);
        if ((cacheService != null) && (playlist != null))
        {
          AudioItem localAudioItem = playlist.getCurrentItem();
          if (localAudioItem != null) {
            cacheService.setPosition(localAudioItem.getUri(), 0);
          }
        }
        if ((getSeekBar() != null) && (isServiceOnCurrentTrack()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    case R.id.delete:
      if (cacheService != null)
      {
        cacheService.delete(getCurrentUrl());
      }
      else
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        localIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
        startService(localIntent);
      }
      break;
    case R.id.stop:
      if (isServicePlayingTrack())
      {
        localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(localIntent);
      }
      break;
    }
    return bool;
  }

  @Override
  protected void onPause()
  {
    LifecycleTracker.onPause(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 0) {
      DialogFactory.prepareDialog(paramDialog);
    }
  }

  /**
   * Recomputes every visibility each time the menu is prepared, while updateOptionItems changes
   * only what differs. Goto is shown when the service holds this playlist and its current index is
   * set and differs from the shown track. Cancel here covers QUEUED as well as DOWNLOADING,
   * through isDownloadPending. With downloadsEnabled false, all three cache items are hidden.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    if (gotoTrackItem != null) {
      if ((playlist != null) && (audioService != null))
      {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        int k = playlist.getCurrentIndex();
        gotoTrackItem.setVisible((bool) && (k != -1) && (k != currentTrack));
      }
      else
      {
        gotoTrackItem.setVisible(false);
      }
    }
    if ((downloadsEnabled) && (cacheService != null) && (playlist != null))
    {
      String str = getCurrentUrl();
      AudioItem localAudioItem = playlist.getItem(currentTrack);
      boolean downloadable = (localAudioItem != null) && (localAudioItem.isRemote()) && (!cacheService.isCached(str));
      if (downloadItem != null) {
        downloadItem.setVisible((downloadable) && (canDownload(str)));
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible((downloadable) && (isDownloadPending(str)));
      }
      if (deleteItem != null) {
        deleteItem.setVisible((cacheService.isCached(getCurrentUrl())));
      }
    }
    else
    {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    LifecycleTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    // Read back in onCreate, so a recreated screen reopens the same track.
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("Track", currentTrack);
  }

  /**
   * Gets the shared playlist if none is held, then reloads the shown track or the intent's
   * TRACK_INDEX. It reads the play mode and binds both services unless they are bound or pending.
   * It registers each of the three receivers once and then syncs the seek bar. onStop undoes each
   * step and nulls the receivers, so the next onStart registers fresh ones.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    LifecycleTracker.onStart(this);
    if (playlist == null)
    {
      playlist = Podcast17343_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast17343_PlaylistManager.getCurrentPlaylist();
    }
    int i;
    if (playlist != null)
    {
      if (currentTrack != -1)
      {
        loadTrack(currentTrack);
      }
      else
      {
        Intent localIntent = getIntent();
        if (localIntent != null)
        {
          i = localIntent.getIntExtra("TRACK_INDEX", -1);
          if (i != -1) {
            loadTrack(i);
          }
        }
      }
    }
    playbackMode = PodcastPreferences.getPlayMode(this);
    if ((!serviceBound) && (!serviceBindPending))
    {
      serviceBindPending = true;
      Intent localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
      localIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
      // The audio service is bound but not started here; flag 1 is Context.BIND_AUTO_CREATE, so
      // binding alone creates it.
      bindService(localIntent, audioServiceConnection, 1);
    }
    if ((!cacheBound) && (!cacheBindPending))
    {
      cacheBindPending = true;
      bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, 1);
    }
    IntentFilter localIntentFilter;
    if (audioServiceReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
      // Intents without categories still match this filter, because only the categories an intent
      // carries must be in the filter.
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new Podcast17343_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (fileDownloaderReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      fileDownloaderReceiver = new Podcast17343_Episode$FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, localIntentFilter);
      }
    }
    if (cacheReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new Podcast17343_Episode$AudioCacheServiceReceiver(this);
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, localIntentFilter);
      }
    }
    // Does nothing until the audio service is bound. The connection callback calls it again once
    // binding completes.
    syncProgress();
    Analytics.trackScreen(this, "Podcast Episode");
  }

  /**
   * Saves the podcast's cache file through the bound service, or through a SAVE_CACHE intent when
   * unbound. It then unbinds both connections and unregisters every receiver. Finally it drops the
   * cached status and seek bar views, so onStart starts again from scratch.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    Intent localIntent;
    if (cacheService != null)
    {
      cacheService.saveCache("Podcast17343_cache.dat");
    }
    else
    {
      localIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      localIntent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17343_cache.dat");
      startService(localIntent);
    }
    // A pending bind is unbound too, because bindService was already called for it.
    if ((serviceBound) || (serviceBindPending))
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
      audioService = null;
    }
    if ((cacheBound) || (cacheBindPending))
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindPending = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null)
    {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Only these two views are dropped; the buttons and time labels keep their cached references.
    statusText = null;
    seekBar = null;
    LifecycleTracker.onStop(this);
    Analytics.endSession(this);
  }

  public static class PlayClickListener4 implements View.OnClickListener
  {
    final Podcast17343_Episode episode;

    public PlayClickListener4(Podcast17343_Episode paramEpisode, byte unused)
    {
      episode = paramEpisode;
    }

    /**
     * A click plays in the preferred mode and reports a Play event.
     */
    public void onClick(View paramView)
    {
      episode.playWithMode(episode.playbackMode);
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast17343");
    }
  }

  public static class PauseClickListener3 implements View.OnClickListener
  {
    final Podcast17343_Episode episode;

    public PauseClickListener3(Podcast17343_Episode paramEpisode, byte unused)
    {
      episode = paramEpisode;
    }

    public void onClick(View paramView)
    {
      // pausePlayback itself checks that the service is on this track, so a click elsewhere does
      // nothing.
      episode.pausePlayback();
    }
  }

  // Blinks the elapsed time while playback is paused; reserved is the blink phase.
  public static class PulseTask implements Runnable
  {
    final Podcast17343_Episode episode;

    public PulseTask(Podcast17343_Episode paramEpisode)
    {
      episode = paramEpisode;
    }

    public void run()
    {
      if (episode.currentTimeText != null)
      {
        // Each run flips the label: with reserved true it is shown, with false it is hidden, and
        // then the flag is toggled.
        episode.currentTimeText.setVisibility(episode.reserved ? View.VISIBLE : View.INVISIBLE);
        episode.reserved = !episode.reserved;
      }
    }
  }

  // Moves the seek bar to the service position, again every second while playing.
  public static class ProgressUpdater2 implements Runnable
  {
    final Podcast17343_Episode episode;

    public ProgressUpdater2(Podcast17343_Episode paramEpisode)
    {
      episode = paramEpisode;
    }

    public void run()
    {
      if ((episode.seekBar != null) && (episode.audioService != null)
          && ((episode.audioService.isPlaying()) || (episode.audioService.isPaused())))
      {
        // The bar is moved only when the service is on the shown track. The loop still reschedules
        // while playing, so updates continue if that track is shown again.
        if (episode.isServiceOnCurrentTrack())
        {
          int position = episode.audioService.getPosition();
          if (position > 0)
          {
            episode.seekBar.setProgress(position);
            episode.setCurrentTime(TimeFormatter.formatMillis(position));
          }
          else
          {
            episode.seekBar.setProgress(0);
            episode.setCurrentTime("0:00");
          }
        }
        // Rescheduling stops once the player is paused or stopped. syncProgress starts the loop
        // again.
        if (episode.audioService.isPlaying()) {
          episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
        }
      }
    }
  }

  // A drag seeks the player when it is on this track; the time and the cached position follow.
  public static class SeekBarListener implements SeekBar.OnSeekBarChangeListener
  {
    final Podcast17343_Episode episode;

    public SeekBarListener(Podcast17343_Episode paramEpisode)
    {
      episode = paramEpisode;
    }

    public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
    {
      // Only user drags act. setProgress calls made by this class arrive with false, so the
      // updater's own moves do not seek the player.
      if (paramBoolean)
      {
        if (episode.isServiceOnCurrentTrack()) {
          // Progress is in milliseconds, the unit seekTo receives.
          episode.audioService.seekTo(paramInt);
        }
        episode.setCurrentTime(TimeFormatter.formatMillis(paramInt));
        if (episode.cacheService != null) {
          episode.cacheService.setPosition(episode.getCurrentUrl(), paramInt);
        }
      }
    }

    public void onStartTrackingTouch(SeekBar paramSeekBar)
    {
    }

    public void onStopTrackingTouch(SeekBar paramSeekBar)
    {
    }
  }

  public static class AudioServiceConnection2 implements ServiceConnection
  {
    final Podcast17343_Episode episode;

    public AudioServiceConnection2(Podcast17343_Episode paramEpisode)
    {
      episode = paramEpisode;
    }

    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder must be a ServiceBinder. serviceBound is set only when it yields a service.
      episode.audioService = (AudioService)((ServiceBinder)paramIBinder).getService();
      if (episode.audioService != null)
      {
        episode.serviceBound = true;
        // Syncs the seek bar and buttons as soon as the service is available, before the playlists
        // are reconciled.
        episode.syncProgress();
        if (episode.playlist != null)
        {
          // An empty service takes this playlist; the same playlist is adopted; a different one
          // is replaced only when it is not preparing, playing or paused.
          Playlist localPlaylist = episode.audioService.getPlaylist();
          if ((localPlaylist == null) || (localPlaylist.size() == 0))
          {
            episode.audioService.setPlaylist(episode.playlist);
            episode.audioService.refreshPlaylist();
          }
          else if (episode.playlist.isSamePlaylist(localPlaylist))
          {
            episode.playlist = localPlaylist;
          }
          else if ((localPlaylist.getPlayerState() != PlayerState.Preparing)
              && (localPlaylist.getPlayerState() != PlayerState.Playing)
              && (localPlaylist.getPlayerState() != PlayerState.Paused))
          {
            episode.audioService.setPlaylist(episode.playlist);
            episode.audioService.refreshPlaylist();
          }
          // Rebuilds the menu so the goto and cache items reflect the bound service.
          episode.invalidateOptionsMenu();
          // Paused on this very track: the elapsed time blinks.
          if ((episode.playlist.getCurrentIndex() == episode.currentTrack)
              && (episode.audioService.getPlayerState() == PlayerState.Paused))
          {
            AudioItem localAudioItem = episode.playlist.getCurrentItem();
            if ((localAudioItem != null) && (localAudioItem.isSameAs(episode.audioService.getCurrentItem()))) {
              episode.startTimeBlink();
            }
          }
        }
        else
        {
          // Without a playlist of its own, the screen takes the service's playlist when it plays
          // podcasts and names this activity class.
          Playlist localPlaylist = episode.audioService.getPlaylist();
          if ((localPlaylist != null) && (localPlaylist.size() > 0) && (episode.audioService.getPlayerType() == 2))
          {
            // The service's playlist is taken when its class name equals this activity's class
            // name, or when this class name contains the playlist's title.
            String str = episode.getClass().getName();
            if ((str.equals(localPlaylist.getClassName())) || (str.contains(localPlaylist.getTitle())))
            {
              episode.playlist = localPlaylist;
              episode.loadTrack(episode.playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      // References are cleared so the null checks elsewhere treat the audio service as gone.
      episode.serviceBound = false;
      episode.audioService = null;
    }
  }

  // Loads the podcast's cache file, then restores the track's cache status and saved position.
  public static class AudioCacheServiceConnection implements ServiceConnection
  {
    final Podcast17343_Episode episode;

    public AudioCacheServiceConnection(Podcast17343_Episode paramEpisode)
    {
      episode = paramEpisode;
    }

    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder must be a ServiceBinder.
      episode.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).getService();
      episode.cacheBound = true;
      if (episode.cacheService != null)
      {
        episode.cacheService.requestCache("Podcast17343_cache.dat");
        if (episode.playlist != null)
        {
          AudioItem localAudioItem = episode.playlist.getItem(episode.currentTrack);
          if (localAudioItem != null)
          {
            // Restores the cache status for the shown track as soon as the cache is reachable.
            episode.refreshStatus(localAudioItem.getUri());
            // A live position from the service is not overwritten.
            if (!episode.isServiceOnCurrentTrack()) {
              episode.restoreSavedPosition(localAudioItem.getUri());
            }
          }
          // Runs even when no item is shown, so the menu items are hidden or set from the fresh
          // cache.
          episode.updateOptionItems();
        }
      }
    }

    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Clearing the reference makes the cache-dependent methods fall back to their unbound
      // behaviour.
      episode.cacheBound = false;
      episode.cacheService = null;
    }
  }
}

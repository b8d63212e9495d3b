/*
 * Passes audio cache broadcasts to the episode screen it was built with, and acts only on those
 * about the file the screen shows. Each branch tells an action apart by its string. Most branches
 * then need a non-empty URI extra equal to the episode's current URL, or the broadcast is dropped.
 * A matching broadcast updates the status line, the option menu items and the download bar. When a
 * finished download carries the autoplay flag, it also starts playback through the audio service.
 * The receiver reads and writes the episode's fields directly, so the episode's state and views
 * are shared between the two.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17343_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
  /**
   * The screen that every branch reads and changes. It is set once in the constructor and is also
   * reached by StatusResetTask2.
   */
  final Podcast17343_Episode episode;

  public Podcast17343_Episode$AudioCacheServiceReceiver(Podcast17343_Episode paramPodcast17343_Episode)
  {
    episode = paramPodcast17343_Episode;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str2 = paramIntent.getAction();
    String str1;
    // A cache load is matched by file name, not by URI. Only the podcast's own cache file
    // refreshes the menu, so loads of other cache files are ignored.
    if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(str2))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
      if ((str1 != null) && (str1.equals("Podcast17343_cache.dat"))) {
        episode.updateOptionItems();
      }
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(str2))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      // The same guard appears in each branch below. getCurrentUrl returns an empty string when no
      // track is loaded, and the length check keeps an empty extra from matching that.
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl()))) {
        episode.updateOptionItems();
      }
    }
    else if (("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(str2)) || ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str2)))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl())))
      {
        // The bar is looked up lazily and cached on the episode. It stays null if the layout has
        // no such view, which the next check allows for.
        if (episode.downloadProgress == null) {
          episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateOptionItems();
        // The autoplay flag comes from the download request. Without it, the track is only marked
        // and stored as DOWNLOADED.
        if (paramIntent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false))
        {
          Intent localIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
          // The status is shown and stored as PLAYING before the service is asked to play. The
          // PLAY intent carries the same track index and player type extras that playWithMode
          // sends.
          episode.setStatus(CacheStatus.PLAYING);
          episode.saveCacheStatus(str1, CacheStatus.PLAYING);
          localIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.currentTrack);
          localIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
          // Starts the service in every case, but binds it only if the screen is not bound yet.
          episode.startAndBindService(localIntent);
        }
        else
        {
          episode.setStatus(CacheStatus.DOWNLOADED);
          episode.saveCacheStatus(str1, CacheStatus.DOWNLOADED);
        }
      }
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(str2))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl())))
      {
        // The deleted notice replaces the status line for 4500 ms. After that, StatusResetTask2
        // puts back the player state or the cache status.
        episode.setStatusMessage(paramContext.getString(R.string.status_deleted));
        if (episode.handler != null) {
          episode.handler.postDelayed(new StatusResetTask2(this), 4500L);
        }
        Toast.makeText(episode, paramContext.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(str2))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl())))
      {
        episode.setStatus(CacheStatus.CANCELLED);
        episode.updateOptionItems();
      }
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(str2))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl())))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
        // A missing or empty error text falls back to the generic ERROR status label.
        if ((str3 != null) && (str3.length() > 0)) {
          episode.setStatusMessage(paramContext.getString(R.string.error_message, new Object[] { str3 }));
        } else {
          episode.setStatus(CacheStatus.ERROR);
        }
        episode.updateOptionItems();
      }
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(str2))
    {
      // This action names its file in the FILE extra instead of FROM_URI, but it is still compared
      // with the current URL.
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl())))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
        if (str3 != null)
        {
          // The STATUS extra must be the exact name of a CacheStatus constant. Enum.valueOf throws
          // IllegalArgumentException for any other string.
          CacheStatus localCacheStatus = CacheStatus.valueOf(str3);
          episode.setStatus(localCacheStatus);
          episode.updateOptionItems();
        }
      }
    }
  }

  // Shows the player's state again, or else the cache status, once the deleted notice has shown.
  static class StatusResetTask2 implements Runnable
  {
    /**
     * The receiver whose episode field gives the screen to update.
     */
    final Podcast17343_Episode$AudioCacheServiceReceiver receiver;

    StatusResetTask2(Podcast17343_Episode$AudioCacheServiceReceiver paramReceiver)
    {
      receiver = paramReceiver;
    }

    public void run()
    {
      // The checks run in order: a playing player wins, then a paused player, then the cache's
      // status for the current URL. With neither service bound, the deleted notice stays and only
      // the menu items are refreshed.
      Podcast17343_Episode localEpisode = receiver.episode;
      if ((localEpisode.audioService != null) && (localEpisode.audioService.isPlaying())) {
        localEpisode.setStatus(CacheStatus.PLAYING);
      } else if ((localEpisode.audioService != null) && (localEpisode.audioService.isPaused())) {
        localEpisode.setStatus(CacheStatus.PAUSED);
      } else if (localEpisode.cacheService != null) {
        localEpisode.setStatus(localEpisode.cacheService.getStatus(localEpisode.getCurrentUrl()));
      }
      localEpisode.updateOptionItems();
    }
  }
}

/*
 * Mirrors the audio service's broadcasts onto the episode screen. A player state change drives the
 * play and pause buttons, the blinking elapsed time and the status line. A position change moves
 * the seek bar and is stored in the cache service. A track change loads the new track, and an
 * error sets the ERROR status while the service is bound. State changes apply only when they
 * concern the very item the screen shows; any other state change resets the screen to a stopped
 * look.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17343_Episode$AudioServiceReceiver extends BroadcastReceiver
{
  /**
   * The screen that each broadcast updates; set once in the constructor.
   */
  final Podcast17343_Episode episode;

  public Podcast17343_Episode$AudioServiceReceiver(Podcast17343_Episode paramPodcast17343_Episode)
  {
    episode = paramPodcast17343_Episode;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(str1))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
      int i = paramIntent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
      AudioItem localAudioItem = (AudioItem)paramIntent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
      // Five checks must all hold: the player type is 2, the screen has a playlist, the broadcast
      // carries an item, the playlist's current index equals currentTrack, and the playlist's
      // current item is the same as the broadcast item.
      if ((i == 2) && (episode.playlist != null) && (localAudioItem != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack) && (localAudioItem.isSameAs(episode.playlist.getCurrentItem())))
      {
        // The STATE extra must name a PlayerState constant; valueOf throws for any other value.
        PlayerState localPlayerState = PlayerState.valueOf(str1);
        episode.updatePlayPauseButtons(localPlayerState == PlayerState.Playing);
        if (localPlayerState == PlayerState.Playing)
        {
          episode.syncProgress();
          episode.stopTimeBlink();
          // resolveState shows the status the cache holds for this URL, and uses PLAYING only when
          // the cache is unbound or reports NONE.
          episode.setStatus(episode.resolveState(episode.getCurrentUrl(), CacheStatus.PLAYING));
        }
        else if (localPlayerState == PlayerState.Paused)
        {
          episode.startTimeBlink();
          episode.setStatus(CacheStatus.PAUSED);
        }
        else if (localPlayerState == PlayerState.Stopped)
        {
          episode.resetProgress();
          episode.stopTimeBlink();
          episode.setStatus(episode.resolveState(episode.getCurrentUrl(), CacheStatus.STOPPED));
        }
        else if (localPlayerState == PlayerState.Preparing)
        {
          episode.stopTimeBlink();
          if (episode.playlist != null)
          {
            localAudioItem = episode.playlist.getItem(episode.currentTrack);
            // Buffering is shown only for remote items that the cache does not hold. Local or
            // cached audio needs no buffering notice.
            if ((localAudioItem != null) && (localAudioItem.isRemote()) && ((episode.cacheService == null) || (!episode.cacheService.isCached(localAudioItem.getUri())))) {
              episode.setStatusMessage(episode.getString(R.string.buffering));
            }
          }
        }
        // The state is parsed a second time. The goto item is recomputed only when playback
        // starts.
        if (PlayerState.valueOf(str1) == PlayerState.Playing) {
          episode.updateGotoItem();
        }
      }
      else
      {
        // Reached for another player type, a missing item or another track. The seek bar returns
        // to zero, play is offered and the blink stops.
        episode.resetProgress();
        episode.updatePlayPauseButtons(false);
        episode.stopTimeBlink();
      }
    }
    else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(str1))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
      // isCurrentFile needs a non-empty file equal to the current URL, the same guard the other
      // receivers use.
      if (episode.isCurrentFile(str1))
      {
        int j = paramIntent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null)
        {
          // The field is safe to use here because getSeekBar, just before, fills it from the
          // layout.
          episode.seekBar.setProgress(j);
          episode.setCurrentTime(TimeFormatter.formatMillis(j));
        }
        if (episode.cacheService != null) {
          // The position is stored per file so that reopening the track, through
          // restoreSavedPosition, resumes from it.
          episode.cacheService.setPosition(str1, j);
        }
      }
    }
    else if (!"com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
    {
      if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(str1))
      {
        int k = paramIntent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
        // A missing extra gives -1. loadTrack leaves the screen as it is if the playlist has no
        // item for the index.
        if (k != episode.currentTrack) {
          episode.loadTrack(k);
        }
      }
      else if (("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(str1)) && (episode.audioService != null))
      {
        episode.setStatus(CacheStatus.ERROR);
      }
    }
  }
}

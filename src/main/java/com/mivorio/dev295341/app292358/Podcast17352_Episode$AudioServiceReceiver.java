/*
 * Reflects audio-service broadcasts on the episode screen. Play-state changes drive the play/pause
 * buttons, the status line and the blinking of the elapsed time. Position updates move the seek
 * bar and are stored as a bookmark in the cache, and track changes switch the shown track. A state
 * change is applied only for player type 2 and only when it concerns the track the episode shows;
 * any other state change resets the controls to a stopped look. The episode registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17352_Episode$AudioServiceReceiver extends BroadcastReceiver {
  /**
   * The activity whose fields and helpers the handlers update; set once by the constructor.
   */
  final Podcast17352_Episode episode;

  public Podcast17352_Episode$AudioServiceReceiver(Podcast17352_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
      String strState = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
      int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
      AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");

      // The track check uses the episode's own playlist: its current index must equal the shown
      // track, and its current item must match the broadcast item.
      if (playerType == 2 && episode.playlist != null &&
        item != null && episode.playlist.getCurrentIndex() == episode.currentTrack && item.isSameAs(episode.playlist.getCurrentItem())) {
        // The STATE extra must be the exact name of a PlayerState constant.
        PlayerState state = PlayerState.valueOf(strState);
        episode.updatePlayPauseButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
          episode.updateSeekBar();
          episode.stopTimeBlink();
          // While playing, a cache status such as STREAMING or DOWNLOADED stays on the status
          // line; PLAYING appears only when the cache reports NONE or is not bound.
          episode.setStatusText(episode.getCacheStatusOr(episode.getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (state == PlayerState.Paused) {
          // Pausing leaves the seek bar where it is and starts the blink timer on the elapsed
          // time.
          episode.startTimeBlink();
          episode.setStatusText(CacheStatus.PAUSED);
        } else if (state == PlayerState.Stopped) {
          episode.resetProgress();
          episode.stopTimeBlink();
          episode.setStatusText(episode.getCacheStatusOr(episode.getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (state == PlayerState.Preparing) {
          episode.stopTimeBlink();
          if (episode.playlist != null) {
            AudioItem currentItem = episode.playlist.getItem(episode.currentTrack);
            // Buffering is shown only for a remote item with no cached copy.
            if (currentItem != null && currentItem.isRemote()) {
              if (episode.audioCache == null || !episode.audioCache.isCached(currentItem.getUri())) {
                episode.setStatusMessage(episode.getString(R.string.buffering));
              }
            }
          }
        }

        // The goto-current-track menu item is re-evaluated only when the new state is Playing.
        if (PlayerState.valueOf(strState) == PlayerState.Playing) {
          episode.updateGotoMenuItem();
        }
      } else {
        // A state change for another track or player type resets the bar to 0:00, shows the play
        // button and stops the blinking.
        episode.resetProgress();
        episode.updatePlayPauseButtons(false);
        episode.stopTimeBlink();
      }

    } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
      String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
      // isCurrentTrack rejects a null or empty FILE, so position events without a file are
      // dropped.
      if (episode.isCurrentTrack(file)) {
        // The position defaults to 0 and is written straight into the seek bar, whose maximum
        // showTrack sets to the duration in milliseconds.
        int pos = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null) {
          episode.seekBar.setProgress(pos);
          episode.setCurrentTimeText(TimeFormatter.formatMillis(pos));
        }
        if (episode.audioCache != null) {
          // Every position event also updates the stored bookmark for that file.
          episode.audioCache.setPosition(file, pos);
        }
      }
    } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      // nothing to update
    } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
      int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
      // showTrack is called only for an index other than the one already shown, so a repeat
      // broadcast does not rebuild the screen.
      if (trackIndex != episode.currentTrack) episode.showTrack(trackIndex);
    } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
      // An error is shown only while a service is bound.
      if (episode.audioService != null) {
        episode.setStatusText(CacheStatus.ERROR);
      }
    }
  }
}

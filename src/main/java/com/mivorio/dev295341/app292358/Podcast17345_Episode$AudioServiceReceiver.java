/*
 * Keeps the episode screen in step with the audio service's broadcasts. STATE_CHANGED switches the
 * play and pause buttons, the blinking time text and the status line, but only when the player
 * type is 2, the broadcast item matches the playlist's current item and the playlist's current
 * index is the shown trackIndex. Any other STATE_CHANGED resets the screen to a stopped look.
 * POSITION_CHANGED moves the seek bar and stores the position in the cache. TRACK_CHANGED loads
 * the new track, and ERROR shows the error status while a service is bound.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17345_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity that this receiver updates; its fields are read directly.
     */
    final Podcast17345_Episode episode;

    public Podcast17345_Episode$AudioServiceReceiver(Podcast17345_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action))   {
            String stateEnumerator = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            // When the extra is absent it defaults to 0, which fails the player-type test and
            // sends the broadcast to the reset branch.
            int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");

            // Only react when the broadcast concerns the track shown here
            if (playerType == 2 && episode.playlist != null && item != null
                    && episode.playlist.getCurrentIndex() == episode.trackIndex && item.isSameAs(episode.playlist.getCurrentItem()))   {
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when the name is unknown.
                PlayerState state = PlayerState.valueOf(stateEnumerator);

                episode.setPlayPauseVisibility(state == PlayerState.Playing);

                if (state == PlayerState.Playing)  {
                    episode.updateSeekBar();
                    episode.stopTimeBlink();
                    // resolveDownloadState keeps whatever status the cache records for this URL,
                    // such as DOWNLOADED. It shows PLAYING only when that status is NONE or no
                    // cache is bound.
                    episode.setDownloadStatus(episode.resolveDownloadState(episode.getCurrentUrl(), CacheStatus.PLAYING));
                } else if (state == PlayerState.Paused)  {
                    episode.startTimeBlink();
                    episode.setDownloadStatus(CacheStatus.PAUSED);
                } else if (state == PlayerState.Stopped)  {
                    episode.resetProgress();
                    episode.stopTimeBlink();
                    episode.setDownloadStatus(episode.resolveDownloadState(episode.getCurrentUrl(), CacheStatus.STOPPED));
                } else if (state == PlayerState.Preparing)  {
                    episode.stopTimeBlink();

                    if (episode.playlist != null)   {
                        AudioItem currentItem = episode.playlist.getItem(episode.trackIndex);
                        if (currentItem != null)   {
                            // Buffering is shown only when the audio must come over the network: a
                            // remote item with no bound cache, or one the cache does not hold.
                            if (currentItem.isRemote() && (episode.audioCache == null ||
                                    !episode.audioCache.isCached(currentItem.getUri())))   {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Update, or reconsider, the "go to current track" option
                if (state == PlayerState.Playing)   {
                    episode.updateGotoMenuItem();
                }
            } else   {
                // Broadcasts about another player type or another track put this screen in a
                // stopped look: progress at 0:00, the play button shown and no blinking.
                episode.resetProgress();
                episode.setPlayPauseVisibility(false);

                episode.stopTimeBlink();
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action))  {
            String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");

            // isCurrentTrack rejects a null or empty FILE, so position broadcasts without it are
            // dropped.
            if (episode.isCurrentTrack(file))  {
                int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null)   {
                    // getSeekBar() has just filled the seekBar field, so the field is used
                    // directly.
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }

                if (episode.audioCache != null)   {
                    // The cache position is updated even when there is no seek bar, keyed by the
                    // same file URL.
                    episode.audioCache.setPosition(file, seekPosition);
                }
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))  {
            // Nothing to do here
        } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action))  {
            int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
            // Nothing is reloaded when the screen already shows the broadcast index; a missing
            // extra arrives as -1.
            if (trackIndex != episode.trackIndex)  {
                episode.loadTrack(trackIndex);
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action))  {
            // Errors are reflected only while a service is bound to this screen.
            if (episode.audioService != null)   {
                episode.setDownloadStatus(CacheStatus.ERROR);
            }
        }
    }
}

/*
 * Mirrors the audio service's broadcasts onto the episode screen: player state, playback position,
 * track changes and errors. A state change is applied only when it comes from player type 2 and
 * concerns the playlist's current item while that item is the track the screen shows; any other
 * state change resets the screen's controls to idle. Position updates move the seek bar and are
 * saved per URI in the cache so the position can be restored later. TRACK_CHANGED loads the new
 * index into the screen, and NOW_PLAYING_TEXT_CHANGED is received but changes nothing.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17348_Episode$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The screen whose controls, timers and cache position this receiver updates.
     */
    final Podcast17348_Episode episode;

    public Podcast17348_Episode$AudioServiceReceiver(Podcast17348_Episode episode1)
    {
        super();
        episode = episode1;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action))
        {
            String newState = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            AudioItem currentTrack = (AudioItem)intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
            // All five checks must hold; for example, if the screen shows track 3 while the
            // playlist's current index is 5, the else branch runs and shows the play button with
            // the time at 0:00.
            if(playerType == 2 && episode.playlist != null && currentTrack != null && episode.playlist.getCurrentIndex() == episode.currentTrack && currentTrack.isSameAs(episode.playlist.getCurrentItem()))
            {
                // Enum.valueOf throws for a null or unknown state name, so STATE_CHANGED must
                // always carry a PlayerState constant name.
                PlayerState playerState = PlayerState.valueOf(newState);
                episode.updatePlayButtons(playerState == PlayerState.Playing);
                if(playerState == PlayerState.Playing)
                {
                    episode.updateSeekBar();
                    episode.stopTimeBlink();
                    // resolveStatus keeps a cache status such as DOWNLOADED on screen and falls
                    // back to PLAYING only when the cache has no status for the URI.
                    episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
                } else
                if(playerState == PlayerState.Paused)
                {
                    // While paused, the elapsed time blinks on each timer tick until stopTimeBlink
                    // runs.
                    episode.startTimeBlink();
                    episode.setStatusText(CacheStatus.PAUSED);
                } else
                if(playerState == PlayerState.Stopped)
                {
                    episode.resetProgress();
                    episode.stopTimeBlink();
                    episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
                } else
                if(playerState == PlayerState.Preparing)
                {
                    episode.stopTimeBlink();
                    if(episode.playlist != null)
                    {
                        AudioItem audioItem = episode.playlist.getItem(episode.currentTrack);
                        // Buffering is shown only for remote items that are not cached, because a
                        // cached item plays from its local copy.
                        if(audioItem != null && audioItem.isRemote() && (episode.audioCache == null || !episode.audioCache.isCached(audioItem.getUri())))
                            episode.setStatusMessage(episode.getString(R.string.buffering));
                    }
                }
                // Playing can change which track is current, so the "go to current track" menu
                // entry is rechecked.
                if(PlayerState.valueOf(newState) == PlayerState.Playing)
                    episode.updateOptionsMenu();
            } else
            {
                // The state change belongs to another track or player.
                episode.resetProgress();
                episode.updatePlayButtons(false);
                episode.stopTimeBlink();
            }
        } else
        if("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action))
        {
            String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            // isCurrentTrack rejects null or empty names, so a broadcast without FILE is ignored.
            if(episode.isCurrentTrack(file))
            {
                int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                // getSeekBar fills the seekBar field when it finds the view, which is why the next
                // line can use the field directly.
                if(episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                if(episode.audioCache != null)
                    episode.audioCache.setPosition(file, seekPosition);
            }
        } else
        if(!"com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            if("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action))
            {
                int newIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
                // Only a different index is loaded; loadTrack itself ignores an index with no
                // playlist item, leaving the screen unchanged.
                if(newIndex != episode.currentTrack)
                    episode.loadTrack(newIndex);
            } else
            if("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action) && episode.audioService != null)
            {
                episode.setStatusText(CacheStatus.ERROR);
            }
        }
    }
}

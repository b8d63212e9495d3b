/*
 * Follows the audio service's broadcasts so the episode screen's play and pause buttons, seek bar,
 * blinking time text and status match the player. A state change is applied only when the service
 * is running player type 2 on the playlist position shown, with the broadcast's item matching the
 * playlist's current item. Otherwise the controls are reset to a stopped look. Position updates
 * move the seek bar and are also stored in the cache service as the track's resume point.
 * TRACK_CHANGED switches the screen to the track the service moved to.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17346_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen updated by every branch; set once in the constructor.
     */
    final Podcast17346_Episode episode;
    
    /**
     * Constructor for the inner class used to receive notifications from the audio service
     * 
     * @param _episode The parent activity reference
     */
    public Podcast17346_Episode$AudioServiceReceiver(Podcast17346_Episode _episode)
    {
        episode = _episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
            
            // All five conditions must hold. Example: if the screen shows track 3 while the
            // playlist's current index is 5, isActive is false, and the else branch resets the
            // seek bar and shows the play button.
            boolean isActive = playerType == 2 && 
                    episode.playlist != null &&
                    currentItem != null && 
                    episode.playlist.getCurrentIndex() == episode.currentTrack && 
                    currentItem.isSameAs(episode.playlist.getCurrentItem());

            if (isActive)
            {
                // STATE must name a PlayerState constant; enum valueOf throws
                // IllegalArgumentException for any other string.
                PlayerState playerState = PlayerState.valueOf(state);
                episode.updatePlayButtons(playerState == PlayerState.Playing);

                if (playerState == PlayerState.Playing)
                {
                    episode.updateSeekBar();
                    episode.stopTimeBlink();
                    // A status stored in the cache, such as DOWNLOADED or STREAMING, takes
                    // priority. PLAYING is shown only when the cache reports NONE or is not bound.
                    CacheStatus status = episode.resolveCacheStatus(episode.getCurrentItemUrl(), CacheStatus.PLAYING);
                    episode.setStatus(status);
                }
                else if (playerState == PlayerState.Paused)
                {
                    // While paused the current time blinks, and the status is PAUSED whatever the
                    // cache says.
                    episode.startTimeBlink();

                    episode.setStatus(CacheStatus.PAUSED);
                }
                else if (playerState == PlayerState.Stopped)
                {
                    episode.resetSeekBar();
                    episode.stopTimeBlink();

                    CacheStatus status = episode.resolveCacheStatus(episode.getCurrentItemUrl(), CacheStatus.STOPPED);
                    episode.setStatus(status);
                }
                else if (playerState == PlayerState.Preparing)
                {
                    episode.stopTimeBlink();

                    if (episode.playlist != null)
                    {
                        AudioItem item = episode.playlist.getItem(episode.currentTrack);
                        // Buffering text appears only for a remote item that the cache does not
                        // hold. A cached remote item keeps its previous status while preparing.
                        if (item != null && item.isRemote())
                        {
                            if (episode.cacheService == null || !episode.cacheService.isCached(item.getUri()))
                            {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The goto-current-track menu item is re-evaluated only when playback has actually
                // started.
                if (PlayerState.valueOf(state) == PlayerState.Playing)
                {
                    episode.updateGotoItem();
                }
            }
            else
            {
                // The broadcast concerns another player, playlist or track, so this screen shows a
                // stopped state for its own track.
                episode.resetSeekBar();
                episode.updatePlayButtons(false);
                episode.stopTimeBlink();
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action))
        {
            String item = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            
            // isCurrentTrack is false for a null or empty FILE extra, so malformed position
            // broadcasts change nothing.
            if (episode.isCurrentTrack(item))
            {
                int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);

                // getSeekBar fills the seekBar field when it finds the view, and the next line
                // reads that field.
                if (episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }

                if (episode.cacheService != null)
                {
                    // Storing each reported position in milliseconds lets a later play or visit
                    // resume from the last point heard.
                    episode.cacheService.setPosition(item, position);
                }
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action))
        {
            // A missing extra reads as -1. showTrack runs only when the index differs from the
            // shown track, so an unchanged track is not redrawn.
            int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
            if (trackIndex != episode.currentTrack)
            {
                episode.showTrack(trackIndex);
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action))
        {
            // An error is shown only while the audio service is bound; otherwise the broadcast is
            // ignored.
            if (episode.audioService != null)
            {
                episode.setStatus(CacheStatus.ERROR);
            }
        }
    }
}

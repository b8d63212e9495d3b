/*
 * Receives audio service broadcasts and mirrors player state onto the episode activity. A
 * STATE_CHANGED event is applied only when its player type is 2 and the service's current item is
 * the track the screen shows; any other state event clears the playback display. POSITION_CHANGED
 * moves the seek bar and time label and saves the position in the cache. TRACK_CHANGED loads a
 * different track for display, and ERROR marks the status line while a service is bound.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17350_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose fields and views each handler reads and updates.
     */
    final Podcast17350_Episode activity;

    public Podcast17350_Episode$AudioServiceReceiver(Podcast17350_Episode episode)
    {
        super();
        activity = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
            String playerStateStr = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which fails the type check and so takes the reset
            // branch.
            int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");

            // Handle the event if the player type matches our desired type, and
            // if the supplied playlist and current item match our current
            // playlist and item

            if(playerType == 2 && activity.playlist != null && currentItem != null
                    && activity.playlist.getCurrentIndex() == activity.currentTrack && currentItem.isSameAs(activity.playlist.getCurrentItem())) {
                // valueOf throws if STATE is missing or is not an exact PlayerState name; it is
                // read only after the match test passes.
                PlayerState playerState = PlayerState.valueOf(playerStateStr);
                // Only the Playing state shows the pause button; every other state shows play.
                activity.setPlaybackButtons(playerState == PlayerState.Playing);

                if(playerState == PlayerState.Playing) {
                    activity.syncSeekBar();
                    activity.stopTimeBlink();
                    // resolveTrackStatus prefers the cache's status for the track and uses PLAYING
                    // only when the cache reports NONE or is unbound.
                    activity.updateStatusText(activity.resolveTrackStatus(activity.getCurrentFileUrl(), CacheStatus.PLAYING));
                } else {
                    if(playerState == PlayerState.Paused) {
                        // Paused: the time blinks

                        activity.startTimeBlink();
                        // Paused uses the fixed PAUSED label without asking the cache, and the
                        // elapsed time starts blinking.
                        activity.updateStatusText(CacheStatus.PAUSED);
                    } else {
                        if(playerState == PlayerState.Stopped) {
                            // Reset the progress bar

                            activity.resetProgress();
                            activity.stopTimeBlink();
                            // A stopped player rewinds the display to 0:00, then shows the cache
                            // status or STOPPED.
                            activity.updateStatusText(activity.resolveTrackStatus(activity.getCurrentFileUrl(), CacheStatus.STOPPED));
                        } else {
                            if(playerState == PlayerState.Preparing) {
                                activity.stopTimeBlink();

                                if(activity.playlist != null) {
                                    AudioItem item = activity.playlist.getItem(activity.currentTrack);

                                    // Local and asset items never show buffering; a remote item
                                    // shows it only when the cache is unbound or does not hold the
                                    // file.
                                    if(item != null && item.isRemote()) {
                                        // Show buffering only if the file isn't cached

                                        if(activity.audioCache == null || activity.audioCache.isCached(item.getUri()) == false)
                                            activity.showStatus(activity.getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                // The state string is parsed again here; the goto-current-track menu item is
                // refreshed only on Playing.
                if(PlayerState.valueOf(playerStateStr) == PlayerState.Playing)
                    activity.updateGotoMenu();
            } else {
                // Any mismatch of player type, playlist position or item means this screen's track
                // is not the one playing, so the display is reset to a stopped look.
                activity.resetProgress();
                activity.setPlaybackButtons(false);
                activity.stopTimeBlink();
            }
        } else {
            if("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
                // isCurrentTrack rejects null or empty names, so a position for another track or
                // an unnamed one is ignored.
                if(activity.isCurrentTrack(file)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up and caches it in the field, which is why the
                    // field is used directly afterwards.
                    if(activity.getSeekBar() != null) {
                        activity.seekBar.setProgress(seekPos);
                        String timeString = TimeFormatter.formatMillis(seekPos);
                        activity.setCurrentTime(timeString);
                    }

                    // The position is saved even when no seek bar was found, so it can be restored
                    // later.
                    if(activity.audioCache != null)
                        activity.audioCache.setPosition(file, seekPos);
                }
            } else {
                if("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // We don't require notifications for this event
                } else {
                    if("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
                        // TRACK_INDEX defaults to -1; an index equal to the shown track is skipped
                        // so the screen is not rebuilt for no change.
                        int index = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);

                        if(index != activity.currentTrack)
                            activity.loadTrack(index);
                    } else {
                        // The ERROR label is set only while the activity holds a bound audio
                        // service; otherwise the event is dropped.
                        if("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action) && activity.audioService != null) {
                            // Show an error status for the track

                            activity.updateStatusText(CacheStatus.ERROR);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Mirrors the audio service's broadcasts on the episode screen: player state, playback position,
 * track changes and errors. A player state is applied only when the broadcast comes from player
 * type 2 and concerns the same item and index that this screen shows. Otherwise the screen falls
 * back to a reset seek bar and a play button. Position updates also go to the cache service so
 * that the saved position survives.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17339_Episode$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose widgets and fields this receiver changes.
     */
    final Podcast17339_Episode episode;

    public Podcast17339_Episode$AudioServiceReceiver(Podcast17339_Episode paramEpisode) {
        this.episode = paramEpisode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
            // All five conditions must hold: player type 2, a playlist, a current item in the
            // broadcast, the playlist's current index equal to the shown track, and the same item.
            // Failing any one of them takes the else branch.
            if (playerType == 2 && this.episode.playlist != null && currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && currentItem.isSameAs(this.episode.playlist.getCurrentItem())) {
                Podcast17339_Episode.applyPlayerState(this.episode, PlayerState.valueOf(state));
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    // Once playback starts, the go-to-current-track menu item is rechecked.
                    this.episode.updateGotoItem();
                }
            } else {
                // The player is busy with another track or player type, so this screen shows
                // position 0:00, a play button and a steady time.
                this.episode.resetProgress();
                Podcast17339_Episode.showPlayButton(this.episode);
                this.episode.stopTimeBlink();
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            // isCurrentFile rejects null and empty names, so a broadcast without FILE is ignored.
            if (this.episode.isCurrentFile(file)) {
                int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                if (this.episode.getSeekBar() != null) {
                    // getSeekBar() has just loaded the field if it was null, so the field is safe
                    // to use here.
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }

                if (this.episode.audioCacheService != null) {
                    // Keeps the cache's saved position in step, so that restoreProgress and
                    // updateSeekBar can show it later without a live player.
                    this.episode.audioCacheService.setPosition(file, position);
                }
            }
        } else if (!"com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
                // A missing extra gives -1. showTrack then finds no item and leaves the screen
                // unchanged.
                if (track != this.episode.currentTrack) {
                    Podcast17339_Episode.changeTrack(this.episode, track);
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
                Podcast17339_Episode.showStatus(this.episode, CacheStatus.ERROR);
            }
        }

    }
}

/*
 * Keeps the episode screen's play controls, seek bar and shown track in step with broadcasts from
 * the audio service. STATE_CHANGED either applies the new player state or, when the broadcast
 * concerns another player type or item, shows the controls as stopped. POSITION_CHANGED moves the
 * seek bar and time and stores the position in the cache service. TRACK_CHANGED switches the shown
 * track, and ERROR sets the error status while the service is bound. NOW_PLAYING_TEXT_CHANGED is
 * received but does nothing.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17342_Episode$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity that onStart registers this receiver for, and whose fields every branch reads
     * and updates.
     */
    final Podcast17342_Episode episode;

    public Podcast17342_Episode$AudioServiceReceiver(final Podcast17342_Episode podcast) {
        super();
        this.episode = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            // The player type defaults to 0 when the extra is missing, so such a broadcast always
            // takes the stopped path below.
            final int playMode = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            // getParcelableExtra returns null when the item is absent, which also leads to the
            // stopped path.
            final AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
            // Any other player type, a missing item, or a service item that is not the shown track
            // makes the controls show as stopped. The time shows without blinking.
            if (playMode != 2 ||
                    episode.playlist == null ||
                    audioItem == null ||
                    episode.playlist.getCurrentIndex() != episode.trackIndex ||
                    !audioItem.isSameAs(episode.playlist.getCurrentItem())) {
                episode.resetProgress();
                episode.updateButtons(false);
                episode.stopTimeBlink();
            }
            else {
                // The state string must be the exact name of a PlayerState constant;
                // applyPlayerState then sets the buttons, the blink, the progress and the status
                // text.
                episode.applyPlayerState(PlayerState.valueOf(state));
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    // In this branch the playlist's current index equals the shown track, so
                    // updateGotoItem ends up hiding the go-to-current-track item.
                    episode.updateGotoItem();
                }
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            // isCurrentFile rejects a null or empty file, so position updates for other tracks
            // leave the screen alone.
            if (episode.isCurrentFile(file)) {
                // Positions are in milliseconds, the same unit as the seek bar's maximum set from
                // the duration; a missing extra gives 0.
                int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }
                if (episode.audioCacheService != null) {
                    // Storing the position lets restoreSavedProgress put the seek bar back here on
                    // a later visit.
                    episode.audioCacheService.setPosition(file, position);
                }
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to do for now-playing text changes
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1; showTrack leaves everything as is when there is no
            // playlist or no item at the index.
            int index = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
            if (index != episode.trackIndex) {
                episode.showTrack(index);
            }
        }
        else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
            // The error is only shown while a service is bound, which is after the connection
            // arrives and before onStop.
            if (episode.audioService != null) {
                episode.applyCacheStatus(CacheStatus.ERROR);
            }
        }
    }
}

/*
 * Keeps the episode screen in step with broadcasts from the audio playback service: player state,
 * playback position, track changes and errors. A state change is applied only when it comes from
 * player type 2, the service's item is the playlist's current item, and that index is the track on
 * screen. Otherwise the screen is put into a stopped look with progress cleared. Position
 * broadcasts move the seek bar and are also written to the cache, so the spot survives leaving the
 * screen.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17333_Episode$AudioServiceReceiver
        extends BroadcastReceiver {
    /**
     * The screen whose fields and update methods each branch reads and writes.
     */
    final Podcast17333_Episode episode;

    public Podcast17333_Episode$AudioServiceReceiver(Podcast17333_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
            final String newState =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
            final int playerType = intent
                    .getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
            final AudioItem currentItem = (AudioItem) intent
                    .getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
            // All five conditions must hold. A state broadcast about another track, another player
            // type or a different item leaves this screen with zero progress, the play button
            // visible and no blinking.
            if ((playerType == 2) && (episode.playlist != null) &&
                    (currentItem != null) &&
                    (episode.playlist.getCurrentIndex() == episode.currentTrack) && currentItem
                    .isSameAs(episode.playlist.getCurrentItem())) {
                final PlayerState state = PlayerState.valueOf(newState);
                // The pause button shows only in the Playing state; every other state shows play.
                episode.updatePlayButtons(state == PlayerState.Playing);
                if (state == PlayerState.Playing) {
                    episode.updateSeekBar();
                    episode.stopTimeBlink();
                    // statusOrDefault keeps a status the cache knows for the file, such as
                    // DOWNLOADED, and falls back to PLAYING when the cache reports NONE or is
                    // unbound.
                    episode.updateStatus(episode
                            .statusOrDefault(episode.getCurrentFileUri(), CacheStatus.PLAYING));
                } else if (state == PlayerState.Paused) {
                    // Paused makes the elapsed time blink through the progress timer until another
                    // state stops it.
                    episode.startTimeBlink();
                    episode.updateStatus(CacheStatus.PAUSED);
                } else if (state == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.stopTimeBlink();
                    episode.updateStatus(episode
                            .statusOrDefault(episode.getCurrentFileUri(), CacheStatus.STOPPED));
                } else if (state == PlayerState.Preparing) {
                    episode.stopTimeBlink();
                    if (episode.playlist != null) {
                        final AudioItem item = episode.playlist.getItem(episode.currentTrack);
                        if (item != null) {
                            // Buffering is shown only for remote items the cache does not hold;
                            // local and cached items start without it.
                            if (item.isRemote()) {
                                if ((episode.audioCache == null)
                                        || !episode.audioCache
                                        .isCached(item.getUri())) {
                                    // We only show this for non-downloaded items
                                    episode.showStatus(episode.getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                // The goto menu item is recomputed only when the new state is Playing.
                if (PlayerState.valueOf(newState) == PlayerState.Playing) {
                    episode.updateGotoItem();
                }
            } else {
                episode.resetProgress();
                episode.updatePlayButtons(false);
                episode.stopTimeBlink();
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            // isCurrentFile rejects null or empty URIs, so a position broadcast without a FILE
            // extra is dropped.
            if (episode.isCurrentFile(uri)) {
                int pos = intent
                        .getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                // Update the seek bar
                if (episode.getSeekBar() != null) {
                    // getSeekBar above fills the seekBar field, which is why the field can be used
                    // directly here.
                    episode.seekBar.setProgress(pos);
                    episode.setCurrentTime(TimeFormatter.formatMillis(pos));
                }
                if (episode.audioCache != null) {
                    // The position is stored per URI, so restoreProgress can put the bar back when
                    // this track is shown again.
                    episode.audioCache.setPosition(uri, pos);
                }
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
            // Nothing to do for now playing text changes
        } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
            int newTrack =
                    intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            -1);
            // Only a different index triggers showTrack, so a repeated broadcast for the track on
            // screen causes no redraw.
            if (newTrack != episode.currentTrack) {
                episode.showTrack(newTrack);
            }
        } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
            // The ERROR label is set only while the audio service is bound.
            if (episode.audioService != null) {
                episode.updateStatus(CacheStatus.ERROR);
            }
        }
    }
}

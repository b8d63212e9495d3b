/*
 * Sets the episode's status text from the audio service when it is playing or paused, otherwise
 * from the cache service's record for the current file URL, then refreshes the menu items. The
 * episode is reached through the receiver that holds this task.
 */
package com.mivorio.dev295341.app292358;

/**
 * <p>Refreshes the status text and the menu items of the episode</p>
 */
final class CacheStateUpdateTask implements Runnable {
    final Podcast17352_Episode$AudioCacheServiceReceiver receiver;

    CacheStateUpdateTask(final Podcast17352_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.setStatusText(CacheStatus.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.setStatusText(CacheStatus.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                // A bound but idle audio service lets the cache record decide.
                receiver.episode.setStatusText(receiver.episode.audioCache.getStatus(receiver.episode.getCurrentFileUrl()));
            }
        } else if (receiver.episode.audioCache != null) {
            // otherwise update from the cache service model
            receiver.episode.setStatusText(receiver.episode.audioCache.getStatus(receiver.episode.getCurrentFileUrl()));
        }
        // The menu is refreshed even when neither service is bound.
        receiver.episode.updateMenuItems();
    }
}

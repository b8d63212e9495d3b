package com.mivorio.dev295341.app292358;

/**
 * <p>Refreshes the status text and the menu items of the episode</p>
 */
final class CacheStateUpdateTask implements Runnable {
    final Podcast17352_Episode.AudioCacheServiceReceiver receiver;

    CacheStateUpdateTask(final Podcast17352_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Live player state takes precedence over the cache status; the cache model is used when the
     * service is absent or idle.
     */
    public void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                Podcast17352_Episode.setStatusText(receiver.episode, CacheStatus.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                Podcast17352_Episode.setStatusText(receiver.episode, CacheStatus.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                Podcast17352_Episode.setStatusText(receiver.episode, receiver.episode.audioCache.getStatus(receiver.episode.getCurrentFileUrl()));
            }
        } else if (receiver.episode.audioCache != null) {
            // otherwise update from the cache service model
            Podcast17352_Episode.setStatusText(receiver.episode, receiver.episode.audioCache.getStatus(receiver.episode.getCurrentFileUrl()));
        }
        // Runs in every case, including when neither service is bound.
        receiver.episode.updateMenuItems();
    }
}

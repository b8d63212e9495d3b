/*
 * Picks the status shown on the receiver's episode screen. A playing or paused player wins;
 * otherwise the cache service's status for the current URL is used. The download items are
 * refreshed on every run, even when no status was shown.
 */
package com.mivorio.dev295341.app292358;

final class EpisodeCacheStateUpdater implements Runnable {
    final Podcast17341_Episode$AudioCacheServiceReceiver receiver;

    EpisodeCacheStateUpdater(Podcast17341_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if(this.receiver.episode.audioService != null) {
            if(this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.showStatus(CacheStatus.PLAYING);
            } else if(this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.showStatus(CacheStatus.PAUSED);
            } else if(this.receiver.episode.audioCache != null) {
                this.receiver.episode.showStatus(this.receiver.episode.audioCache.getStatus(this.receiver.episode.getCurrentUrl()));
            }
        } else if(this.receiver.episode.audioCache != null) {
            this.receiver.episode.showStatus(this.receiver.episode.audioCache.getStatus(this.receiver.episode.getCurrentUrl()));
        }
        this.receiver.episode.updateDownloadItems();
    }

}

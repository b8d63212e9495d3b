/*
 * Recomputes the episode screen's status and menu. A playing service gives PLAYING and a paused
 * one gives PAUSED. Otherwise, including when no audio service is bound, the cache service's
 * stored status for the current URL is used if that service is bound. If neither source applies,
 * the status is left as it was, but updateMenuItems still runs on every call.
 */
package com.mivorio.dev295341.app292358;

final class EpisodeCacheStateRunnable implements Runnable {
    final Podcast17349_Episode$AudioCacheServiceReceiver receiver;

    EpisodeCacheStateRunnable(Podcast17349_Episode$AudioCacheServiceReceiver receiver1) {
        this.receiver = receiver1;
    }

    @Override
    public final void run() {
        if (this.receiver.activity.audioService != null) {
            if (this.receiver.activity.audioService.isPlaying()) {
                this.receiver.activity.setStatus(CacheStatus.PLAYING);
            } else if (this.receiver.activity.audioService.isPaused()) {
                this.receiver.activity.setStatus(CacheStatus.PAUSED);
            } else if (this.receiver.activity.cacheService != null) {
                this.receiver.activity.setStatus(
                    this.receiver.activity.cacheService.getStatus(this.receiver.activity.getCurrentUrl()));
            }
        } else if (this.receiver.activity.cacheService != null) {
            this.receiver.activity.setStatus(
                this.receiver.activity.cacheService.getStatus(this.receiver.activity.getCurrentUrl()));
        }
        this.receiver.activity.updateMenuItems();
    }
}

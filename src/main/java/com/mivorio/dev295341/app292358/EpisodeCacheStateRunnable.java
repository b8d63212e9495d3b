package com.mivorio.dev295341.app292358;

final class EpisodeCacheStateRunnable implements Runnable {
    final Podcast17349_Episode$AudioCacheServiceReceiver receiver;

    EpisodeCacheStateRunnable(Podcast17349_Episode$AudioCacheServiceReceiver receiver1) {
        this.receiver = receiver1;
    }

    @Override
    public final void run() {
        // Live player state takes priority, giving PLAYING or PAUSED. Otherwise the cache
        // service's stored status for the current URL is used.
        if (this.receiver.activity.audioService != null) {
            if (this.receiver.activity.audioService.isPlaying()) {
                Podcast17349_Episode.access$3200(this.receiver.activity, CacheStatus.PLAYING);
            } else if (this.receiver.activity.audioService.isPaused()) {
                Podcast17349_Episode.access$3200(this.receiver.activity, CacheStatus.PAUSED);
            } else if (this.receiver.activity.cacheService != null) {
                Podcast17349_Episode.access$3200(this.receiver.activity,
                    this.receiver.activity.cacheService.getStatus(this.receiver.activity.getCurrentUrl()));
            }
        } else if (this.receiver.activity.cacheService != null) {
            Podcast17349_Episode.access$3200(this.receiver.activity,
                this.receiver.activity.cacheService.getStatus(this.receiver.activity.getCurrentUrl()));
        }
        // Menu items are updated on every run, even when neither service is bound.
        this.receiver.activity.updateMenuItems();
    }
}

package com.mivorio.dev295341.app292358;

/**
 * Posted 4.5 s after "deleted" is shown: puts back the playing or paused state, otherwise the
 * cache status of the track shown, and refreshes the download menu items.
 */
final class StatusResetTask3 implements Runnable {
    final Podcast17345_Episode$AudioCacheServiceReceiver receiver;

    StatusResetTask3(Podcast17345_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public void run() {
        final Podcast17345_Episode episode = this.receiver.episode;
        if (episode.audioService != null && episode.audioService.isPlaying()) {
            episode.setDownloadStatus(CacheStatus.PLAYING);
        } else if (episode.audioService != null && episode.audioService.isPaused()) {
            episode.setDownloadStatus(CacheStatus.PAUSED);
        } else if (episode.audioCache != null) {
            episode.setDownloadStatus(episode.audioCache.getStatus(episode.getCurrentUrl()));
        }
        episode.updateMenuItems();
    }
}

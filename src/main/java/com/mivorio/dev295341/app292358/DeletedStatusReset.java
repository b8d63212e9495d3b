package com.mivorio.dev295341.app292358;

/**
 * Posted 4.5 s after "deleted" is shown: puts back the playing or paused state, otherwise the
 * cache status of the track shown, and refreshes the download menu items.
 */
final class DeletedStatusReset implements Runnable {
	final Podcast17347_Episode$AudioCacheServiceReceiver receiver;

	DeletedStatusReset(Podcast17347_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	public void run() {
		final Podcast17347_Episode episode = this.receiver.episode;
		if (episode.audioService != null && episode.audioService.isPlaying()) {
			Podcast17347_Episode.displayStatus(episode, CacheStatus.PLAYING);
		} else if (episode.audioService != null && episode.audioService.isPaused()) {
			Podcast17347_Episode.displayStatus(episode, CacheStatus.PAUSED);
		} else if (episode.cacheService != null) {
			Podcast17347_Episode.displayStatus(episode, episode.cacheService.getStatus(episode.getCurrentFile()));
		}
		episode.updateDownloadMenuItems();
	}
}

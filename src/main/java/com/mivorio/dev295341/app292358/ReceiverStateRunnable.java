/*
 * Sets the episode's status from the playback service or the cache, then refreshes its menu items.
 * Playing and paused take precedence. Otherwise, or with no playback service, the cache status for
 * the current file is used; with neither service the status stays unchanged.
 */
package com.mivorio.dev295341.app292358;

final class ReceiverStateRunnable implements Runnable {
     final Podcast17308_Episode$AudioCacheServiceReceiver receiver;

     ReceiverStateRunnable(Podcast17308_Episode$AudioCacheServiceReceiver receiver) {
          this.receiver = receiver;
     }

     public void run() {
          if (this.receiver.episode.audioService != null) {
               if (this.receiver.episode.audioService.isPlaying()) {
                    this.receiver.episode.setStatus(CacheStatus.PLAYING);
               } else if (this.receiver.episode.audioService.isPaused()) {
                    this.receiver.episode.setStatus(CacheStatus.PAUSED);
               } else if (this.receiver.episode.audioCache != null) {
                    this.receiver.episode.setStatus(this.receiver.episode.audioCache.getStatus(this.receiver.episode.getCurrentFile()));
               }
          } else if (this.receiver.episode.audioCache != null) {
               this.receiver.episode.setStatus(this.receiver.episode.audioCache.getStatus(this.receiver.episode.getCurrentFile()));
          }
          // Menu items are refreshed even when no status was set.
          this.receiver.episode.updateMenuItems();
     }
}

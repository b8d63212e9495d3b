/*
 * Turns audio cache broadcasts into screen updates for the episode activity it is built with.
 * onReceive dispatches on the intent action. Apart from LOADED, which matches the podcast's cache
 * file name, every branch first checks that the broadcast's URI or file equals the episode's
 * current file, so events for other tracks are ignored. The branches then call back into the
 * activity to refresh the status text, cache status, download progress and download menu. On
 * DOWNLOADED or ALREADY_IN_CACHE with autoplay, the audio service is also started. After DELETED,
 * a DeletedStatusRunnable posted on the activity's handler puts back the normal status 4.5 seconds
 * later.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * The episode registers this receiver in onStart for eight AudioCache actions and unregisters it
 * in onStop, so it only reacts while the activity is started.
 */
public class Podcast17342_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose views, services and track every branch reads and updates;
     * DeletedStatusRunnable reaches it through this field too.
     */
    final Podcast17342_Episode episode;

    public Podcast17342_Episode$AudioCacheServiceReceiver(Podcast17342_Episode podcast) {
        super();
        episode = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The string literals sit on the left of equals, so a broadcast without an action simply
        // matches no branch.
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            final String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // Only the podcast's own cache file counts here; the same name is passed to
            // requestCache when the cache service connects and to saveCache in onStop.
            if (fileName != null && fileName.equals("Podcast17342_cache.dat")) {
                // Cache loaded, so update the menu
                episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // A missing or empty URI never matches. No URI matches while the episode has no
            // current track either, because getCurrentFile then returns an empty string.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Start downloading
                episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // Either action means the file is now in the cache, so the progress bar is hidden
            // before the menu is refreshed, which drops the download entries and shows delete.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Finished downloading, so hide the progress bar
                episode.hideDownloadProgress();

                episode.updateDownloadMenu();

                // AUTOPLAY defaults to false when the extra is absent. Only downloads requested
                // with it set to true, as the download-and-play intent in onContextItemSelected
                // does, start playback here.
                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                if (autoPlay) {
                    // Just now downloaded -- if autoplay, start playing this track now
                    final Intent audioServiceIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.applyCacheStatus(CacheStatus.PLAYING);
                    // Besides the label on screen, the cache keeps the new status, together with
                    // the player's position when an audio service is bound.
                    episode.updateCacheStatus(fromUri, CacheStatus.PLAYING);
                    audioServiceIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                    episode.startAndBind(audioServiceIntent);
                }
                else {
                    // Not autoplaying, so just mark it as downloaded
                    episode.applyCacheStatus(CacheStatus.DOWNLOADED);
                    // Without autoplay nothing starts, and the cached entry is marked DOWNLOADED
                    // so the menu and later visits see it as available offline.
                    episode.updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                }
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Show the status
                final String status = context.getString(R.string.status_deleted);
                episode.showStatus(status);
                if (episode.handler != null) {
                    // After 4500 ms the runnable swaps the notice for the player state or the
                    // cache status; the toast below is shown whether or not the handler exists.
                    episode.handler.postDelayed(new DeletedStatusRunnable(this), 4500);
                }

                // Show a toast
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Cancelled downloading
                episode.applyCacheStatus(CacheStatus.CANCELLED);
                // Update the download menu items
                episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Error
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // With a message, the formatted error becomes the status text and the cache status
                // label is not applied; without one, the generic ERROR label is shown instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Show the status
                    final String status = context.getString(R.string.error_message, errorMessage);
                    episode.showStatus(status);
                }
                else {
                    episode.applyCacheStatus(CacheStatus.ERROR);
                }
                // Update the download menu items
                episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names its file with the FILE extra rather than FROM_URI, but matches
            // it against the current file the same way.
            final String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile())) {
                final String statusString = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                if (statusString != null) {
                    // valueOf accepts only the exact name of a CacheStatus constant and throws
                    // IllegalArgumentException for any other string.
                    CacheStatus status = CacheStatus.valueOf(statusString);
                    episode.applyCacheStatus(status);
                    // Update the download menu items
                    episode.updateDownloadMenu();
                }
            }
        }
    }

    // Shows the player's state again, or else the cache status, once the deleted notice has shown.
    static class DeletedStatusRunnable implements Runnable {
        /**
         * Kept so the delayed run can reach the episode after onReceive has returned.
         */
        final Podcast17342_Episode$AudioCacheServiceReceiver receiver;

        DeletedStatusRunnable(Podcast17342_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Playing wins over paused, and both win over the cache status; with neither service bound
         * the deleted notice stays, but the download menu is still refreshed.
         */
        public void run() {
            Podcast17342_Episode episode = receiver.episode;
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.applyCacheStatus(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.applyCacheStatus(CacheStatus.PAUSED);
            } else if (episode.audioCacheService != null) {
                episode.applyCacheStatus(episode.audioCacheService.getStatus(episode.getCurrentFile()));
            }
            episode.updateDownloadMenu();
        }
    }
}

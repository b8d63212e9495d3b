/*
 * Updates the episode screen in response to broadcasts from the audio cache service. Every branch
 * except LOADED acts only when the broadcast's URI or file extra equals the screen's current
 * track, as returned by getCurrentFile(). A DOWNLOADED or ALREADY_IN_CACHE broadcast hides the
 * download bar and either starts playback through AudioService or records the track as downloaded.
 * A DELETED broadcast shows a notice, and EpisodeDeletedStatusReset restores the normal status 4.5
 * seconds later through the activity's handler. The activity registers the receiver in onStart and
 * unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast17339_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The screen this receiver updates. The receiver reads and changes its fields and static
     * helpers directly, so it must only run on the main thread while that activity exists.
     */
    final Podcast17339_Episode episode;

    public Podcast17339_Episode$AudioCacheServiceReceiver(Podcast17339_Episode paramEpisode) {
        this.episode = paramEpisode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED names a cache file rather than a track. Only the file that
        // EpisodeAudioCacheConnection requests and onStop saves triggers a menu refresh.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (fileName != null && fileName.equals("Podcast17339_cache.dat")) {
                this.episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // The null and length checks come before the comparison, so a missing or empty extra
            // is ignored even when getCurrentFile() returns "" because no track is shown.
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                this.episode.updateMenuItems();
            }
        } else if (!"com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
                && !"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Only actions outside LOADED, DOWNLOADING, DOWNLOADED and ALREADY_IN_CACHE reach this
            // block. The last two go to the final else branch.
            if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    this.episode.setStatusText(context.getString(R.string.status_deleted));
                    if (this.episode.handler != null) {
                        // The reset is only scheduled when the activity's handler exists. The
                        // deleted text stays for 4500 ms before the runnable shows the player or
                        // cache status again.
                        this.episode.handler.postDelayed(new EpisodeDeletedStatusReset(this), 4500L);
                    }

                    // The toast uses the activity as its context, not the broadcast's context, so
                    // it is tied to this screen.
                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    Podcast17339_Episode.showStatus(this.episode, CacheStatus.CANCELLED);
                    this.episode.updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the service replaces the generic ERROR
                        // label. For example, "timeout" is shown through the error_message format
                        // string.
                        this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast17339_Episode.showStatus(this.episode, CacheStatus.ERROR);
                    }

                    this.episode.updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant. Any
                        // other non-null string makes valueOf throw IllegalArgumentException out
                        // of onReceive.
                        CacheStatus state = CacheStatus.valueOf(status);
                        Podcast17339_Episode.showStatus(this.episode, state);
                        this.episode.updateMenuItems();
                    }
                }
            }
        } else {
            // Handles DOWNLOADED and ALREADY_IN_CACHE: for this screen's track, the cached file is
            // now ready to play.
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                Podcast17339_Episode.hideDownloadProgress(this.episode);
                this.episode.updateMenuItems();
                // AUTOPLAY defaults to false. Context menu item 11 (download and play) sets it to
                // true when it has to start the cache service by intent.
                if (intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) {
                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    Podcast17339_Episode.showStatus(this.episode, CacheStatus.PLAYING);
                    // PLAYING is stored in the cache together with the player's position when an
                    // audio service is bound. Without one, only the status is stored.
                    Podcast17339_Episode.saveCacheStatus(this.episode, uri, CacheStatus.PLAYING);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.episode.currentTrack);
                    // Player type 2 is the same value that AudioServiceReceiver requires before it
                    // applies player states to this screen.
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    // Starts the service and binds to it if the screen is not yet bound. If
                    // already bound, it only refreshes the seek bar.
                    Podcast17339_Episode.startPlayback(this.episode, playIntent);
                } else {
                    Podcast17339_Episode.showStatus(this.episode, CacheStatus.DOWNLOADED);
                    Podcast17339_Episode.saveCacheStatus(this.episode, uri, CacheStatus.DOWNLOADED);
                }
            }
        }

    }

    // Shows the player's state again, or else the cache status, once the deleted notice has shown.
    static class EpisodeDeletedStatusReset implements Runnable {
        /**
         * Gives access to the episode whose status should be restored.
         */
        final Podcast17339_Episode$AudioCacheServiceReceiver receiver;

        EpisodeDeletedStatusReset(Podcast17339_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            Podcast17339_Episode episode = this.receiver.episode;
            // Playing is checked before paused. With no bound services the status text is left as
            // it is, and only the menu is refreshed.
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                Podcast17339_Episode.showStatus(episode, CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                Podcast17339_Episode.showStatus(episode, CacheStatus.PAUSED);
            } else if (episode.audioCacheService != null) {
                // Neither playing nor paused: shows the cache's status for the current track, for
                // example DOWNLOADED or NONE.
                Podcast17339_Episode.showStatus(episode, episode.audioCacheService.getStatus(episode.getCurrentFile()));
            }
            episode.updateMenuItems();
        }
    }
}

/*
 * Reacts to broadcasts from the audio cache service by updating the episode screen it was built
 * with. Each action is matched by its string. LOADED is checked by cache file name, STATUS_CHANGE
 * reads the URI from the FILE extra, and the rest read it from FROM_URI. The URI-based actions act
 * only when that URI equals the screen's current track URI, so events for other tracks are
 * ignored. A finished or already cached download hides the progress bar, stores the status and
 * position in the cache, and with AUTOPLAY starts playback through the audio service; a delete
 * shows a message that a posted task replaces later.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * The episode activity creates and registers this receiver in onStart and unregisters it in
 * onStop. Broadcasts therefore reach it only while the screen is started.
 */
public class Podcast17333_Episode$AudioCacheServiceReceiver
        extends BroadcastReceiver {

    /**
     * The screen whose package-private fields and update methods every branch reads and writes;
     * the receiver keeps no state of its own.
     */
    final Podcast17333_Episode episode;

    public Podcast17333_Episode$AudioCacheServiceReceiver(Podcast17333_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // LOADED is matched by file name, not URI: only the cache file this screen saves in onStop
        // and requests on connect leads to a menu refresh.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            final String fileName =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if ((fileName != null) && fileName.equals("Podcast17333_cache.dat")) {
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String uri =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // getCurrentFileUri returns an empty string when no track is shown, so the length
            // check keeps an empty extra from matching that empty string.
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String uri =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                // The progress bar field is filled lazily here, as in the download receiver,
                // because this broadcast may be the first thing that needs it; if the layout has
                // no such view it stays null and is skipped.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
                // AUTOPLAY defaults to false, so a completion broadcast without it only marks the
                // file as downloaded.
                boolean autoplay = intent
                        .getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                if (autoplay) {
                    Intent play =
                            new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY",
                                    null, episode.getApplicationContext(), AudioService.class);
                    // The status label is set before the service is started, so the screen shows
                    // playing at once; later state broadcasts from the audio service refine it.
                    episode.updateStatus(CacheStatus.PLAYING);
                    if ((uri != null) && (episode.audioCache != null) &&
                            (episode.playlist != null)) {
                        // -1 means no live position. With a bound audio service, its current
                        // position is saved together with the status. Otherwise only the status
                        // changes and the position stored earlier is kept.
                        int cachePos = -1;
                        if (episode.audioService != null) {
                            cachePos = episode.audioService.getPosition();
                        }
                        if (cachePos != -1) {
                            episode.audioCache
                                    .setPositionAndStatus(uri, cachePos, CacheStatus.PLAYING);
                        } else {
                            episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
                        }
                    }
                    // The play request carries the screen's track index and player type 2, the
                    // same extras playWithMode sends.
                    play.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            episode.currentTrack);
                    play.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                            2);
                    // startAndBind starts the service and binds only if not yet bound; when
                    // already bound it refreshes the seek bar instead.
                    episode.startAndBind(play);
                } else {
                    // Without autoplay the same position-and-status bookkeeping runs, recording
                    // DOWNLOADED instead of PLAYING.
                    episode.updateStatus(CacheStatus.DOWNLOADED);
                    if ((uri != null) && (episode.audioCache != null) &&
                            (episode.playlist != null)) {
                        int cachePos = -1;
                        if (episode.audioService != null) {
                            cachePos = episode.audioService.getPosition();
                        }
                        if (cachePos != -1) {
                            episode.audioCache
                                    .setPositionAndStatus(uri, cachePos, CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            final String uri =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                // The deleted message is free text, so it is shown with showStatus rather than a
                // CacheStatus label.
                episode.showStatus(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // After 4500 ms the task below replaces the deleted message with the current
                    // player or cache status.
                    episode.handler.postDelayed(new StatusResetTask(this),
                            4500);
                }
                Toast.makeText(episode,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String uri =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(episode.getCurrentFileUri())) {
                episode.updateStatus(CacheStatus.CANCELLED);
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            final String uri =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty message from the service is shown inside the error_message string;
                // otherwise the generic ERROR label is used.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    episode.showStatus(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.updateStatus(CacheStatus.ERROR);
                }
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final String uri =
                    intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                String newStatus = intent
                        .getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                if (newStatus != null) {
                    // The STATUS extra carries the name of a CacheStatus constant, turned back
                    // into the constant with valueOf.
                    CacheStatus status = CacheStatus.valueOf(newStatus);
                    episode.updateStatus(status);
                    episode.updateMenuItems();
                }
            }
        }
    }

    // Replaces the "deleted" text with the player's state, or else the cache status.
    static class StatusResetTask implements Runnable {
        final Podcast17333_Episode$AudioCacheServiceReceiver receiver;

        StatusResetTask(Podcast17333_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Runs on the handler's thread after the delay and rereads the live services rather than
         * the state at posting time, so a track played or paused meanwhile is shown correctly.
         * Precedence is playing, then paused, then the status the cache stores for the current
         * track. With neither service bound the text is left as it is, but the menu is still
         * refreshed.
         */
        public void run() {
            Podcast17333_Episode episode = receiver.episode;
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.updateStatus(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.updateStatus(CacheStatus.PAUSED);
            } else if (episode.audioCache != null) {
                // getCurrentFileUri is asked again here, so if the user moved to another track
                // during the delay, that track's status is shown.
                episode.updateStatus(episode.audioCache.getStatus(episode.getCurrentFileUri()));
            }
            episode.updateMenuItems();
        }
    }
}

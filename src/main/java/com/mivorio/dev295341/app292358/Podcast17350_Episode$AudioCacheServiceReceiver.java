/*
 * Receives audio cache broadcasts and applies them to the episode activity passed to its
 * constructor. Each action is matched by its exact string. Except for LOADED, each handler first
 * checks that the broadcast's uri or file extra equals the activity's current file url, so events
 * about other tracks are dropped. Handlers refresh the status text, menu items and download bar,
 * and record status and position in the bound cache; a finished download flagged for auto-play
 * starts playback through the activity's startAudioService. A deletion message is replaced 4500 ms
 * later by StatusResetTask4, posted on the activity's handler.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17350_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity that owns the views and service fields; every handler reads and writes its
     * package-level fields directly, so this receiver only makes sense while that activity has it
     * registered.
     */
    final Podcast17350_Episode activity;

    public Podcast17350_Episode$AudioCacheServiceReceiver(Podcast17350_Episode episode)
    {
        super();
        activity = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // LOADED is matched on the cache file name instead of a track uri, because it concerns the
        // whole cache file that the activity requests, and later saves, under that name.
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            // If the loaded cache is the one used by this activity, update
            // the menu items for the current track

            String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");

            // A missing FILENAME extra, or the name of another screen's cache file, leaves the
            // menu untouched.
            if(cacheFileName != null && cacheFileName.equals("Podcast17350_cache.dat")) {
                activity.updateMenuItems();
            }
        } else {
            if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the current track has started, so update the
                // menu items

                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                // The length check matters because getCurrentFileUrl returns an empty string when
                // no item is loaded, so an empty uri would otherwise match it.
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(activity.getCurrentFileUrl())) {
                        activity.updateMenuItems();
                    }
                }
            } else {
                // Both actions mean the file is now held locally, so they share one path: hide the
                // download bar, refresh the menus, then either start playback or record the track
                // as downloaded.
                if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");

                    if(fromUri != null && fromUri.length() > 0) {
                        if(fromUri.equals(activity.getCurrentFileUrl())) {
                            // The progress bar is looked up once and cached in the activity's
                            // field; the layout may not contain it, so every use is null-checked.
                            if(activity.downloadProgress == null)
                                activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

                            if(activity.downloadProgress != null)
                                activity.downloadProgress.setVisibility(View.GONE);

                            activity.updateMenuItems();

                            // If this was a Download & Play, start playback now

                            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                            // AUTOPLAY defaults to false when the extra is absent, so a plain
                            // download only reaches the DOWNLOADED branch below.
                            if(autoPlay) {
                                Intent svcIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);

                                // Show that playback is starting, and update
                                // the status of the track in the cache

                                activity.updateStatusText(CacheStatus.PLAYING);
                                // fromUri is already known to be non-empty here; the checks that
                                // matter are a bound cache and a loaded playlist. Without them the
                                // label still changes but nothing is stored.
                                if(fromUri != null && activity.audioCache != null && activity.playlist != null) {
                                    // Resolve the current playback position from
                                    // the audio service

                                    int seekPosition = -1;
                                    // seekPosition stays -1 when no audio service is bound; only
                                    // then is the status stored alone, leaving the saved position
                                    // in the cache as it was.
                                    if(activity.audioService != null)
                                        seekPosition = activity.audioService.getPosition();

                                    if(seekPosition != -1)
                                        activity.audioCache.setPositionAndStatus(fromUri, seekPosition, CacheStatus.PLAYING);
                                    else
                                        activity.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
                                }

                                // The extras match those that the activity's playTrack sends with
                                // a PLAY command, so the service plays the activity's currently
                                // shown track index.
                                svcIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", activity.currentTrack);
                                svcIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                                // startAudioService both starts the service and binds to it if the
                                // activity is not yet bound, so the seek bar can follow playback.
                                activity.startAudioService(svcIntent);
                            } else {
                                // Mark the download as completed and update
                                // the status of the track in the cache

                                activity.updateStatusText(CacheStatus.DOWNLOADED);
                                if(fromUri != null && activity.audioCache != null && activity.playlist != null) {
                                    // Resolve the current playback position from
                                    // the audio service

                                    int seekPosition = -1;
                                    // Same position lookup as the auto-play branch, storing
                                    // DOWNLOADED instead of PLAYING.
                                    if(activity.audioService != null)
                                        seekPosition = activity.audioService.getPosition();

                                    if(seekPosition != -1)
                                        activity.audioCache.setPositionAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
                                    else
                                        activity.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                } else {
                    // Only a deletion of the track on screen is reported; deletions of other files
                    // are ignored.
                    if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                        if(fromUri != null && fromUri.length() > 0) {
                            if(fromUri.equals(activity.getCurrentFileUrl())) {
                                activity.showStatus(context.getString(R.string.status_deleted));
                                // The temporary deleted status stays for 4500 ms before
                                // StatusResetTask4 puts back the live player or cache status.
                                if(activity.handler != null)
                                    activity.handler.postDelayed(new StatusResetTask4(this), 4500);

                                // A long toast is shown as well, so the deletion is noticed even
                                // if the status line is off screen.
                                Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Cancellation only changes the label and menu; the download bar is
                        // handled by the file downloader receiver.
                        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
                            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                            if(fromUri != null && fromUri.length() > 0) {
                                if(fromUri.equals(activity.getCurrentFileUrl())) {
                                    activity.updateStatusText(CacheStatus.CANCELLED);
                                    activity.updateMenuItems();
                                }
                            }
                        } else {
                            // A non-empty ERROR_MESSAGE is formatted into the error string; a null
                            // or empty one falls back to the generic ERROR label.
                            if("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
                                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                                if(fromUri != null && fromUri.length() > 0) {
                                    if(fromUri.equals(activity.getCurrentFileUrl())) {
                                        String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");

                                        if(message != null && message.length() > 0)
                                            activity.showStatus(context.getString(R.string.error_message, message));
                                        else
                                            activity.updateStatusText(CacheStatus.ERROR);

                                        activity.updateMenuItems();
                                    }
                                }
                            } else {
                                // STATUS_CHANGE carries its uri in the FILE extra rather than
                                // FROM_URI, but the same empty and current-track checks apply.
                                if("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                                    String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
                                    if(file != null && file.length() > 0) {
                                        if(file.equals(activity.getCurrentFileUrl())) {
                                            String statusStr = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                                            if(statusStr != null) {
                                                // CacheStatus.valueOf throws
                                                // IllegalArgumentException when the STATUS string is
                                                // not the exact name of a constant, so the sender
                                                // must pass a constant name.
                                                CacheStatus status = CacheStatus.valueOf(statusStr);
                                                activity.updateStatusText(status);
                                                activity.updateMenuItems();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // Restores the status line some time after a deleted download was reported.
    static final class StatusResetTask4 implements Runnable {
        /**
         * The receiver it was posted from; every field it touches is read through
         * receiver.activity when the task runs, not when it was posted.
         */
        final Podcast17350_Episode$AudioCacheServiceReceiver receiver;

        StatusResetTask4(Podcast17350_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Status selection reads the services as they are after the delay, so a track that started
         * playing meanwhile shows PLAYING; updateMenuItems runs on every path, even with neither
         * service bound.
         */
        @Override
        public void run() {
            // The live player state wins; otherwise the cache status of the current uri is shown.
            if (receiver.activity.audioService != null && receiver.activity.audioService.isPlaying()) {
                receiver.activity.updateStatusText(CacheStatus.PLAYING);
            } else if (receiver.activity.audioService != null && receiver.activity.audioService.isPaused()) {
                receiver.activity.updateStatusText(CacheStatus.PAUSED);
            } else if (receiver.activity.audioCache != null) {
                receiver.activity.updateStatusText(receiver.activity.audioCache.getStatus(receiver.activity.getCurrentFileUrl()));
            }
            receiver.activity.updateMenuItems();
        }
    }
}

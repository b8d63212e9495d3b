/*
 * Keeps the episode screen in step with broadcasts from the audio cache service about loading,
 * downloading, deletion, cancellation, errors and status changes. Every branch except LOADED first
 * checks that the broadcast's URI equals the screen's current track URI, so events for other
 * episodes change nothing. It reads and writes the activity's package-visible fields
 * (downloadProgress, audioCache, playlist, handler) and calls its update methods. The activity
 * creates and registers it in addFilters and unregisters it in onStop, so it only runs while the
 * screen is started. When a finished download carries the autoplay flag, it records PLAYING in the
 * cache and starts the audio service on the current track.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17348_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The screen this receiver updates; every branch reads its current track and calls back into
     * it.
     */
    final Podcast17348_Episode episode;

    public Podcast17348_Episode$AudioCacheServiceReceiver(Podcast17348_Episode podcast17348_episode)
    {
        super();
        episode = podcast17348_episode;
    }

    /**
     * Runs on the main thread, as receivers registered without a Handler do, so it can touch views
     * directly.
     */
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action))
        {
            String name = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // LOADED carries a file name instead of a URI, and only the load of this screen's own
            // cache file (the name onStop saves and the cache connection requests) refreshes the
            // menu.
            if(name != null && name.equals("Podcast17348_cache.dat"))
                episode.updateMenuVisibility();
        } else
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // The length check matters because getCurrentUri returns "" when no track is loaded;
            // without it a broadcast with an empty URI would match that empty current URI.
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                episode.updateMenuVisibility();
        } else
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                // The progress bar is looked up lazily and cached in the activity field, which the
                // downloader receiver also fills.
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateMenuVisibility();
                boolean play = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                if(play)
                {
                    // The play intent carries no seek position; the service is told only the track
                    // index and player type.
                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.setStatusText(CacheStatus.PLAYING);
                    if(uri != null && episode.audioCache != null && episode.playlist != null)
                    {
                        // The value -1 means no bound audio service; then only the status is
                        // stored, so a position saved earlier is kept rather than overwritten.
                        int currentTime = -1;
                        if(episode.audioService != null)
                            currentTime = episode.audioService.getPosition();
                        if(currentTime != -1)
                            episode.audioCache.setPositionAndStatus(uri, currentTime, CacheStatus.PLAYING);
                        else
                            episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
                    }
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.currentTrack);
                    // Player type 2 is the same value the audio service receiver requires before
                    // it applies a state change to this screen.
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(playIntent);
                } else
                {
                    // Without autoplay the status becomes DOWNLOADED, and the cache stores it the
                    // same way, with the live position when the service is bound.
                    episode.setStatusText(CacheStatus.DOWNLOADED);
                    if(uri != null && episode.audioCache != null && episode.playlist != null)
                    {
                        int currentTime = -1;
                        if(episode.audioService != null)
                            currentTime = episode.audioService.getPosition();
                        if(currentTime != -1)
                            episode.audioCache.setPositionAndStatus(uri, currentTime, CacheStatus.DOWNLOADED);
                        else
                            episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                    }
                }
            }
        } else
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                episode.setStatusMessage(context.getString(R.string.status_deleted));
                if(episode.handler != null)
                    episode.handler.postDelayed(new DeleteStatusRunnable(), 4500L);
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                episode.setStatusText(CacheStatus.CANCELLED);
                episode.updateMenuVisibility();
            }
        } else
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                String error = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty error text is shown inside the error_message format; an absent or
                // empty one falls back to the generic ERROR label.
                if(error != null && error.length() > 0)
                    episode.setStatusMessage(context.getString(R.string.error_message, new Object[] {
                        error
                    }));
                else
                    episode.setStatusText(CacheStatus.ERROR);
                episode.updateMenuVisibility();
            }
        } else
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE names its track in the FILE extra rather than FROM_URI, unlike the
            // other cache broadcasts.
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                String status = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                if(status != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // CacheStatus constant, so the service must send constant names exactly.
                    CacheStatus cacheStatus = CacheStatus.valueOf(status);
                    episode.setStatusText(cacheStatus);
                    episode.updateMenuVisibility();
                }
            }
        }
    }


    // Replaces the "deleted" message with the current cache status.
    class DeleteStatusRunnable
        implements Runnable
    {

        public void run()
        {
            // updateStatus does nothing while the cache is unbound, so in that case the "deleted"
            // message stays visible.
            episode.updateStatus(episode.getCurrentUri());
        }

        private DeleteStatusRunnable()
        {
        }

    }
}

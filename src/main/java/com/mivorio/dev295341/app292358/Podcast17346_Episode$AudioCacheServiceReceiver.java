/*
 * Keeps the episode screen in step with the audio cache service by reacting to its broadcasts. It
 * updates the options menu, the status line and the download progress bar. Every branch except
 * LOADED acts only when the broadcast's URI extra equals the URI of the track currently shown, so
 * events for other episodes pass through without effect. When a download finishes, or the file is
 * found already cached, the receiver records the track's status and known position in the cache.
 * If the AUTOPLAY extra is set, it also starts playback through the episode's startAudioService.
 * All state lives in the episode's package-visible fields, which the receiver reads and writes
 * directly.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivorio.dev295341.app292358.Podcast17346_Episode.ClearStatusTask;

public class Podcast17346_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose fields and helpers every branch reads and updates; set once in the
     * constructor and never replaced.
     */
    final Podcast17346_Episode episode;
    
    /**
     * Constructor for the inner class used to receive notifications from the AudioCacheService
     * 
     * @param _episode The parent activity reference
     */
    public Podcast17346_Episode$AudioCacheServiceReceiver(Podcast17346_Episode _episode)
    {
        episode = _episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // LOADED identifies a cache file by name rather than a track URI. Only the file this
        // screen asks for in CacheServiceConnection triggers a menu refresh, because the download,
        // cancel and delete items depend on what that file lists as cached.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action))
        {
            // Get the filename of the loaded cache
            String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            
            if (filename != null && filename.equals("Podcast17346_cache.dat"))
            {
                episode.updateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // Null, empty and non-matching URIs are all skipped. getCurrentItemUrl returns an
            // empty string when no track is shown, and the length check keeps an empty extra from
            // matching that case.
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                episode.updateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                // The progress bar is looked up lazily and kept in the episode's field. Here it is
                // hidden because the transfer is over, whether the file was just downloaded or was
                // already cached.
                if (episode.downloadProgress == null)
                {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null)
                {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateOptionsMenu();

                // A broadcast without the AUTOPLAY extra counts as false, so the file is only
                // marked DOWNLOADED and nothing starts playing.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);

                if (autoplay)
                {
                    // The PLAY intent is built first but sent only at the end, after the track
                    // index and player type are attached, so the cache status below is written
                    // before the service is started.
                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

                    episode.setStatus(CacheStatus.PLAYING);

                    // The status and position are written to the cache only when both the cache
                    // service and the playlist are present; otherwise only the on-screen status
                    // changes.
                    if (fileName != null && episode.cacheService != null && episode.playlist != null)
                    {
                        // -1 means no position is known. With no audio service bound, only the
                        // status is written and any saved position is left as it was. Example: if
                        // the service reports 42000, setPositionAndStatus stores 42000 with
                        // PLAYING.
                        int progress = -1;

                        if (episode.audioService != null)
                        {
                            progress = episode.audioService.getPosition();
                        }
                        if (progress != -1)
                        {
                            episode.cacheService.setPositionAndStatus(fileName, progress, CacheStatus.PLAYING);
                        }
                        else
                        {
                            episode.cacheService.setStatus(fileName, CacheStatus.PLAYING);
                        }
                    }

                    // The service plays the entry at currentTrack. Player type 2 is the value
                    // AudioServiceReceiver requires before it treats state broadcasts as belonging
                    // to this screen.
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    // startAudioService also binds the audio service when it is not bound yet, so
                    // the screen receives a service reference for later updates.
                    episode.startAudioService(playIntent);
                }
                else
                {
                    // Mark the file as downloaded and save the seek point
                    episode.setStatus(CacheStatus.DOWNLOADED);
                    // Uses the same position rule as the autoplay branch, but records DOWNLOADED,
                    // so the saved seek point survives until the user presses play.
                    if (fileName != null && episode.cacheService != null && episode.playlist != null)
                    {
                        int progress = -1;

                        if (episode.audioService != null)
                        {
                            progress = episode.audioService.getPosition();
                        }
                        if (progress != -1)
                        {
                            episode.cacheService.setPositionAndStatus(fileName, progress, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            episode.cacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {                
                // The "deleted" text is temporary: ClearStatusTask replaces it 4500 ms later with
                // the playing, paused or cache status.
                episode.setStatusText(context.getString(R.string.status_deleted));
                if (episode.handler != null)
                {
                    // The task is given this receiver, and reaches the episode through the
                    // receiver's episode field.
                    episode.handler.postDelayed(new ClearStatusTask(this), 4500L);
                }
                // The toast uses the episode as its context, so it is tied to the screen rather
                // than to the broadcast's context.
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                // A cancelled download shows CANCELLED. The menu refresh that follows brings the
                // download item back and hides cancel.
                episode.setStatus(CacheStatus.CANCELLED);
                episode.updateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                // Display the error message if any
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty message is shown inside the error_message format string. A missing
                // or empty message falls back to the generic ERROR label.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                }
                else
                {
                    episode.setStatus(CacheStatus.ERROR);
                }

                // The menu is refreshed after an error so the download, cancel and delete items
                // match the cache's state after the failure.
                episode.updateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE carries the track in the FILE extra, not FROM_URI like the other cache
            // broadcasts.
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                if (statusValue != null)
                {
                    // The STATUS extra must name a CacheStatus constant exactly. Enum valueOf
                    // throws IllegalArgumentException for any other name.
                    CacheStatus status = CacheStatus.valueOf(statusValue);
                    episode.setStatus(status);
                    episode.updateOptionsMenu();
                }
            }
        }
    }
}

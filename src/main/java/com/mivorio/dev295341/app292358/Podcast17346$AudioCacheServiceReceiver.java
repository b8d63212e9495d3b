/*
 * Drives the podcast list screen from broadcasts sent by the audio cache service. The activity
 * registers it in onStart and removes it in onStop. A status change redraws the list. A finished
 * or already-cached download whose URI is in the current playlist starts playback of that track
 * when the broadcast asks for autoplay. A deleted file of a listed track shows a toast, loading
 * this screen's own cache file starts the cache sync task, and an error with text is shown as a
 * toast. It reads and drives the activity's playlist and audio service fields directly, and either
 * may be null when a broadcast arrives.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17346$AudioCacheServiceReceiver extends BroadcastReceiver
{
    final Podcast17346 activity;

    public Podcast17346$AudioCacheServiceReceiver(Podcast17346 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Podcast17346 activity = this.activity;

        String action = intent.getAction();
        boolean audioCacheDownloading = "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action);
        boolean audioCacheAlreadyInCache = "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
        // Status changes carry no URI, so the whole list is redrawn; the adapter was given the
        // cache service as its status source, so redrawing picks up each row's new cache state.
        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
            if(baseAdapter != null)
                baseAdapter.notifyDataSetChanged();
        }
        else if(audioCacheDownloading || audioCacheAlreadyInCache)
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // Broadcasts without a URI, or with an empty one, are ignored.
            if(fromUri != null && fromUri.length() > 0)
            {
                // -1 means not found; with no playlist loaded the lookup is skipped, so only URIs
                // that belong to the list on screen can start playback.
                int trackIndex = -1;
                if(activity.playlist != null)
                    trackIndex = activity.playlist.indexOfUri(fromUri);
                if(trackIndex != -1)
                {
                    // Autoplay defaults to false, so a plain download ends here without touching
                    // playback.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    if(autoPlay)
                    {
                        // The service gets this playlist before the PLAY intent so that
                        // TRACK_INDEX refers to this list; if the service is not bound yet, this
                        // step is skipped and startAudioService below binds it.
                        if(activity.audioService != null)
                        {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refreshPlaylist();
                            activity.audioService.setActive(true);
                        }
                        // Example: a download of the URI at playlist index 3 sends PLAY with
                        // TRACK_INDEX 3 and PLAYER_TYPE 2, the same player type that
                        // startAudioService sends.
                        Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, activity, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent);
                        activity.startAudioService();
                    }
                }
            }
        }
        else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                // The toast appears only when the deleted file belongs to a track of the current
                // playlist; deletions for other lists pass silently.
                if(activity.playlist != null && activity.playlist.indexOfUri(fromUri) != -1)
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        }
        else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action))
        {
            String cacheFilename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // The cache service can load files for other screens; only this screen's cache file
            // starts the sync task and the redraw.
            if(cacheFilename != null && cacheFilename.equals("Podcast17346_cache.dat"))
            {
                // startCacheLoadTask replaces the activity's cacheLoadTask with a new task, which
                // onStop cancels.
                activity.startCacheLoadTask();
                BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
                if(baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
            }
        }
        else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action))
        {
        }
        else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action))
        {
            String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
            // Missing or empty messages are dropped instead of being shown as a blank toast.
            if(errorMessage != null && errorMessage.length() > 0)
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Reacts to audio cache broadcasts on behalf of the podcast list activity that owns it. A cache
 * status change, or a finished load of this activity's cache file, redraws the list. A DOWNLOADED
 * or ALREADY_IN_CACHE notice for a track in the current playlist starts that track when the sender
 * asked for autoplay. Deleting a playlist track and a cache error each show a toast. Because
 * registerReceiver is called without a handler, onReceive runs on the main thread, so the direct
 * reads and writes of the activity's package-private fields share the activity's own thread.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17341$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Set once from the constructor. The activity registers this receiver in onStart and
     * unregisters it in onStop, so it only receives broadcasts between those two calls.
     */
    final Podcast17341 activity;

    public Podcast17341$AudioCacheServiceReceiver(Podcast17341 context) {
        activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast17341 activity = this.activity;
        String action = intent.getAction();
        // Records whether any branch wants the rows redrawn, so the adapter is notified once at
        // the end rather than from inside each branch.
        boolean updateList = false;

        // This branch reads no extras; it only marks the list for a redraw so the rows pick up
        // whatever cache status the adapter's status source now reports.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            updateList = true;
        }
        else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // An absent or empty uri ends this branch with no action.
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                int idx = -1;
                // idx stays -1 when the activity has no playlist or the uri is not one of its
                // tracks, so downloads of tracks from other playlists are ignored here.
                if (activity.playlist != null) idx = activity.playlist.indexOfUri(fromUri);
                if (idx != -1) {
                    // AUTOPLAY defaults to false when the extra is missing. The download-and-play
                    // context item sends true when the cache service is not bound, and the plain
                    // download item sends false.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Start playing the downloaded track
                        if (activity.audioService != null) {
                            // The activity's playlist is handed to a bound service before the PLAY
                            // intent goes out, so the TRACK_INDEX below refers to a position in
                            // this playlist.
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refreshPlaylist();
                            AudioService service = activity.audioService;
                            service.setActive(true);
                        }
                        // The PLAY intent is sent even when the service is not bound yet, because
                        // startService creates the service if needed. PLAYER_TYPE 2 is the same
                        // value the activity's other play and start intents use.
                        Intent playIntent1 = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, activity, AudioService.class);
                        playIntent1.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", idx);
                        playIntent1.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent1);
                        // Binds afterwards only if the activity is neither bound nor already
                        // binding; otherwise startAudioService does nothing.
                        activity.startAudioService();
                    }
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // The toast only appears for files that belong to the playlist currently shown.
            if (fromUri != null && fromUri.length() > 0 && activity.playlist != null) {
                int idx = activity.playlist.indexOfUri(fromUri);
                if (idx != -1)
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // LOADED broadcasts for other cache files are ignored. This file name is the one
            // CacheServiceConnection passes to requestCache, so the broadcast marks the end of
            // that request.
            if (fileName != null && fileName.equals("Podcast17341_cache.dat")) {
                // The task is stored on the activity so onStop can cancel it. A second LOADED
                // replaces the field with a new task and does not cancel the earlier one.
                activity.cacheLoadTask = new EpisodeCacheSyncTask(activity);
                if (activity.cacheLoadTask != null)
                    activity.cacheLoadTask.execute();
                updateList = true;
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            // Missing or empty messages produce no toast.
            String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }

        // A null adapter, before updateList has built the list, skips the redraw.
        if (updateList) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}

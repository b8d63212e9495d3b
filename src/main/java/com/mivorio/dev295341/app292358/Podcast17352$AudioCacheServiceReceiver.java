/*
 * Turns AudioCacheService broadcasts into updates on the owning Podcast17352 activity. Each
 * intent's action picks one branch. Status changes and a loaded cache file refresh the list rows.
 * A finished or already-cached download can start playback of that track. Deletions and errors are
 * reported with a toast. The receiver reads and writes the activity's package-private fields
 * directly, and onStart and onStop of the activity register and unregister it.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Broadcast receiver for receiving status updates from the AudioCacheService.
 */
public class Podcast17352$AudioCacheServiceReceiver
        extends BroadcastReceiver {

    /**
     * Receives the activity whose playlist, audioService and cacheLoadTask fields every branch
     * below reads or replaces.
     */
    final Podcast17352 activity;

    /**
     * Construct an instance of the receiver.
     *
     * @param activity The activity this receiver works with.
     */
    public Podcast17352$AudioCacheServiceReceiver(Podcast17352 activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Row icons and labels come from the cache service's status, so redrawing the adapter is
        // all a status change needs.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (
                "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Both download outcomes carry the source uri, and the same autoplay path handles
            // them.
            String track = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((track != null) && (track.length() > 0)) {
                int index = -1;
                if (activity.playlist != null) {
                    index = activity.playlist.indexOfUri(track);
                }
                // An index of -1 means the uri is not in the displayed playlist, or there is no
                // playlist, so downloads started for other lists are ignored here.
                if (index != -1) {
                    // Defaults to false, so only a download request that set AUTOPLAY true, as the
                    // context menu's download-and-play entry does when the cache is unbound,
                    // starts playback when the file arrives.
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.mivorio.dev295341.app292358.extra.AUTOPLAY",
                            false);
                    if (autoPlay) {
                        // When the service is not yet bound, the PLAY intent below still starts
                        // it, and startAudioService then binds so the activity gets the reference.
                        if (activity.audioService != null) {
                            // Set the track list in the audio service.
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refreshPlaylist();
                            activity.audioService.setActive(true);
                        }

                        // Sends PLAY straight to AudioService with the playlist index found above,
                        // using the same PLAYER_TYPE value as onClick and startAudioService.
                        Intent startIntent = new Intent(
                                "com.mivorio.dev295341.app292358.audio.action.PLAY",
                                null,
                                activity,
                                AudioService.class);
                        startIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
                        startIntent.putExtra(
                                "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                                2);
                        activity.startService(startIntent);

                        // Binds only when neither bound nor already binding, so calling it after
                        // every autoplay download causes no second bind.
                        activity.startAudioService();
                    }
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            String track = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((track != null) && (track.length() > 0)) {
                int index = -1;
                if (activity.playlist != null) {
                    index = activity.playlist.indexOfUri(track);
                }
                // A toast is shown only for files of the displayed playlist; deletions of other
                // tracks pass silently.
                if (index != -1) {
                    final String msg = activity.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // Only the cache state file that CacheConnection requests by this exact name starts a
            // sync, so LOADED broadcasts for other files are ignored.
            if ((file != null) && (file.equals("Podcast17352_cache.dat"))) {
                // Replaces any earlier task in the activity field, and onStop cancels whichever
                // task is stored there.
                activity.cacheLoadTask = new CacheStateSyncTask(activity);
                if (activity.cacheLoadTask != null) {
                    activity.cacheLoadTask.execute(new Void[0]);
                }

                // Trigger a refresh.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            // Null or empty messages produce no toast.
            String msg = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
            if ((msg != null) && (msg.length() > 0)) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}

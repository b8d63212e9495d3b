/*
 * Acts on audio cache broadcasts for the podcast list activity it is built with. Status-change and
 * cache-loaded broadcasts redraw the activity's list adapter so the per-row cache indicators match
 * the cache. A download that finishes, or is found already cached, can start playback of that
 * track when the broadcast carries the autoplay flag. Deletions and errors become long toasts. The
 * activity registers it in onStart and unregisters it in onStop, so it only acts while that
 * activity is started.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose playlist, services and list adapter every branch reads or changes; the
     * receiver keeps no state of its own.
     */
    final Podcast17335 podcast;

    public AudioCacheServiceReceiver(Podcast17335 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action string picks a branch; an action not listed here falls through and
        // nothing happens.
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter is null until the activity's refreshList has set one, so the redraw is
            // skipped before the list exists.
            BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged(); // Update icons to show current cache status
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI"); // Get URL of file that was downloaded
            if (fromUri != null && fromUri.length() > 0) {
                // A missing playlist is treated like a URI that isn't in it (-1), so downloads
                // that belong to other lists are ignored.
                int trackIndex = podcast.playlist != null ? podcast.playlist.indexOfUri(fromUri) : -1;
                if (trackIndex != -1) { // is the file in this list?
                    if (intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) { // is autoplay set?
                        // The service is only present once the activity's binding has completed;
                        // without it the explicit PLAY intent below still reaches AudioService by
                        // class.
                        if (podcast.audioService != null) {
                            podcast.audioService.setPlaylist(podcast.playlist); // Make sure service knows what's playing
                            podcast.audioService.refreshPlaylist();
                            podcast.audioService.setActive(true);
                        }
                        // Sends the index found above and player type 2, the same type the
                        // activity's own play requests use; startAudioService then binds unless a
                        // binding exists or is already pending.
                        Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, podcast, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        podcast.startService(playIntent);
                        podcast.startAudioService();
                    }
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI"); // Get URL of file that was deleted
            if (fromUri != null && fromUri.length() > 0) {
                if (podcast.playlist != null && podcast.playlist.indexOfUri(fromUri) != -1) {
                    // Only report files that are in this playlist
                    Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // Only the cache file that AudioCacheConnection asks for starts a sync; LOADED
            // broadcasts naming any other file are ignored.
            if (filename != null && filename.equals("Podcast17335_cache.dat")) {
                // A new sync task replaces whatever reference was held; onStop cancels the task
                // stored in this field.
                podcast.cacheLoadTask = new CacheStateSyncTask(podcast);
                if (podcast.cacheLoadTask != null) {
                    podcast.cacheLoadTask.execute(new Void[] {});
                }

                // Refresh list so indicators are displayed
                BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            // Missing or empty messages are dropped, so no blank toast appears.
            String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
                Toast.makeText(podcast, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}

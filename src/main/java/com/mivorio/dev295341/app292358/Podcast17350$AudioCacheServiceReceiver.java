/*
 * Reacts to broadcasts from the audio cache service on behalf of the podcast list activity,
 * reading and writing the activity's fields directly. Status changes and a loaded cache file
 * redraw the list through its adapter. A finished or already cached download of a track in this
 * playlist can hand the playlist to the playback service and start that track. Deletions of this
 * playlist's tracks and cache errors become toasts. The activity creates and registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17350$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast17350 podcast;

    public Podcast17350$AudioCacheServiceReceiver(Podcast17350 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Podcast17350 activity = this.podcast;
        final String action = intent.getAction();
        // STATUS_CHANGE carries no extras that are read here, so the adapter simply redraws its
        // rows to reflect the new cache state.
        if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter is null until refreshList has set one, for example while the playlist is
            // still being loaded by the manager service.
            final BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A missing or empty FROM_URI is ignored. Otherwise the uri is looked up in the
            // activity's playlist, where -1 means it is not one of this list's tracks.
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                int trackIndex = -1;
                if (this.podcast.playlist != null) {
                    trackIndex = this.podcast.playlist.indexOfUri(fromUri);
                }
                if (trackIndex != -1) {
                    // Only downloads that asked for AUTOPLAY start playback. The intent-based
                    // download-and-play request from the context menu sets it to true, and a plain
                    // download sets it to false and ends here.
                    if (intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) {
                        // When the service is already bound, it first takes this playlist so that
                        // TRACK_INDEX below refers to the same list. The PLAY intent is sent even
                        // when the service is not bound yet.
                        if (this.podcast.audioService != null) {
                            this.podcast.audioService.setPlaylist(this.podcast.playlist);
                            this.podcast.audioService.refreshPlaylist();
                            final AudioService audioService = this.podcast.audioService;
                            final Podcast17350 podcast2 = this.podcast;
                            audioService.setActive(true);
                        }
                        // Playback starts through the service's PLAY action with the track's
                        // index. startAudioService then binds, unless a bind is already requested
                        // or in place.
                        final Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
                                this.podcast, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        this.podcast.startService(playIntent);
                        this.podcast.startAudioService();
                    }
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // The toast appears only for uris in this playlist, so deletions of other cached
                // files pass silently.
                if (this.podcast.playlist != null && this.podcast.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(this.podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // Only a load of this activity's own cache file starts a CacheStateSyncTask, and loads
            // for other filenames are ignored. The new task replaces any earlier reference in
            // loadTask, which onStop cancels and clears.
            if (filename != null && filename.equals("Podcast17350_cache.dat")) {
                this.podcast.loadTask = new CacheStateSyncTask(this.podcast);
                if (this.podcast.loadTask != null) {
                    this.podcast.loadTask.execute(new Void[0]);
                }
                final BaseAdapter adapter2 = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
            // Error messages arrive as ready text and are shown as they are. A null or empty
            // message shows nothing.
            final String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(this.podcast, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}

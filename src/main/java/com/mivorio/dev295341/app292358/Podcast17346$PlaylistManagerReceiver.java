/*
 * Installs the results of the playlist manager service into the podcast list activity. On
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED it takes the manager's current playlist, forces repeat
 * off, carries the shuffle mode over, syncs the audio service, redraws the list and refreshes the
 * options menu; a load also saves the playlist, and an expansion hides the refresh spinner.
 * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the
 * spinner. Every branch works on the activity's package-private playlist and audioService fields.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17346$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast17346 activity;

    public Podcast17346$PlaylistManagerReceiver(Podcast17346 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Podcast17346 activity = this.activity;

        String action = intent.getAction();
        if("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Evaluated against the old activity.playlist, before it is replaced below: true when
            // the service holds no playlist or the same one, in which case the service is moved to
            // the new instance afterwards.
            boolean wasPlaying = false;
            if(activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
                wasPlaying = true;
            // Repeat is reset to OFF on each load; getShuffleMode still reads the old playlist (or
            // the service) at this point, so the shuffle mode carries over to the new list.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            // The manager hands its result over through its static current playlist; null leaves
            // the screen with its old list and skips every step below.
            Playlist newPlaylist = Podcast17346_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // syncServicePlaylist carries the service's current track and player state into
                // the new playlist before the list is redrawn from it.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                // The loaded playlist is written back to the JSON file through the manager's SAVE
                // action.
                activity.savePlaylist();
                // wasPlaying is false whenever audioService was null, so this block never
                // dereferences an unbound service.
                if(wasPlaying)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                // Rebuilds the options menu so that items which depend on the playlist, such as
                // go-to-current-track, are evaluated again.
                activity.invalidateOptionsMenu();
            }
        }
        else if("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // When no stored playlist could be loaded, an expansion is started; it answers later
            // with PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same install sequence as after a load, without the save: expandPlaylist already asks
            // the manager to save after expanding.
            boolean wasPlaying = false;
            if(activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
                wasPlaying = true;
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Podcast17346_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                if(wasPlaying)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.invalidateOptionsMenu();
            }
            // The spinner started by expandPlaylist is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        }
        else if("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String playlistStatusName = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
            if(playlistStatusName != null)
            {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant, so the STATUS extra must carry an exact constant name.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                switch(status)
                {
                    // Only an expansion error hides the spinner; the other statuses leave the
                    // screen unchanged.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

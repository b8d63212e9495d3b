/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist replaces the
 * activity's playlist, is synced to the audio service and the list, and refreshes the options
 * menu. A failed load falls back to expansion, and an expansion error hides the refresh spinner.
 * The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17343$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Podcast17343 activity;

  public Podcast17343$PlaylistManagerReceiver(Podcast17343 podcast)
  {
    this.activity = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Ends up true only when the service exists and holds either no playlist or the same playlist
    // as the activity; the check runs before the playlist is replaced, so it compares against the
    // old one.
    boolean restart = true;
    String action = intent.getAction();
    if ("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null)
          && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))))
        restart = false;
      // Repeat is reset to OFF on each load, while shuffle carries over from the old playlist or
      // the service through getPlayOrder.
      RepeatMode repeatMode = RepeatMode.OFF;
      ShuffleMode playOrder = this.activity.getPlayOrder();
      Playlist newPlaylist = Podcast17343_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        this.activity.playlist = newPlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setShuffleMode(playOrder);
        // Runs before the adapter update so that the new playlist's current index and player state
        // follow the track the service is on.
        Podcast17343.syncServicePlaylist(this.activity, this.activity.playlist);
        this.activity.updateListAdapter(this.activity.getListView());
        // Only a load saves here; an expansion was asked to save itself through
        // SAVE_AFTER_EXPANDING.
        this.activity.savePlaylist();
        if (restart)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refreshPlaylist();
        }
        this.activity.invalidateOptionsMenu();
      }
    }
    else if ("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // Building the playlist by expansion instead ends in PLAYLIST_EXPANDED or ERROR.
      this.activity.expandPlaylist();
    }
    else if ("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null)
          && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))))
        restart = false;
      RepeatMode repeatMode = RepeatMode.OFF;
      ShuffleMode playOrder = this.activity.getPlayOrder();
      Playlist newPlaylist = Podcast17343_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        this.activity.playlist = newPlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setShuffleMode(playOrder);
        Podcast17343.syncServicePlaylist(this.activity, this.activity.playlist);
        this.activity.updateListAdapter(this.activity.getListView());
        if (restart)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refreshPlaylist();
        }
        this.activity.invalidateOptionsMenu();
      }
      // Reached whether or not a playlist came back, so the spinner started by expandPlaylist is
      // cleared either way.
      this.activity.hideRefreshProgress();
    }
    else if ((!"com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.ERROR".equals(action)))
    {
      String statusText = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
      if (statusText != null)
      {
        // valueOf throws IllegalArgumentException if the text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        switch (status)
        {
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}

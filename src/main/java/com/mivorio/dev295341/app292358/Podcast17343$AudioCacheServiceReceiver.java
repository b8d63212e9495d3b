/*
 * Turns cache service broadcasts into row redraws, toasts and playback starts for the owning
 * activity, reading its playlist, audioService and list adapter fields directly. The activity
 * creates one instance in onStart, registers it for the seven cache actions with the default
 * category, and unregisters it in onStop, so it reacts only while the activity is started. At most
 * one branch runs for each broadcast.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Handles cache service broadcasts for this activity. STATUS_CHANGE redraws rows. DOWNLOADED and
 * ALREADY_IN_CACHE start playback only with AUTOPLAY and a URI in this playlist. DELETED toasts
 * only for this playlist's URIs. LOADED reacts only to "Podcast17343_cache.dat". ERROR shows its
 * message; CANCELLED is ignored.
 */
public class Podcast17343$AudioCacheServiceReceiver extends BroadcastReceiver
{
  /**
   * The activity whose fields each broadcast reads and updates; set once by the constructor.
   */
  final Podcast17343 activity;

  public Podcast17343$AudioCacheServiceReceiver(Podcast17343 podcast)
  {
    this.activity = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {
      // getListAdapter returns null until updateListAdapter installs a PlaylistAdapter, so the
      // redraw is skipped until then.
      BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else if (("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
    {
      String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0))
      {
        int trackIndex;
        // -1 covers both a URI outside this playlist and no playlist at all; either way autoplay
        // is skipped.
        if (this.activity.playlist != null)
          trackIndex = this.activity.playlist.indexOfUri(fromUri);
        else
          trackIndex = -1;
        if ((trackIndex != -1) && (intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)))
        {
          // With no bound service the playlist is not handed over here; the PLAY intent below
          // still starts the service, and startAudioService then binds it.
          if (this.activity.audioService != null)
          {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refreshPlaylist();
            this.activity.audioService.setActive(true);
          }
          // The track index is the one found in this playlist, and PLAYER_TYPE 2 is the same value
          // that startAudioService and the play button send.
          Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.activity, AudioService.class);
          playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
          this.activity.startService(playIntent);
          this.activity.startAudioService();
        }
      }
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action))
    {
      String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (this.activity.playlist != null)
          && (this.activity.playlist.indexOfUri(fromUri) != -1))
        Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    }
    else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action))
    {
      String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
      if ((fileName != null) && (fileName.equals("Podcast17343_cache.dat")))
      {
        // Starts a fresh cache state sync task, replacing the activity's cacheLoadTask reference,
        // then redraws the rows so the loaded cache status shows.
        Podcast17343.startCacheLoad(this.activity);
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
    else if ((!"com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action))
        && ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)))
    {
      String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
      if ((errorMessage != null) && (errorMessage.length() > 0))
        Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
    }
  }
}

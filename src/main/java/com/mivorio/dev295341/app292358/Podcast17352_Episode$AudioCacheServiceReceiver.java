/*
 * Listens for cache-service broadcasts and reflects them on the episode screen it was built with.
 * Most actions carry the file's URI in the FROM_URI extra and are acted on only when it equals the
 * episode's current file URL, so events for other tracks are ignored. Matching events update the
 * status line and the download menu items through the episode's helpers. A finished or
 * already-cached download also hides the progress bar, writes the playback position and status to
 * the cache, and starts the audio service if the AUTOPLAY extra is set. The episode registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17352_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

  /**
   * The activity whose package-visible fields and helpers every branch reads and changes; set once
   * by the constructor.
   */
  final Podcast17352_Episode episode;

  public Podcast17352_Episode$AudioCacheServiceReceiver(Podcast17352_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // LOADED names a cache file rather than a URI; only the file name the episode saves in onStop
    // triggers a menu refresh, because Delete and Download visibility depend on what the cache
    // holds.
    if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
      if (p != null && p.equals("Podcast17352_cache.dat")) episode.updateMenuItems();

    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      // The length check matters because getCurrentFileUrl returns an empty string when no track
      // is shown; without it an event with an empty URI would match.
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        episode.updateMenuItems();
      }

    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      // DOWNLOADED and ALREADY_IN_CACHE share this path, because in both cases the file is now
      // local.
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        // The bar is looked up once and kept in the episode's field; the second null check covers
        // layouts without that view.
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateMenuItems();
        // AUTOPLAY defaults to false, so a download broadcast without the extra only marks the
        // file as downloaded.
        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
        if (autoPlay) {
          // The command is built here but sent last, after the track index and player type extras;
          // player type 2 is the value the episode's own PLAY commands use and the one its audio
          // receiver accepts.
          Intent cmd = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
          episode.setStatusText(CacheStatus.PLAYING);

          // p is already non-null by the outer check; the playlist test limits the cache write to
          // an episode that has a track list loaded.
          if (p != null && episode.audioCache != null && episode.playlist != null) {
            int position = -1;
            // position stays -1 when no service is bound, and then only the status is written, so
            // the bookmark already stored is kept.
            if (episode.audioService != null) position = episode.audioService.getPosition();
            if (position != -1) {
              episode.audioCache.setPositionAndStatus(p, position, CacheStatus.PLAYING);
            } else {
              episode.audioCache.setStatus(p, CacheStatus.PLAYING);
            }
          }
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", episode.currentTrack);
          cmd.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
          episode.startPlaybackService(cmd);
        } else {
          // Without autoplay the file is marked DOWNLOADED, and the position is handled by the
          // same rule as above.
          episode.setStatusText(CacheStatus.DOWNLOADED);
          if (p != null && episode.audioCache != null && episode.playlist != null) {
            int position = -1;
            if (episode.audioService != null) position = episode.audioService.getPosition();
            if (position != -1) {
              episode.audioCache.setPositionAndStatus(p, position, CacheStatus.DOWNLOADED);
            } else {
              episode.audioCache.setStatus(p, CacheStatus.DOWNLOADED);
            }
          }
        }
      }

    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        // The deleted message is temporary: a CacheStateUpdateTask is posted on the episode's
        // handler to run 4500 ms later, and a toast reports the deletion at once.
        episode.setStatusMessage(context.getString(R.string.status_deleted));
        if (episode.handler != null) episode.handler.postDelayed(new CacheStateUpdateTask(this), 4500);
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }

    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        episode.setStatusText(CacheStatus.CANCELLED);
        episode.updateMenuItems();
      }

    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        // A non-empty message from the service is shown through the error_message format string;
        // otherwise the generic ERROR label is used.
        String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
        } else {
          episode.setStatusText(CacheStatus.ERROR);
        }
        episode.updateMenuItems();
      }

    } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      // STATUS_CHANGE carries the URI in the FILE extra, not in FROM_URI.
      String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
      if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentFileUrl())) {
        String strStatus = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
        if (strStatus != null) {
          // valueOf needs the STATUS extra to be the exact name of a CacheStatus constant; a
          // missing status is skipped.
          CacheStatus status = CacheStatus.valueOf(strStatus);
          episode.setStatusText(status);
          episode.updateMenuItems();
        }
      }
    }
  }
}

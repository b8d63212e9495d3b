/*
 * Turns file-downloader broadcasts for the episode's current track into screen updates. Progress
 * events fill the download progress bar and the status line, and cancel and error events hide the
 * bar and show the outcome. Each branch compares the FROM_URI extra with the episode's current
 * file URL and ignores other files, then refreshes the download menu items. The episode registers
 * this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17352_Episode$FileDownloaderReceiver extends BroadcastReceiver {

  /**
   * The activity whose progress bar, status line and menu items this receiver updates.
   */
  final Podcast17352_Episode episode;

  public Podcast17352_Episode$FileDownloaderReceiver(Podcast17352_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      // An empty URI is rejected so that it cannot match the empty string getCurrentFileUrl
      // returns when no track is shown.
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        // Both extras default to 0; a total of 0 or less means the size is unknown, so only the
        // byte count is shown and the bar is left as it is.
        long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
        long total = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
        if (total > 0) {
          episode.setStatusMessage(TimeFormatter.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
          // Progress and total go through the same conversion, so the bar's maximum and its
          // progress are in the same units.
          int progressInt = TimeFormatter.toProgressUnits(progress);
          int totalInt = TimeFormatter.toProgressUnits(total);
          if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
          }
          if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(totalInt);
            episode.downloadProgress.setProgress(progressInt);
            // The bar hides itself once the converted progress reaches the converted total, and
            // stays visible before that.
            episode.downloadProgress.setVisibility(progressInt >= totalInt ? View.GONE : View.VISIBLE);
          }
        } else {
          episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
        }
        // Menu visibility is recomputed from the cache status on every progress event;
        // updateMenuItems invalidates the menu only when a visibility actually changes.
        episode.updateMenuItems();
      }

    } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        // A cancelled download shows the CANCELLED label and hides the bar, which is looked up the
        // same way as in the progress branch.
        episode.setStatusText(CacheStatus.CANCELLED);
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateMenuItems();
      }

    } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
      String p = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if (p != null && p.length() > 0 && p.equals(episode.getCurrentFileUrl())) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
        // A message supplied by the downloader takes priority over the generic ERROR label.
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
        } else {
          episode.setStatusText(CacheStatus.ERROR);
        }
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateMenuItems();
      }
    }
  }
}

/*
 * Shows the file downloader's progress, cancellation and errors for the episode on screen. Each
 * branch first requires a non-empty FROM_URI equal to the episode's current URL. Progress sets the
 * status text and fills a lazily looked-up download bar. Cancel and error hide that bar. Each
 * matching broadcast ends with updateOptionItems, so the download, cancel and delete menu items
 * follow the new state.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

public class Podcast17343_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
  /**
   * The screen that is updated, with its download bar cached in a field.
   */
  final Podcast17343_Episode episode;

  public Podcast17343_Episode$FileDownloaderReceiver(Podcast17343_Episode paramPodcast17343_Episode)
  {
    episode = paramPodcast17343_Episode;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(str1))
    {
      String str2 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str2 != null) && (str2.length() > 0) && (str2.equals(episode.getCurrentUrl())))
      {
        long l1 = paramIntent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0L);
        long l2 = paramIntent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);
        // A total of zero or less means the size is unknown. In that case only the received bytes
        // are shown and the bar is left untouched.
        if (l2 > 0L)
        {
          episode.setStatusMessage(TimeFormatter.formatBytesOfTotal(paramContext, l1, l2, paramContext.getString(R.string.downloading_x_of_y_bytesize)));
          // Both counts go through the same conversion, so the bar's maximum and its progress are
          // in the same units.
          int i = TimeFormatter.toProgressUnits(l1);
          int k = TimeFormatter.toProgressUnits(l2);
          if (episode.downloadProgress == null) {
            episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
          }
          if (episode.downloadProgress != null)
          {
            episode.downloadProgress.setMax(k);
            episode.downloadProgress.setProgress(i);
            ProgressBar localProgressBar = episode.downloadProgress;
            // The progress variable is reused as a visibility value, where 8 is View.GONE and 0 is
            // View.VISIBLE. For example, 500 of 500 units hides the bar as finished, and 200 of
            // 500 keeps it shown.
            if (i >= k) {
              i = 8;
            } else {
              i = 0;
            }
            localProgressBar.setVisibility(i);
          }
        }
        else
        {
          episode.setStatusMessage(TimeFormatter.formatBytes(paramContext, l1, paramContext.getString(R.string.downloading_x_bytesize)));
        }
        episode.updateOptionItems();
      }
    }
    else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(str1))
    {
      // Only the current episode's cancellation is shown; cancellations for other URLs are
      // ignored.
      String str2 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str2 != null) && (str2.length() > 0) && (str2.equals(episode.getCurrentUrl())))
      {
        episode.setStatus(CacheStatus.CANCELLED);
        if (episode.downloadProgress == null) {
          episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateOptionItems();
      }
    }
    else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(str1))
    {
      str1 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
      if ((str1 != null) && (str1.length() > 0) && (str1.equals(episode.getCurrentUrl())))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
        // A missing or empty error text falls back to the generic ERROR label. In both cases the
        // bar is hidden afterwards.
        if ((str2 != null) && (str2.length() > 0))
          episode.setStatusMessage(paramContext.getString(R.string.error_message, new Object[] { str2 }));
        else {
          episode.setStatus(CacheStatus.ERROR);
        }
        if (episode.downloadProgress == null) {
          episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateOptionItems();
      }
    }
  }
}

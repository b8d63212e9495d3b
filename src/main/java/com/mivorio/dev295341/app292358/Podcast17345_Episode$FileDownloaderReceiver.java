/*
 * Shows the file downloader's progress for the shown track. PROGRESS writes the bytes received so
 * far to the status line and, when the total is known, also drives the download progress bar,
 * hiding it once progress reaches its max. CANCELLED and ERROR set the status and hide the bar.
 * Every branch ignores broadcasts whose FROM_URI is empty or differs from the episode's
 * getCurrentUrl(). Each handled broadcast ends with updateMenuItems, so Download, Cancel and
 * Delete follow the new state. The DOWNLOADED action the episode registers for has no branch here
 * and is ignored.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17345_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The activity whose status line, download bar and menu items this receiver updates.
     */
    final Podcast17345_Episode episode;

    public Podcast17345_Episode$FileDownloaderReceiver(Podcast17345_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the length is unknown, which is also what a
                    // missing extra gives, so the else branch shows only the byte count.
                    if (totalBytes > 0)   {
                        episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts pass through TimeFormatter.toProgressUnits(long) before reaching the
                        // int-based progress bar.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        // The bar is found lazily and cached on the episode, where the AudioCache
                        // receiver reuses it.
                        if (episode.downloadProgressBar == null)   {
                            episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgressBar != null)   {
                            episode.downloadProgressBar.setMax(max);
                            episode.downloadProgressBar.setProgress(progress);
                            // The bar hides once the converted progress reaches the converted max.
                            // For example, equal byte counts convert to equal units, so View.GONE
                            // is set.
                            episode.downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else   {
                        // Unable to find content length, so only display number of bytes downloaded.
                        episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                    }
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    // The CANCELLED label replaces the byte-count text that the PROGRESS
                    // broadcasts left in the status line.
                    episode.setDownloadStatus(CacheStatus.CANCELLED);
                    if (episode.downloadProgressBar == null)   {
                        episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgressBar != null)   {
                        episode.downloadProgressBar.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action))   {
            String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (url != null && url.length() > 0)   {
                if (url.equals(episode.getCurrentUrl()))  {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                    // A non-empty message is shown formatted through error_message; otherwise the
                    // generic ERROR label appears.
                    if (errorMessage != null && errorMessage.length() > 0)   {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else    {
                        episode.setDownloadStatus(CacheStatus.ERROR);
                    }

                    if (episode.downloadProgressBar == null)   {
                        episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgressBar != null)   {
                        episode.downloadProgressBar.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
        }
    }
}

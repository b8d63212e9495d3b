/*
 * Shows the download progress of the shown track, which the file downloader reports by broadcast.
 * The status line gets a byte-count text, and the download progress bar follows the transferred
 * bytes. Cancel and error broadcasts hide the bar and set the matching status. Broadcasts whose
 * FROM_URI differs from the shown track's URI are ignored. Each handled event ends with an
 * options-menu refresh, so the download, cancel and delete items follow the new state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17346_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * The screen updated by every branch; set once in the constructor.
     */
    final Podcast17346_Episode episode;

    /**
     * Constructor for the inner class used to receive notifications from the file downloader
     *
     * @param _episode The parent activity reference
     */
    public Podcast17346_Episode$FileDownloaderReceiver(Podcast17346_Episode _episode)
    {
        episode = _episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // Null, empty and mismatched URIs are all skipped. The empty check keeps an empty
            // extra from matching the empty URL that getCurrentItemUrl returns when no track is
            // shown.
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                long downloadedBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);

                // A total of 0, which is also the value when the extra is missing, means the size
                // is unknown. The status then shows only the bytes so far, and the bar is left
                // untouched.
                if (totalBytes > 0)
                {
                    episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                    // Both byte counts are long while ProgressBar takes int. Passing both through
                    // the same toProgressUnits conversion keeps max and progress on one scale.
                    int downloaded = TimeFormatter.toProgressUnits(downloadedBytes);
                    int expected = TimeFormatter.toProgressUnits(totalBytes);

                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setMax(expected);
                        episode.downloadProgress.setProgress(downloaded);

                        // The bar stays visible until the downloaded amount reaches the expected
                        // one. Example: 2 of 5 units keeps it VISIBLE, and 5 of 5 hides it.
                        episode.downloadProgress.setVisibility(downloaded < expected ? View.VISIBLE : View.GONE);
                    }
                }
                else
                {
                    episode.setStatusText(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                // Refreshed on every progress event, so the cancel item appears as soon as the
                // first bytes are reported.
                episode.updateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                // A cancelled download shows CANCELLED and hides the bar, which would otherwise
                // stay at its last value.
                episode.setStatus(CacheStatus.CANCELLED);

                if (episode.downloadProgress == null)
                {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null)
                {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentItemUrl()))
            {
                // Display the error message if any
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty message is shown inside the error_message format string; otherwise
                // the generic ERROR label is used.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                }
                else
                {
                    episode.setStatus(CacheStatus.ERROR);
                }

                // The bar is hidden on error, just as on cancel, so a failed transfer leaves no
                // partial progress on screen.
                if (episode.downloadProgress == null)
                {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null)
                {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateOptionsMenu();
            }
        }
    }
}

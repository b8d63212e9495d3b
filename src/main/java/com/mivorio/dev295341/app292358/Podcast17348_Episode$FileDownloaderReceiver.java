/*
 * Shows file downloader progress, cancellation and errors for the track the screen currently
 * displays. Each branch acts only when the broadcast's FROM_URI equals the screen's current URI.
 * Progress is shown both as a formatted status message and on the download progress bar, which is
 * hidden once the download completes, is cancelled or fails. After each handled event the options
 * menu visibility is recomputed, so download, cancel and delete entries follow the new state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17348_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The screen whose status line, progress bar and menu this receiver updates.
     */
    final Podcast17348_Episode episode;

    public Podcast17348_Episode$FileDownloaderReceiver(Podcast17348_Episode podcast17348_episode)
    {
        super();
        episode = podcast17348_episode;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // The length check keeps an empty FROM_URI from matching the "" that getCurrentUri
            // returns when no track is loaded.
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                long downloaded = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the size is unknown; then only the downloaded byte count is
                // shown and the progress bar is left untouched.
                if(total > 0L)
                {
                    episode.setStatusMessage(TimeFormatter.formatBytesOfTotal(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same conversion, so the bar's maximum and
                    // progress stay in the same units.
                    int progress = TimeFormatter.toProgressUnits(downloaded);
                    int max = TimeFormatter.toProgressUnits(total);
                    if(episode.downloadProgress == null)
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    if(episode.downloadProgress != null)
                    {
                        // setMax comes before setProgress because a ProgressBar clamps progress to
                        // its current maximum, and a new larger value would otherwise be cut to
                        // the old maximum.
                        episode.downloadProgress.setMax(max);
                        episode.downloadProgress.setProgress(progress);
                        // The bar hides once progress reaches the maximum; for example, downloaded
                        // equal to total gives equal units and View.GONE.
                        episode.downloadProgress.setVisibility(progress >= max ?  View.GONE : View.VISIBLE);
                    }
                } else
                {
                    episode.setStatusMessage(TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                }
                // Recomputes menu visibility, since an active download changes which download
                // entries apply.
                episode.updateMenuVisibility();
            }
        }
        else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                episode.setStatusText(CacheStatus.CANCELLED);
                // The progress bar is looked up lazily and shared with the cache receiver through
                // the activity field.
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateMenuVisibility();
            }
        }
        else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                String error = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty message is shown in the error_message format; otherwise the generic
                // ERROR label is used.
                if(error != null && error.length() > 0)
                    episode.setStatusMessage(context.getString(R.string.error_message, new Object[] {
                        error
                    }));
                else
                    episode.setStatusText(CacheStatus.ERROR);
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateMenuVisibility();
            }
        }
    }
}

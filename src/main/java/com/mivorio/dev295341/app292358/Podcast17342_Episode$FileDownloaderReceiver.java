/*
 * Relays file downloader broadcasts about the episode's current file to the activity. PROGRESS
 * writes the byte count, or count of total, into the status text and moves the download progress
 * bar. CANCELLED and ERROR set the status, hide the bar and refresh the download menu. The episode
 * also registers this receiver for the downloader's DOWNLOADED action, which matches no branch
 * here and so has no effect.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17342_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The activity whose status text, progress bar and menu each branch updates.
     */
    final Podcast17342_Episode episode;

    public Podcast17342_Episode$FileDownloaderReceiver(Podcast17342_Episode podcast) {
        super();
        episode = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // A missing or empty URI, or one for a track other than the shown one, is ignored, so
            // progress of other downloads never reaches this screen.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Both counts default to 0 when their extras are missing; a total of 0 means the
                // size is unknown.
                long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
                // With a known total, both counts go through toProgressUnits before reaching the
                // int-based progress bar, and updateDownloadProgress hides the bar once progress
                // reaches the total.
                if (total > 0) {
                    episode.showStatus(TimeFormatter.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    episode.updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
                }
                else {
                    // With no total, only the bytes received so far are shown, and the progress
                    // bar keeps whatever state it had.
                    episode.showStatus(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                // Update the download menu items
                episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Cancelled downloading, update cache status
                episode.applyCacheStatus(CacheStatus.CANCELLED);
                // Remove download progress and update download menu items
                episode.hideDownloadProgress();
                // The download options change once the download stops, so the menu is refreshed
                // after the bar is hidden.
                episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // Error, update cache status
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // With a message, the formatted error becomes the status text; without one, the
                // generic ERROR label is applied instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Show the status
                    final String status = context.getString(R.string.error_message, errorMessage);
                    episode.showStatus(status);
                }
                else {
                    episode.applyCacheStatus(CacheStatus.ERROR);
                }
                // Remove download progress and update download menu items
                episode.hideDownloadProgress();
                // The bar is hidden in both error cases, so a failed download leaves no progress
                // showing.
                episode.updateDownloadMenu();
            }
        }
    }
}

/*
 * Turns file-downloader broadcasts into download feedback on the episode screen: progress text and
 * bar, cancellation and errors. Each branch acts only when the broadcast's FROM_URI equals the
 * screen's current track. After each change the options menu items are recomputed through
 * updateMenuItems.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17339_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The activity that receives the download feedback.
     */
    final Podcast17339_Episode episode;

    public Podcast17339_Episode$FileDownloaderReceiver(Podcast17339_Episode paramEpisode) {
        this.episode = paramEpisode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the size is unknown. Only the received byte count is shown,
                // with no progress bar update.
                if (totalBytes > 0L) {
                    this.episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through TimeFormatter.toProgressUnits, so the bar's
                    // maximum and progress use the same units. setDownloadProgress hides the bar
                    // once progress reaches the maximum.
                    Podcast17339_Episode.setDownloadProgress(this.episode, TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                } else {
                    this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                // Download progress can change the cache status, which decides whether the
                // download, cancel and delete items are visible.
                this.episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                Podcast17339_Episode.showStatus(this.episode, CacheStatus.CANCELLED);
                // A cancelled download leaves no progress bar showing.
                Podcast17339_Episode.hideDownloadProgress(this.episode);
                this.episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // A non-empty error message replaces the generic ERROR label.
                    this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast17339_Episode.showStatus(this.episode, CacheStatus.ERROR);
                }

                Podcast17339_Episode.hideDownloadProgress(this.episode);
                this.episode.updateMenuItems();
            }
        }

    }
}

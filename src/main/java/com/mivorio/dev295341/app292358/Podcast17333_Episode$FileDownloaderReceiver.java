/*
 * Shows the progress and outcome of file downloads for the track on the episode screen. Each
 * broadcast carries the source URI in FROM_URI and is acted on only when it equals the current
 * track's URI. Progress writes bytes done, and of the total when known, to the status line and
 * drives a progress bar. Cancel and error hide the bar. Every handled branch ends with
 * updateMenuItems, so the download, cancel and delete entries follow the new state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17333_Episode$FileDownloaderReceiver
        extends BroadcastReceiver {
    /**
     * The screen whose status line, progress bar field and menus this receiver updates.
     */
    final Podcast17333_Episode episode;

    public Podcast17333_Episode$FileDownloaderReceiver(Podcast17333_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String uri = intent
                    .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                final long bytes = intent
                        .getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES",
                                0L);
                final long total = intent
                        .getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);
                // A total of 0, the default when the extra is missing, means the size is unknown,
                // so only the bytes so far are shown and the bar is left untouched.
                if (total > 0) {
                    episode.showStatus(TimeFormatter.formatBytesOfTotal(context, bytes, total, context
                            .getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts go through the same toProgressUnits conversion, because
                    // ProgressBar takes int values while the byte counts are long; converting both
                    // the same way keeps their ratio.
                    final int bytes_kb = TimeFormatter.toProgressUnits(bytes);
                    final int total_kb = TimeFormatter.toProgressUnits(total);
                    // The bar is looked up lazily and kept in the shared field that the cache
                    // receiver also uses.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress =
                                (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(total_kb);
                        episode.downloadProgress.setProgress(bytes_kb);
                        // The bar hides itself once done reaches total: with 512 of 1024 units it
                        // is visible, with 1024 of 1024 it is gone.
                        episode.downloadProgress
                                .setVisibility(
                                        (bytes_kb < total_kb) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    episode.showStatus(TimeFormatter.formatBytes(context, bytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED"
                .equals(action)) {
            final String uri = intent
                    .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                // The CANCELLED label replaces any byte count left in the status line, and the bar
                // is hidden below.
                episode.updateStatus(CacheStatus.CANCELLED);
                if (episode.downloadProgress == null) {
                    episode.downloadProgress =
                            (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent
                    .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0) && uri.equals(episode.getCurrentFileUri())) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is shown inside the error_message
                // string; otherwise the generic ERROR label is used.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    episode.showStatus(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.updateStatus(CacheStatus.ERROR);
                }
                if (episode.downloadProgress == null) {
                    episode.downloadProgress =
                            (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        }
    }
}

/*
 * Turns file downloader broadcasts about the episode's current track into on-screen feedback.
 * PROGRESS events write a byte-count message to the status line and, when the total size is known,
 * drive the download progress bar, hiding it once complete. CANCELLED and ERROR events set the
 * status, hide the bar and refresh the download menu items. Every handler ignores broadcasts whose
 * FROM_URI is empty or names another file than the activity's current one.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17350_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * The activity whose status text, progress bar and menu items each broadcast updates.
     */
    final Podcast17350_Episode activity;

    public Podcast17350_Episode$FileDownloaderReceiver(Podcast17350_Episode episode)
    {
        super();
        activity = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0) {
                if(fromUri.equals(activity.getCurrentFileUrl())) {
                    // Both counts default to 0 when absent, so a broadcast without TOTAL_BYTES
                    // takes the bytes-only branch.
                    long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);

                    String message = "";

                    // Only a positive total gives the bar a maximum; a total of 0 shows just the
                    // downloaded byte count, for example "downloading N bytes" style text, with no
                    // bar change.
                    if(length > 0) {
                        message = TimeFormatter.formatBytesOfTotal(context, progress, length, context.getString(R.string.downloading_x_of_y_bytesize));
                        activity.showStatus(message);

                        // Both counts pass through the same conversion so the bar's maximum and
                        // progress share one unit; ProgressBar takes int values while the counts
                        // are long.
                        int displayProgress = TimeFormatter.toProgressUnits(progress);
                        int displayLength = TimeFormatter.toProgressUnits(length);

                        // The bar is looked up once and cached in the activity's field; the layout
                        // may lack it, hence the null check.
                        if(activity.downloadProgress == null)
                            activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

                        if(activity.downloadProgress != null) {
                            activity.downloadProgress.setMax(displayLength);
                            activity.downloadProgress.setProgress(displayProgress);

                            // Once progress reaches the maximum the bar is hidden; any earlier
                            // value shows it again, so the first progress event makes it visible.
                            if(displayProgress >= displayLength) {
                                activity.downloadProgress.setVisibility(View.GONE);
                            } else {
                                activity.downloadProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        message = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        activity.showStatus(message);
                    }

                    // Menu items are refreshed on every progress event, which keeps the download
                    // and cancel entries in step with the cache status.
                    activity.updateMenuItems();
                }
            }
        } else {
            // A cancelled download sets the CANCELLED label and hides the bar for the current
            // track only.
            if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(activity.getCurrentFileUrl())) {
                        activity.updateStatusText(CacheStatus.CANCELLED);

                        if(activity.downloadProgress == null)
                            activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

                        if(activity.downloadProgress != null) {
                            activity.downloadProgress.setVisibility(View.GONE);
                        }

                        activity.updateMenuItems();
                    }
                }
            } else {
                // A non-empty ERROR_MESSAGE is formatted into the error string; otherwise the
                // generic ERROR label is shown.
                if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0) {
                        if(fromUri.equals(activity.getCurrentFileUrl())) {
                            String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");

                            if(message != null && message.length() > 0)
                                activity.showStatus(context.getString(R.string.error_message, message));
                            else
                                activity.updateStatusText(CacheStatus.ERROR);

                            // The bar is hidden on error, as on cancel, so a failed download does
                            // not leave a partly filled bar.
                            if(activity.downloadProgress == null)
                                activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

                            if(activity.downloadProgress != null) {
                                activity.downloadProgress.setVisibility(View.GONE);
                            }

                            activity.updateMenuItems();
                        }
                    }
                }
            }
        }
    }
}

package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Receives FileDownloader broadcasts and turns byte counts for the shown track into status text
 * and the download progress bar.
 */
public class Podcast17349_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast17349_Episode activity;

	public Podcast17349_Episode$FileDownloaderReceiver(Podcast17349_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// if file downloader indicates that file download progress has changed
		if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
				long size = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
				// With a known total, shows "x of y" and the bar. With a total of 0, only the
				// bytes received so far are shown.
				if (size > 0) {
					// update status to reflect download progress proportion
					activity.setStatusText(TimeFormatter.formatBytesOfTotal(context, progress, size,
							context.getString(R.string.downloading_x_of_y_bytesize)));
					// update progress indicator
					int progressValue = TimeFormatter.toProgressUnits(progress);
					// Both values go through the same conversion before reaching the int-based
					// progress bar.
					int progressMax = TimeFormatter.toProgressUnits(size);
					if (activity.downloadProgress == null)
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setMax(progressMax);
						activity.downloadProgress.setProgress(progressValue);
						// The bar hides once the value reaches the max.
						activity.downloadProgress.setVisibility(progressValue < progressMax ? View.VISIBLE : View.GONE);
					}
				}
				else {
					// update status to reflect the downloaded size
					activity.setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				// update menu items to reflect new state
				activity.updateMenuItems();
			}
		}
		// if file downloader indicates that a file download has been cancelled
		else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				// Cancelling and errors both hide the bar and refresh the menu so a new download
				// is offered.
				activity.setStatus(CacheStatus.CANCELLED);
				// hide download progress indicator
				if (activity.downloadProgress == null)
					activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
				if (activity.downloadProgress != null)
					activity.downloadProgress.setVisibility(View.GONE);
				// allow new download option
				activity.updateMenuItems();
			}
		}
		// if file downloader indicates that an error occurred during file download
		else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(activity.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					activity.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					activity.setStatus(CacheStatus.ERROR);
				// hide download progress indicator
				if (activity.downloadProgress == null)
					activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
				if (activity.downloadProgress != null)
					activity.downloadProgress.setVisibility(View.GONE);
				// allow new download attempt option
				activity.updateMenuItems();
			}
		}
	}
}

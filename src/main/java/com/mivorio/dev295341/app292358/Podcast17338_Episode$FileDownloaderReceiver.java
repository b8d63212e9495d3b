/*
 * Shows file-download progress, cancellation and errors for the episode on screen. Each broadcast
 * is applied only when its FROM_URI extra equals the activity's currentUri(). Progress drives both
 * the status text and a horizontal progress bar, which is shown or hidden from the byte counts.
 * Cancel and error broadcasts set the status, hide the bar and refresh the download menu.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17338_Episode$FileDownloaderReceiver extends BroadcastReceiver {
		
	/**
	 * The activity whose status text, progress bar and menu this receiver updates.
	 */
	final Podcast17338_Episode episode;
		
	public Podcast17338_Episode$FileDownloaderReceiver(Podcast17338_Episode _activity) {
		episode = _activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown. In that case only the bytes
					// received so far are shown, in the else branch, and the progress bar is left
					// as it is.
					if(totalBytes > 0) {
						this.episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same TimeFormatter.toProgressUnits
						// conversion, so max and progress share one scale.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);

						if(this.episode.downloadProgress == null)
							this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);

						if(this.episode.downloadProgress != null)
						{
							this.episode.downloadProgress.setMax(total);
							this.episode.downloadProgress.setProgress(progress);
							// The bar is hidden once progress reaches the total. For example,
							// progress 40 of total 100 keeps it visible, while 100 of 100 hides
							// it.
							this.episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
						this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					// The menu is refreshed on every progress tick, so the download and cancel
					// items follow the cache status while the download is running.
					this.episode.updateDownloadMenu();
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					// A cancelled download sets the CANCELLED status and hides the bar; the next
					// download shows it again through progress broadcasts.
					this.episode.setStatus(CacheStatus.CANCELLED);

					if(this.episode.downloadProgress == null)
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					if(this.episode.downloadProgress != null)
						this.episode.downloadProgress.setVisibility(View.GONE);
					this.episode.updateDownloadMenu();
				}
			}
		}
		else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(this.episode.currentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					// A non-empty error message is shown in the status text. Otherwise the generic
					// ERROR label is used.
					if(errorMessage != null && errorMessage.length() > 0)
						this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						this.episode.setStatus(CacheStatus.ERROR);

					if(this.episode.downloadProgress == null)
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					if(this.episode.downloadProgress != null)
						this.episode.downloadProgress.setVisibility(View.GONE);
					this.episode.updateDownloadMenu();
				}
			}
		}			
	}
}

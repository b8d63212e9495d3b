/*
 * Turns file downloader broadcasts into feedback on the episode screen: a byte-count status, the
 * download progress bar and the download menu items. Each action is ignored unless its uri extra
 * is non-empty and equals the file of the shown track. Cancellation and errors hide the progress
 * bar. Progress reports show it until the download completes.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The broadcast receiver that is used to receive download progress, cancellation and error
 * notifications from the file downloader.
 */
public class Podcast17351_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	final Podcast17351_Episode episode;
	
	public Podcast17351_Episode$FileDownloaderReceiver(final Podcast17351_Episode e) {
		this.episode = e;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
				// With a known total the status reads x of y and the bar is driven. A total of 0,
				// which is also the default when the extra is missing, shows only the downloaded
				// bytes and leaves the bar as it is.
				if (totalBytes > 0) {
					episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// Both byte counts go through the same conversion, so the bar's max and
					// progress share one unit.
					int progress = TimeFormatter.toProgressUnits(progressBytes);
					int total = TimeFormatter.toProgressUnits(totalBytes);
					
			    	if (episode.downloadProgress == null)
			    		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
			    	if (episode.downloadProgress != null) {
				    	episode.downloadProgress.setMax(total);
				    	episode.downloadProgress.setProgress(progress);
				    	// The bar stays visible while progress is below total and hides once they
				    	// are equal; for example 400 of 1000 units is visible and 1000 of 1000 is
				    	// gone.
				    	episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
			    	}
				} else
					episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				// Called after each matching progress report so the download, cancel and delete
				// items follow the cache status.
				episode.updateDownloadItems();
        	}
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
        		episode.setStatus(CacheStatus.CANCELLED);
    	    	if (episode.downloadProgress == null)
		    		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        		if (episode.downloadProgress != null)
			    	episode.downloadProgress.setVisibility(View.GONE);
        		episode.updateDownloadItems();
        	}
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
        		String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
        		// A non-empty message goes into the error_message string; otherwise the ERROR
        		// status label is shown.
        		if (message != null && message.length() > 0)
        			episode.setStatusText(context.getString(R.string.error_message, message));
        		else
        			episode.setStatus(CacheStatus.ERROR);
    	    	if (episode.downloadProgress == null)
		    		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        		if (episode.downloadProgress != null)
			    	episode.downloadProgress.setVisibility(View.GONE);
        		episode.updateDownloadItems();
        	}
        }
    }
    
}

/*
 * Shows download progress, cancellation and errors from the file downloader for the episode on
 * screen, and ignores broadcasts whose URI differs from the current track's URL. Progress updates
 * both the status text and the download progress bar. Each handled event ends by recomputing the
 * download menu items, so the actions follow the download's state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A {@link BroadcastReceiver receiver} for handling asynchronous (broadcast) messages from the file downloader.
 */
public class Podcast17341_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The activity whose status text, progress bar and menu items are updated.
	 */
	final Podcast17341_Episode episode;
	
   	public Podcast17341_Episode$FileDownloaderReceiver(Podcast17341_Episode episode) {
		this.episode = episode;
	}

    @Override
    public void onReceive(Context context, Intent intent) {    
        // Display received value to user.
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {        
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
	    			// Missing extras default to 0. A total of 0 or less means the size is unknown,
	    			// so only the downloaded amount is shown and the bar is left as it was.
	    			long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0);
	    			long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0);
	    			if (totalBytes > 0) {
	    				episode.setStatusText(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes, 
	    						context.getString(R.string.downloading_x_of_y_bytesize)));
	    				
	    				// The progress bar is looked up once and kept in the activity field for
	    				// later broadcasts.
	    				if (episode.downloadProgress == null)
	    					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	    				if (episode.downloadProgress != null) {
	    					// The maximum and the progress go through the same conversion, so both
	    					// values are in the same units.
	    					episode.downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
	    					episode.downloadProgress.setProgress(TimeFormatter.toProgressUnits(progressBytes));
	    					// The bar stays visible while converted progress is below the
	    					// converted total. Once they are equal, for example at the final
	    					// broadcast, it is hidden.
	    					episode.downloadProgress.setVisibility(TimeFormatter.toProgressUnits(progressBytes) < 
	    							TimeFormatter.toProgressUnits(totalBytes) ? View.VISIBLE : View.GONE);
	    				}
	    			} else {
	    				episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, 
	    						context.getString(R.string.downloading_x_bytesize)));
	    			}
	    			episode.updateDownloadItems();	    			
	    		}
	    	}	    	
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
	    			// A cancelled download shows the CANCELLED label and hides the bar, so a
	    			// partial bar is not left on screen.
	    			episode.showStatus(CacheStatus.CANCELLED);
	    			
	    			if (episode.downloadProgress == null)
	    				episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	    			if (episode.downloadProgress != null) {
	    				episode.downloadProgress.setVisibility(View.GONE);
	    			}
	    			episode.updateDownloadItems();	    			
	    		}
	    	}
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
	    	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
	    	if (fromUri != null && fromUri.length() > 0) {
	    		if (fromUri.equals(episode.getCurrentUrl())) {
	    			// A non-empty error text is shown inside the error string; otherwise the
	    			// generic ERROR label is used. In both cases the bar is hidden.
	    			String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
	    			if (errorMessage != null && errorMessage.length() > 0) {
	    				episode.setStatusText(context.getString(R.string.error_message, errorMessage));
	    			} else {
	    				episode.showStatus(CacheStatus.ERROR);
	    			}
	    			
	    			if (episode.downloadProgress == null)
	    				episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	    			if (episode.downloadProgress != null) {
	    				episode.downloadProgress.setVisibility(View.GONE);
	    			}
	    			episode.updateDownloadItems();
	    		}
	    	}		    	
        }
    }
    
}

/*
 * Turns the file downloader's progress, cancel and error broadcasts into the episode screen's
 * status text, download bar and menu items. Every action is ignored unless its URI extra equals
 * the file of the track on screen. When the total size is known, progress drives a determinate
 * bar; when it is not, only text is shown. Cancel and error both hide the bar and re-evaluate the
 * download menu entries.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17308_Episode$FileDownloaderReceiver extends BroadcastReceiver 
{
    /**
     * Activity whose status text, download bar and menu this receiver updates; registered in
     * onStart and unregistered in onStop.
     */
    final Podcast17308_Episode episode;

    public Podcast17308_Episode$FileDownloaderReceiver(Podcast17308_Episode episode) {
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
        		// Missing byte extras default to 0, so a broadcast without a total takes the
        		// unknown-size branch below.
        		long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0L);
        		long maxProgress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);
        		
        		if (maxProgress > 0) {
	            	String text = TimeFormatter.formatBytesOfTotal(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize));
	            	episode.setStatusText(text);
	            	
        			// Both counts pass through the same toProgressUnits conversion, so the bar's
        			// max and progress are ints on one scale.
        			int iProgress = TimeFormatter.toProgressUnits(progress);
        			int iMaxProgress = TimeFormatter.toProgressUnits(maxProgress);
        			
                	if (episode.downloadProgress == null) {
                		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                	}
                	if (episode.downloadProgress != null) {
	        			episode.downloadProgress.setMax(iMaxProgress);
	        			episode.downloadProgress.setProgress(iProgress);
	        			// The bar hides itself once progress reaches the max; for example, 500 of
	        			// 500 units gives GONE, while 499 of 500 stays VISIBLE.
	        			episode.downloadProgress.setVisibility(iProgress < iMaxProgress ? View.VISIBLE : View.GONE);
	                }
        		}
        		else {
	        		// With no positive total, only the downloaded byte count is shown and the bar
	        		// is left as it was.
	        		String text = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
	        		episode.setStatusText(text);
        		}

            	// Called on every progress broadcast; updateMenuItems invalidates the menu only
            	// when an item's visibility actually changes.
            	episode.updateMenuItems();
        	}
        }
        else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
            	episode.setStatus(CacheStatus.CANCELLED);
            	
                if (episode.downloadProgress == null) {
            		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            	}
            	if (episode.downloadProgress != null) {
        			episode.downloadProgress.setVisibility(View.GONE);
                }

        		episode.updateMenuItems();
	        }
        }
        else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
        	String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
        		String message = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // A non-empty message is shown through error_message; otherwise the generic ERROR
                // label is used.
                if (message != null && message.length() > 0) {
                	episode.setStatusText(context.getString(R.string.error_message, message));
                }
                else {
                	episode.setStatus(CacheStatus.ERROR);
                }
            	
                if (episode.downloadProgress == null) {
            		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            	}
            	if (episode.downloadProgress != null) {
        			episode.downloadProgress.setVisibility(View.GONE);
                }

            	episode.updateMenuItems();
        	}
        }
    }
}

/*
 * Receives the ringtone-set and error broadcasts from SetRingtoneService, registered in onStart
 * and unregistered in onStop. It tells the two actions apart and changes no activity state for
 * either.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17345$SetRingtoneReceiver extends BroadcastReceiver {
		
			final Podcast17345 activity;
			
			public Podcast17345$SetRingtoneReceiver( final Podcast17345 activity ) {
				this.activity = activity;
			}
			
			@Override
			public void onReceive( final Context context, final Intent intent ) {
				
				final String action = intent.getAction();
				
				if( "com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
					
				} else if( "com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals( action ) ) {
					
				}
			}
		}

/*
 * Mirrors AudioService broadcasts into the activity's views, but only while the service holds the
 * activity's playlist, so events about another playlist leave this screen untouched. State changes
 * redraw the rows. Position changes move the seek bar and set the elapsed-time text from the
 * position in milliseconds. Errors replace the title text through setTitleText, which also keeps
 * the text for saved state.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17345$AudioServiceReceiver extends BroadcastReceiver {
		
			final Podcast17345 activity;
			
			public Podcast17345$AudioServiceReceiver( final Podcast17345 activity ) {
				this.activity = activity;
			}
			
			@Override
			public void onReceive( final Context context, final Intent intent ) {
				
				final String action = intent.getAction();
				
				if( activity.isCurrentPlaylistPlaying() ) {
					
					if( "com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals( action ) ) {
						final String state = intent.getStringExtra( "com.mivorio.dev295341.app292358.extra.STATE" );
						final int playerType = intent.getIntExtra( "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0 );
						
						final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
						
					} else if( "com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals( action ) ) {
						// Position updates are dropped while the activity has no seek bar,
						// including after onStop clears it. A missing position extra counts as 0.
						if( activity.progressSeekBar != null ) {
							final int position = intent.getIntExtra( "com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0 );
							activity.progressSeekBar.setProgress( position );
							
							final String positionText = TimeFormatter.formatMillis( position );
							// The time view is looked up once and cached in the activity field
							// that UpdateRunnable also uses.
							if( activity.timeCurrentView == null ) {
								activity.timeCurrentView = (TextView)activity.findViewById( R.id.time_current );
							}
							if( activity.timeCurrentView != null ) {
								activity.timeCurrentView.setText( positionText );
							}
						}
					} else if( "com.mivorio.dev295341.app292358.broadcast.ERROR".equals( action ) ) {
						final String error = intent.getStringExtra( "com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE" );
						if( error != null ) {
							activity.setTitleText( error );
						}
					}
				}
			}
			
		}

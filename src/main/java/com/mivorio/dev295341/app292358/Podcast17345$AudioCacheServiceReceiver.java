/*
 * Turns AudioCacheService broadcasts into updates of a Podcast17345 activity, and reads and writes
 * that activity's fields directly. Status changes redraw the list. A finished or already cached
 * download that carries AUTOPLAY, for a URI in the current playlist, hands the playlist to the
 * audio service and starts PLAY at that track's index. Deleting a playlist URI shows a toast. A
 * LOADED broadcast for this podcast's cache file starts a CacheStateSyncTask and redraws the rows,
 * and an error shows its message.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17345$AudioCacheServiceReceiver extends BroadcastReceiver {
		
			/**
			 * Set once by the constructor. The activity registers this receiver in onStart and
			 * unregisters it in onStop.
			 */
			final Podcast17345 activity;
			
			public Podcast17345$AudioCacheServiceReceiver( final Podcast17345 activity ) {
				this.activity = activity;
			}
			
			@Override
			public void onReceive( final Context context, final Intent intent ) {
				
				final String action = intent.getAction();
				
				if( "com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
									
					final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else if( "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
					"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ){
					final String downloadUri =
						intent.getStringExtra( "com.mivorio.dev295341.app292358.extra.FROM_URI" );
					if( downloadUri != null && downloadUri.length() > 0 ) {
						// removeIndex is the playlist index of the downloaded URI. It is -1 when
						// there is no playlist or the URI is not in it, and -1 or a missing
						// AUTOPLAY extra means nothing plays.
						final int removeIndex = activity.playlist != null ?
							activity.playlist.indexOfUri( downloadUri ) : -1;
						if( removeIndex != -1 && intent.getBooleanExtra( "com.mivorio.dev295341.app292358.extra.AUTOPLAY", false ) ) {
							if( activity.audioService != null ) {
					    		// The playlist is pushed only when the service is bound. The PLAY
					    		// intent below is sent either way, and startAudioService then
					    		// binds if no bind is done or under way.
					    		activity.audioService.setPlaylist( activity.playlist );
					    		activity.audioService.refreshPlaylist();
					            activity.audioService.setActive( true );
							}
				    		final Intent playIntent = new Intent( "com.mivorio.dev295341.app292358.audio.action.PLAY", null, activity, AudioService.class );
							playIntent.putExtra( "com.mivorio.dev295341.app292358.extra.TRACK_INDEX", removeIndex );
							// Player type 2 is the same value the activity's own play intents
							// send.
							playIntent.putExtra( "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2 );
		
				    		activity.startService( playIntent );
				    		activity.startAudioService();
						}
					}
				} else if( "com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals( action ) ) {
									
					final String removedUri =
						intent.getStringExtra( "com.mivorio.dev295341.app292358.extra.FROM_URI" );
					if( removedUri != null && removedUri.length() > 0 ) {
						if( activity.playlist != null ) {
							final int removedIndex = activity.playlist.indexOfUri( removedUri );
							if( removedIndex != -1 ) {
				    			Toast.makeText( activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
							}
						}
					}
				} else if( "com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals( action ) ) {
					final String filename = intent.getStringExtra( "com.mivorio.dev295341.app292358.extra.FILENAME" );
					// Only the file that AudioCacheConnection requests triggers the sync. LOADED
					// broadcasts for any other file name, or with no name, are ignored.
					if( filename != null && filename.equals( "Podcast17345_cache.dat" ) ) {
			            activity.cacheLoader = new CacheStateSyncTask( activity );
			            if( activity.cacheLoader != null ) {
				            activity.cacheLoader.execute();
			            }

						final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if( "com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals( action ) ) {
					final String error =
						intent.getStringExtra( "com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE" );
					if( error != null && error.length() > 0 ) {
		    			Toast.makeText( activity, error, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}

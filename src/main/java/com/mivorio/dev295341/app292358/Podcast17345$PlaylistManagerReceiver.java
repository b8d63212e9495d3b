/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist replaces the
 * activity's playlist, with repeat OFF and the activity's shuffle mode. It is then synced to the
 * audio service and redrawn, and after a load it is also saved. A failed load falls back to
 * expandPlaylist. An expansion that finishes, or fails with ERROR_EXPANDING, hides the refresh
 * spinner.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17345$PlaylistManagerReceiver extends BroadcastReceiver {
		
			final Podcast17345 activity;
			
			public Podcast17345$PlaylistManagerReceiver( final Podcast17345 activity ) {
				this.activity = activity;
			}
			
			@Override
			public void onReceive( final Context context, final Intent intent ) {
				
				final String action = intent.getAction();
				
				if( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
					
					final boolean isCurrentPlaylist;
					
					final AudioService audioService = activity.audioService;
					// Computed against the old playlist before it is replaced. It is false when no
					// service is bound or the service holds a different playlist, and true when it
					// holds the same one or none; for example, a bound service with a null
					// playlist counts as current.
					if( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) {
						isCurrentPlaylist = false;
					} else {
						isCurrentPlaylist = true;
					}
					
					final RepeatMode repeatMode = RepeatMode.OFF;
					final ShuffleMode shuffleMode = activity.getPlaybackOrder();
					// The manager returns the playlist through a static getter. savePlaylist and
					// expandPlaylist use the same channel to hand one over.
					final Playlist newPlaylist = Podcast17345_PlaylistManager.getPlaylist();
					
					if( newPlaylist != null ) {
						activity.playlist = newPlaylist;
						activity.playlist.setRepeatMode( repeatMode );
						activity.playlist.setShuffleMode( shuffleMode );
						
						// updateServicePlaylist returns early when the service plays another
						// playlist. When the old playlist was current, the lines below push the
						// new instance regardless.
						activity.updateServicePlaylist( activity.playlist );
						
						activity.populateList( activity.getListView() );
						// A freshly loaded playlist is saved back at once. An expansion is not
						// saved here, because expandPlaylist already asks the manager to save
						// after expanding.
						activity.savePlaylist();
						
						if( isCurrentPlaylist ) {
							activity.audioService.setPlaylist( activity.playlist );
							activity.audioService.refreshPlaylist();
						}

						activity.invalidateOptionsMenu();
					}
				} else if( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
					
					activity.expandPlaylist();
					
				} else if( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
					
					final boolean isCurrentPlaylist;
					
					final AudioService audioService = activity.audioService;
					if( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) {
						isCurrentPlaylist = false;
					} else {
						isCurrentPlaylist = true;
					}
					
					final RepeatMode repeatMode = RepeatMode.OFF;
					final ShuffleMode shuffleMode = activity.getPlaybackOrder();
					final Playlist newPlaylist = Podcast17345_PlaylistManager.getPlaylist();
					
					if( newPlaylist != null ) {
						activity.playlist = newPlaylist;
						activity.playlist.setRepeatMode( repeatMode );
						activity.playlist.setShuffleMode( shuffleMode );
						
						activity.updateServicePlaylist( activity.playlist );
						
						activity.populateList( activity.getListView() );
						
						if( isCurrentPlaylist ) {
							activity.audioService.setPlaylist( activity.playlist );
							activity.audioService.refreshPlaylist();
						}

						activity.invalidateOptionsMenu();
					}
					
					activity.hideRefreshProgress();

				} else if( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
					
				} else if( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.ERROR".equals( action ) ) {
					
					final String statusStr = intent.getStringExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS" );
					if( statusStr != null ) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaylistStatus constant.
						final PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
						switch( status ) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
						}
					}
				}
			}
		}

/*
 * Shows one podcast's tracks as a list and drives their playback, downloads, sharing and track
 * info through two bound services. onCreate either asks Podcast17344_PlaylistManager to load the
 * saved playlist, when the track resources are expandable, or builds the playlist directly;
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop undoes
 * each step. The playlist, audioService and audioCacheService fields are shared with those
 * receivers and the nested connection classes, which replace or sync them as services connect and
 * broadcasts arrive. Most user actions become intents for those services, and the track info
 * dialog is filled by background tasks whose callbacks post back through uiHandler.
 */
package com.mivorio.dev295341.app292358;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast17344 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {
    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when null,
     * and onStop unregisters it and sets it back to null, so one start never registers a receiver
     * twice.
     */
    private Podcast17344$AudioServiceReceiver audioServiceReceiver;
    private Podcast17344$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast17344$SetRingtoneReceiver setRingtoneReceiver;
    private Podcast17344$PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Handler on the thread that constructs the activity; loadTrackInfo and the asset error path
     * post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * True when the track resources can be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart notifies LifecycleTracker, and it is carried
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private ImageView backgroundImage;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; while null, progress requests wait in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Static, so shared by every instance; it gates the download entries of the context menu and
     * is passed to setActive when the audio service connects.
     */
    private static boolean allowDownload = true;
    
    /**
     * Vertical scroll of the track info dialog, written in onSaveInstanceState and reapplied by
     * ScrollRestoreRunnable after the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The fetch behind the "getting track info" dialog; cleared when its result is handled and
     * cancelled by the dialog's cancel listener or by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These texts are what onPrepareDialog shows; a null or empty one hides its heading, separator
     * line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value in the saved state tells onCreate a fetch
     * was running, which lifts the one-day age limit on the playlist load.
     */
    AudioItem trackInfoItem;
    boolean showingPlaylist = false;
    /**
     * True from the moment a result is applied until the info dialog is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    
    /**
     * -1 means not resolved yet; onCreate fills it from ActionBarHelper once.
     */
    int themeIndex = -1;
    /**
     * ListView state taken from the saved bundle and applied once in onResume, then cleared so
     * later resumes keep the user's own scrolling.
     */
    private Parcelable listState;
    
    private static ResourceLookup buttonStyles = new ResourceLookup();
    /**
     * Rotation read at the end of onCreate; -1 before that.
     */
    private int displayRotation = -1;
    /**
     * When set, the next populateList with a playlist and a service reference starts track 0 if
     * the service is stopped, or paused on another playlist, and then clears it; onCreate resets
     * it to false.
     */
    boolean needsRefresh;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
     * show it; also saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Last status or error text, kept so onCreate can put it back into the title view after
     * recreation.
     */
    private String statusText;
    CacheSource playlistListener;
    /**
     * Added to every list position to get a playlist index; with its default of 0 the two numbers
     * are equal.
     */
    private int playlistOffset;

    /**
     * While false, onCreateOptionsMenu removes the share item instead of attaching a share
     * provider.
     */
    private boolean shareActionEnabled = false;

    /**
     * Gates the share entry of the context menu and its handling.
     */
    private boolean shareMenuEnabled = true;

    /**
     * These three gate the set-as-alarm, notification and ringtone context actions; while false,
     * choosing one does nothing but still reports the item as handled.
     */
    private boolean alarmMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean ringtoneMenuEnabled = false;

    /**
     * True from the cache connection's onServiceConnected until unbind or disconnect.
     */
    boolean audioCacheBound;

    /**
     * Set when bindService is issued, so onStart does not bind a second time before the connection
     * arrives. onStop resets it when it unbinds.
     */
    private boolean audioCacheBinding;
    
    /**
     * Null until the cache service connects; most callers check it and fall back to starting the
     * service with an intent.
     */
    AudioCacheService audioCacheService;

    /**
     * Set by AudioServiceConnection and set to null only in onDestroy, so after onStop it can
     * still hold the last service instance while audioServiceBound is false.
     */
    AudioService audioService;

    boolean audioServiceBound = false;

    /**
     * Set when a bind is issued and cleared on connect, disconnect or unbind; startAudioService
     * checks it with audioServiceBound so a second bind is not issued while one is pending.
     */
    private boolean bindingInProgress = false;
    
    /**
     * Timer whose ticks blink the elapsed-time text through ProgressTickListener.
     */
    private ProgressTimer playbackController = new ProgressTimer(new ProgressTickListener(this));

    /**
     * The same connection object is used for every bind and its matching unbind, as unbindService
     * requires.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

    /**
     * Self-rescheduling seek bar updater; see ProgressUpdateRunnable.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Cached lookup of the title view; cleared in onStop and after a track is started so the next
     * setStatusText finds the current view.
     */
    private TextView trackTitleView;
    
    /**
     * Position broadcasts and ProgressUpdateRunnable skip their updates while it is null; onStop
     * clears it.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    
    Playlist playlist;

    /**
     * One toast reused for repeat mode messages, so repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast statusToast = null;

    /**
     * Started by the cache receiver when this podcast's cache file has loaded; onStop cancels it.
     */
    CacheStateSyncTask loadCacheTask;

    /**
     * URI of the last live stream whose metadata fetch ended with status -1 or -3; a later info
     * request for the same URI skips the fetch and shows empty stream data. Kept across
     * recreation.
     */
    volatile String lastBadHtml;
    
    /**
     * Keys in the activity's private preferences; savePlaylistState writes all four, while
     * populateList reads back only the list position keys.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    
    private static final String KEY_LIST_INDEX = "listIndex";

    private static final String KEY_LIST_TOP = "listTop";

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int PROGRESS_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PREPARE_TRACK_INFO_DIALOG = 3;

    // Context menu group ids
    private static final int SET_RINGTONE_MENU_ITEMID = 1;
    /**
     * The group id picks the action and the item id carries the list position, which
     * onContextItemSelected turns back into a playlist index.
     */
    private static final int SET_NOTIFICATION_MENU_ITEMID = 2;
    private static final int SET_ALARM_MENU_ITEMID = 3;
    private static final int SHARE_MENU_ITEMID = 4;
    private static final int TRACK_INFO_MENU_ITEMID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEMID = 11;
    private static final int DOWNLOAD_MENU_ITEMID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEMID = 13;
    private static final int STREAM_MENU_ITEMID = 14;
    private static final int PLAY_MENU_ITEMID = 15;
    private static final int PAUSE_MENU_ITEMID = 16;
    private static final int STOP_MENU_ITEMID = 17;
    private static final int REWIND_MENU_ITEMID = 18;
    private static final int DELETE_MENU_ITEMID = 19;
    
    /**
     * Builds share text from an item: its title, optional details in parentheses, then its URI,
     * all formatted through R.string.listening_to. Example: title "Ep 1" with artist "Ann" and a
     * date gives "Ep 1 (Ann, <date>) " followed by the URI. Without a title only the URI is used,
     * and a null item gives empty text inside the formatted string.
     */
    private String buildItemText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.getTitle();
            if (title != null && title.length() > 0) {
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String releaseDate = item.getDate();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = releaseDate != null && releaseDate.length() > 0;
                // Details keep the order album, artist, date, with ", " placed only between parts
                // that exist; e.g. album "A" with a date but no artist gives "(A, <date>)".
                if (hasAlbum || hasArtist || hasDate) {
                    String details = "";
                    details += "(";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(releaseDate);
                            details += ", "
                                    + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(releaseDate);
                            details += ", "
                                    + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(releaseDate);
                        details += DateUtils.formatDateTime(this, d.getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    details += ")";
                    text += title + " " + details;
                }            
                else {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += title;
                }
                // Both branches above leave text non-empty, so the URI is always preceded by one
                // space: title "T" with no details gives "T " followed by the URI.
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
            else { 
                // Without a title the text is just the URI, or stays empty when the URI is missing
                // too.
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    text = item.getUri();
                }
                else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Asks SetRingtoneService to make a playlist item the ringtone, notification or alarm sound,
     * given as a RingtoneManager type. Each failed precondition shows a toast and stops: no
     * mounted external storage, no playlist, an invalid index, a live stream, or a ringtone on a
     * device whose phone type is NONE. getSoundTypeName throws for any other type whenever a
     * message needs the type's name.
     */
    private void setSoundAs(int index, int sound) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(sound));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(sound));

                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones are allowed unless the telephony service reports no phone
                        // radio; when that service is unavailable the check passes.
                        boolean isRingtoneAllowed = true;
                        
                        TelephonyManager telephonyManager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        
                        if (telephonyManager != null) {
                            int phoneType = telephonyManager.getPhoneType();
                            isRingtoneAllowed = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        
                        if (!isRingtoneAllowed && sound == RingtoneManager.TYPE_RINGTONE) {
                            int messageId = R.string.unable_to_set_ringtone_on_wifi;
                            
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder and the sound
                            // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", sound);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the playlist in the list, creating the PlaylistAdapter on first use and otherwise
     * swapping in the current playlist and cache status source, then restores the scroll position
     * savePlaylistState stored. It runs after each load or expansion and on service connect when
     * needsRefresh is set. A null ListView makes it do nothing.
     */
    void populateList(ListView lv) {
    	if (lv != null) {
    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    		if (adapter == null) {
    			adapter = new PlaylistAdapter(this, playlist, audioCacheService,
    					R.layout.podcast_list_row_podcast17344);
    			setListAdapter(adapter);
    		}
    		else {
    			adapter = (PlaylistAdapter) getListAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    				// A null cache service is not passed on, so the adapter keeps its current
    				// status source; onStop and the cache connection manage that directly.
    				if (audioCacheService != null) {
    					adapter.setStatusSource(audioCacheService);
    				}
    			}
    		}
    		
    		// Defaults of 0 and 0 put the first row at the top when nothing has been saved yet.
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			int index = prefs.getInt(KEY_LIST_INDEX, 0);
    			int top = prefs.getInt(KEY_LIST_TOP, 0);
    			getListView().setSelectionFromTop(index, top);
    		}

    		// Deferred auto-start: track 0 plays only when the service is stopped, or paused on a
    		// different playlist, so a paused track of this playlist is not replaced.
    		if (needsRefresh && playlist != null && audioService != null) {
    			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
    				playTrack(0);
    			}

    			needsRefresh = false;
    		}
    	}
	}

    /**
     * True when html is non-null and differs from the URI MetadataListener last recorded as
     * failing; while lastBadHtml is null every non-null input counts as different.
     */
    boolean isDifferentFromLastHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * False while the cache service is unbound or the URI is empty; otherwise checks for a file at
     * the path the service assigns to the URI.
     */
    public boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedFilePath(uri)).exists();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioService getAudioService() {
        return audioService;
    }

    public AudioCacheService getAudioCacheService() {
        return audioCacheService;
    }

    /**
     * Clears the fetch state, then posts the result through uiHandler so the dialogs change on the
     * handler's thread. With trackInfoItem cleared, a state save after this point no longer
     * records a pending fetch.
     */
    void loadTrackInfo(final AudioItem item, final LoadedTrack result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new TrackInfoResultRunnable(this, item, result));
        }
    }

    /**
     * Fills the track info fields from the item and, for live streams, the stream status.
     */
    void applyTrackInfo(AudioItem item, LoadedTrack result) {
        // Compared by reference with what LoadedTrack.empty() returns; only that object or null
        // takes the fallback branch with empty stream data.
        if (result != null && result != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            // A current song title is appended after a blank line, e.g. "Station", a blank line,
            // then "Song".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the platform line separator: online or offline from a non-zero
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.getCurrentListeners()),
                            Integer.valueOf(result.getUniqueListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.getPeakListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Stream info has no artist, album or year, so those sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Applies a repeat mode to the service and to the playlist, stores its name under REPEAT_MODE
     * in the preferences file the repeat button reads back, and shows message in the shared status
     * toast when it is non-empty; the menu items pass null to skip the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        
        SharedPreferences prefs = 
                getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // repeat tap reads it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Podcast17344.this, "", Toast.LENGTH_SHORT);
            }
            
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
    
    /**
     * Stores the text for the saved state and shows it in the title view, looked up again after
     * trackTitleView has been cleared; if the view is missing only the field changes.
     */
    void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Plays the item at a list position: marks it current in the playlist, gives the service this
     * playlist and sends its play action with the track index and, when the cache holds a saved
     * position of 0 or more, SEEK_TO. Nothing is sent while audioService is null, although the
     * playlist's current index has already changed. The same intent is used to bind when no
     * binding exists.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final Uri uri = null;

        // Requires the list adapter to exist, which populateList creates; the position indexes
        // both the adapter and the playlist, which agree while playlistOffset is 0.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), uri,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", position);
                
                if (audioCacheService != null) {
                    // Negative values mean no saved position, so no SEEK_TO extra is added.
                    int seekTo = audioCacheService.getPosition(item.getUri());
                    if (seekTo >= 0) {
                        intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
                    }
                }
                
                startService(intent);
                
                /** So that we can re-find the text view after a screen rotation. */
                trackTitleView = null;
                
                // bindingInProgress is set before binding so startAudioService does not issue a
                // second bind; the play intent doubles as the bind intent.
                if (!audioServiceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, 
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping its current track where possible.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the new one is simply installed below, without any index or
            // state copying.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The shown callers pass the playlist field itself, so when the service already
                // holds that very object only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service on a different playlist keeps it and is not given the new one at
                    // all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept unless it is -1 or no longer points at
                    // the item being played; then that item is looked up in the new playlist,
                    // first by equality and then by URI. Example: the playing item moved to
                    // position 5 in the refreshed list, so index becomes 5.
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, which onCreateContextMenu
                // reads to decide the play, pause and stop entries.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int sound) {
        String result = null;
        
        switch (sound) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + sound);
        }
        
        return result;
    }

    /**
     * Asks Podcast17344_PlaylistManager to rebuild the playlist from the track resource arrays. A
     * playlist built without tracks, carrying this podcast's folder and modes, goes into the
     * manager's static slot, and the resource ids, file name and save-after-expanding flag go into
     * the intent. The result arrives as PLAYLIST_EXPANDED or ERROR in the playlist receiver, which
     * hides the progress shown here. If the builder returns null, the current playlist is shown
     * again with a toast.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast17344_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistBuilder(this)
                .setFolder("Podcast17344/podcast_playlist_292358_295341_17344")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity(Podcast17344_Episode.class.getCanonicalName())
                .build();
        if (expandedPlaylist != null) {
            Podcast17344_PlaylistManager.setPlaylist(expandedPlaylist);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast17344_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast17344_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast17344_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast17344_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                    "Podcast17344_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    /**
     * Shuffle mode comes from the playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its pixel offset, which populateList feeds to
     * setSelectionFromTop, plus the playlist's player state name and current index. Example: row 7
     * scrolled 20 pixels up saves index 7 and top -20. Called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // An empty list has no child view, so its offset is stored as 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                editor.putInt(KEY_LIST_TOP, top);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with a service reference and a playlist, when the service's playlist is the same
     * as this one; receivers and transport buttons use it to tell whether the service is on this
     * podcast.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a plain-text ACTION_SEND intent. A prepared service supplies its now-playing text,
     * unless that is the no_track text, followed by the current item's URI; otherwise the
     * playlist's current item goes through buildItemText; if both give nothing, the text names the
     * activity title.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildItemText(playlist.getCurrentItem());
        }
        // Example: nothing prepared and no current track, so the text becomes listening_to
        // formatted with the activity title.
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Shows an indeterminate progress view in place of the refresh icon; when needRefreshAction is
     * false the item never exists and the request only stays recorded.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            // The menu is not created yet; show the progress once it is.
            progressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any pending request, so a menu built later does not show a stale
     * spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Puts the current playlist into the manager's static slot and asks it to write
     * Podcast17344_playlist.json; the PLAYLIST_SAVED reply is ignored by the receiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.SAVE", null,
                this, Podcast17344_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17344_playlist.json");
        Podcast17344_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds AudioService with a START intent and player type 2 unless a binding exists or is
     * pending; BIND_AUTO_CREATE creates the service if needed, and AudioServiceConnection then
     * syncs the playlists.
     */
    final void startAudioService() {
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport and repeat buttons. Play, pause and stop need a service reference and
     * are sent to it as intents; previous and next go to the service only when it plays this
     * playlist, and otherwise just move the playlist's current track and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before play so the index from getCurrentIndex
                    // refers to it; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
    
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    
                    Analytics.sendEvent("Podcast", "Play", "Podcast17344");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
    
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
    
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on another playlist, moving locally only changes which row is
                // current; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
        
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
        
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
        
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(TrackAdvance.MANUAL);
                        
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // The current mode is read back from the preferences setRepeatMode writes,
                // defaulting to OFF, and cycled OFF, ONE_TRACK, ALL_TRACKS, OFF again. valueOf
                // throws if the stored name matches no RepeatMode constant.
                RepeatMode repeatMode = RepeatMode.valueOf(
                        getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE)
                                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                    
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu: the group id names the action and the item
     * id is the list position, shifted into a playlist index. Every action listed here reports the
     * item handled even when a precondition stops it; unknown groups and items with id -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        
        int id = item.getItemId();
        if (id != -1) {
            // Example: the row at list position 4 gives playlist index 4 while playlistOffset is
            // 0.
            int index = id + playlistOffset;

            Intent intent = null;
            int menuId = item.getGroupId();
            
            switch (menuId) {
            case STREAM_MENU_ITEMID:
                playTrack(index);
                Analytics.sendEvent("Podcast", "Play", "Podcast17344");
                result = true;
                break;
                    
            case PLAY_MENU_ITEMID:
                playTrack(index);
                Analytics.sendEvent("Podcast", "Play", "Podcast17344");
                result = true;
                break;
                    
            // Pause, stop and rewind touch the player only for the current track of the playlist
            // the service is playing; for other rows pause and stop do nothing.
            case PAUSE_MENU_ITEMID:
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            case STOP_MENU_ITEMID:
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
    
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            // Rewind both seeks the player to 0 and clears the cache's saved position, so a later
            // playTrack starts from the beginning; for other rows only the saved position is
            // reset, provided the cache service is bound.
            case REWIND_MENU_ITEMID:
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needsUpdate = false;
                    if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;

            // Downloads go through the bound cache service directly or, while it is unbound,
            // through an intent that starts it; live streams and non-remote items are skipped. The
            // last download argument differs between this case and download-and-play exactly as
            // the AUTOPLAY extra does.
            case DOWNLOAD_MENU_ITEMID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) { 
                        if (audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                                result = true;
                            }
                            else {
                                intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(intent);
                                result = true;
                            }
                        }
                    }
                }
                result = true;
                break;

            // With autoplay set, the cache receiver starts playback when DOWNLOADED or
            // ALREADY_IN_CACHE arrives for this URI.
            case DOWNLOAD_AND_PLAY_MENU_ITEMID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) { 
                        if (audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                                result = true;
                            }
                            else {
                                intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(intent);
                                result = true;
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17344");
                        }
                    }
                }
                result = true;
                break;

            case CANCEL_DOWNLOAD_MENU_ITEMID:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) { 
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                }
                result = true;
                break;

            // Delete, like download, falls back to a service intent when the cache is unbound; the
            // cache receiver toasts on the resulting DELETED broadcast.
            case DELETE_MENU_ITEMID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) { 
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.getUri());
                            result = true;
                        }
                        else {
                            intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                            result = true;
                        }
                    }
                }
                result = true;
                break;

            // Builds share text for the chosen row; a missing item or playlist shows an error
            // toast and nothing is started.
            case SHARE_MENU_ITEMID:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String text = buildItemText(item1);
                            if (text.length() == 0) {
                                String appName = ActionBarHelper.getActivityTitle(this, themeIndex);
                                text = getString(R.string.listening_to, appName);
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                result = true;
                break;

            case SET_ALARM_MENU_ITEMID:
                if (this.alarmMenuEnabled) {
                    setSoundAs(index, RingtoneManager.TYPE_ALARM);
                }
                result = true;
                break;

            case SET_NOTIFICATION_MENU_ITEMID:
                if (this.notificationMenuEnabled) {
                    setSoundAs(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                result = true;
                break;

            case SET_RINGTONE_MENU_ITEMID:
                if (this.ringtoneMenuEnabled) {
                    setSoundAs(index, RingtoneManager.TYPE_RINGTONE);
                }
                result = true;
                break;

            // Stores the item and opens the progress dialog; preparing that dialog in
            // onPrepareDialog starts the actual fetch.
            case TRACK_INFO_MENU_ITEMID:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) { 
                        item1.getTrackType().isLiveStream();
                        trackInfoItem = item1;
                        showDialog(PREPARE_TRACK_INFO_DIALOG);
                    }
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the list screen and obtains the playlist. Saved state restores the track info
     * fields, status text and menu flags. If the playlist manager is idle, an expandable playlist
     * is requested from its saved file with a maximum age of one day, or 0 while track info is
     * pending or showing, and a non-expandable one is built from the resource arrays and shown at
     * once. If the manager is busy, only the refresh flags and spinner are restored and the
     * receivers take its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        Analytics.init(this);
        
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeButton(actionBar, false, buttonStyles.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        ListView lv = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17344_background_image);
        }
        
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        /** True if a track info fetch was in progress when the state was saved. */
        boolean startTrackInfoFetch = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match the strings onSaveInstanceState writes; a mismatch would restore null
            // without any error.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String savedFrom = "got mLastBad7Html: " + lastBadHtml;
            
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the state was saved; here it only drops
            // the playlist age limit below.
            if (trackInfoItem != null) {
                startTrackInfoFetch = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsRefresh = false;

        // When the manager is already loading or expanding, for example after recreation, no new
        // request is sent.
        if (!Podcast17344_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17344_track_types,
                    R.array.Podcast17344_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                long expiryTime = 0;
                if (!startTrackInfoFetch && !showingTrackInfo) {
                    /** Maximum age of the saved playlist: one day. */
                    expiryTime = 24 * 3600 * 1000;
                }
                Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.LOAD",
                        null, this, Podcast17344_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                        "Podcast17344_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
                startService(intent);
            }
            else {
                // Non-expandable tracks need no manager round trip: the playlist comes straight
                // from the four resource arrays and is shown immediately.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Podcast17344/podcast_playlist_292358_295341_17344")
                        .setTracks(this, R.array.Podcast17344_track_files,
                                R.array.Podcast17344_track_titles,
                                R.array.Podcast17344_track_descriptions,
                                R.array.Podcast17344_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity(Podcast17344_Episode.class.getCanonicalName())
                        .build();
                populateList(lv);
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17344_track_types,
                        R.array.Podcast17344_track_files);
                // After recreation these flags came from the saved state, so they are recomputed
                // only on a fresh start.
                needRefreshAction = playlistExpandable;
            }
            if (Podcast17344_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

        BannerHelper.setup(this);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the menu for a row from its state. With the cache service bound, a remote non-live
     * item that is not cached gets download, cancel, stream, pause, stop and rewind entries as its
     * cache status and playback allow; any other item gets play, pause, stop, rewind and delete.
     * Share is added whenever enabled. Without a valid playlist index nothing is added, and each
     * entry's item id is the list position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is registered on the ListView, so menuInfo carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + playlistOffset;
        
        boolean hasItem = false;
        if (playlist != null) {
            hasItem = playlist.isValidIndex(index);
        }
        if (hasItem) {
            AudioItem item = playlist.getItem(index);
            
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // This decides the branch: a remote episode whose file is not cached yet lands in
                // the download branch, while a cached or bundled item goes to the play branch.
                boolean isFileDownloadable = item != null && item.isRemote()
                        && !item.isLiveStream() && !audioCacheService.isCached(item.getUri());
                if (isFileDownloadable) {
                    if (allowDownload) {
                        final String uri = item.getUri();
                        boolean isDownloadable = false;
                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(uri);
                            // Download entries are hidden while the file is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while the
                            // file streams.
                            isDownloadable = status != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;
                        }
                        
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(
                                        DOWNLOAD_AND_PLAY_MENU_ITEMID,
                                        info.position,
                                        0,
                                        R.string.audio_context_menu_download_and_play
                                );
                            }

                            menu.add(
                                    DOWNLOAD_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_download
                            );
                        }
                    }

                    final String uri = item.getUri();
                    // Only an active download can be cancelled; a queued one gets no cancel entry.
                    boolean isCancellable = 
                        audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                    if (isCancellable) {
                        menu.add(
                                CANCEL_DOWNLOAD_MENU_ITEMID,
                                info.position,
                                0,
                                R.string.audio_context_menu_cancel_download
                        );
                    }

                    final String uri1 = item.getUri();
                    boolean isStreamable = false;
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(uri1);
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded or playing.
                        isStreamable = status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                    }
                    if (isStreamable) {
                        menu.add(
                                STREAM_MENU_ITEMID,
                                info.position,
                                0,
                                R.string.audio_context_menu_stream
                        );
                    }
                    
                    boolean isPlayingPlaylist = false;
                    if (audioService != null && playlist != null) {
                        isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    
                    // For the row being played, pause needs an active player and stop needs
                    // playing or paused; rewind then uses the service position, and otherwise the
                    // cache's saved position.
                    if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                        if (audioService.isPlaying()) {
                            menu.add(PAUSE_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(STOP_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(REWIND_MENU_ITEMID,
                                        info.position,
                                        0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else {
                            if (audioCacheService.getPosition(item.getUri()) > 0) {
                                menu.add(REWIND_MENU_ITEMID,
                                        info.position,
                                        0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        if (audioCacheService.getPosition(item.getUri()) > 0) {
                            menu.add(REWIND_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isPlayingPlaylist = false;
                    if (audioService != null && playlist != null) {
                        isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }

                    // In this branch the playlist's player state, copied from the service by
                    // syncServicePlaylist, decides the pause and stop entries.
                    PlayerState playerState = playlist.getPlayerState();
                    // Play is offered unless this row is the current one of the playing playlist
                    // and is in the Playing state; a paused current row still offers play.
                    if (!(isPlayingPlaylist && playlist.isCurrentIndex(index) && playerState == PlayerState.Playing)) {
                        menu.add(PLAY_MENU_ITEMID,
                                info.position,
                                0,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(PAUSE_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(STOP_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getPosition(item.getUri()) > 0) {
                            menu.add(REWIND_MENU_ITEMID,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    
                    // Delete appears only for items the cache holds a copy of.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(DELETE_MENU_ITEMID,
                                info.position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_ITEMID,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the three managed dialogs; their contents are filled in onPrepareDialog each time
     * one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
        case PROGRESS_DIALOG:
            result = DialogFactory.createDialog(this);
            break;

        case PREPARE_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoFetchCancelListener(this));
            result = progressDialog;
            break;

        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find its child
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder trackDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoDismissListener(this));

            // OK and cancel both clear showingTrackInfo, so a later state save does not reopen the
            // info.
            result = trackDialogBuilder.create();
            break;
            
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * Inflates the menu, then removes what this screen does not use: the share item unless the
     * share provider is enabled, and the refresh item unless needRefreshAction is set. The kept
     * refresh item is stored so progress can be shown on it, including a request recorded before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created and rebuilt each time
                    // invalidateOptionsMenu recreates the menu.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addCommonMenuItems(inflater, menu);

        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a pending track info fetch and drops the service reference and the background image
     * drawables; service bindings and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens Podcast17344_Episode for the tapped track: the playlist passes through the manager's
     * static slot and the index through TRACK_INDEX, and CLEAR_TOP closes anything above an
     * episode screen already in the task. The start is handed to LifecycleTracker.runTask rather
     * than made here directly.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + playlistOffset;
        
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast17344_Episode.class);
            
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            
            Podcast17344_PlaylistManager.setPlaylist(playlist);
            
            LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items not handled here, including repeat items with no playlist, go to ActionBarHelper and then
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
        case R.id.share:
            startActivity(buildShareIntent());
            result = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
        
                startService(intent);
            }
            result = true;
            break;
            
        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class); 
            startActivity(intent);
        }
            result = true;
            break;
            
        // The scroll position is saved before expanding so populateList can restore it when
        // PLAYLIST_EXPANDED refills the list.
        case R.id.refresh: {
            savePlaylistState();
            expandPlaylist();
            Analytics.sendEvent("Podcast", "Refresh", "Podcast17344");
            Analytics.sendEventAll("Podcast", "Refresh", null);
        }
            result = true;
            break;
            
        case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        }
            break;
            
        case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        }
            break;
            
        // The menu passes no message, so no toast appears for these choices.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
            
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The same test onPrepareOptionsMenu uses for visibility, repeated because the
                // state may have changed since the menu was prepared.
                if (isPlaylistPlaying && index != -1) {
                    Intent intent = new Intent(this, Podcast17344_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    
                    Podcast17344_PlaylistManager.setPlaylist(playlist);
                    
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
        }

        if (!result) {
            result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground, so
     * populateList can restore the scroll after a return or a reload.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);

        super.onPause();
        
        savePlaylistState();
        
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, showing or hiding each section, and
     * for the progress dialog starts the matching fetch. Live streams get stream server info
     * unless their URI failed last time; assets are read through an AssetFileDescriptor and other
     * items through the cache metadata task. Each path ends by removing the progress dialog and
     * showing the info dialog, or a toast when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG) {
            // While showingTrackInfo is false the views are left as inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistIcon = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Every section follows one rule: non-empty text shows its heading, separator and
                // text, anything else hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistIcon != null) artistIcon.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistIcon != null) artistIcon.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumIcon = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumIcon != null) albumIcon.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumIcon != null) albumIcon.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearIcon = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearIcon != null) yearIcon.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearIcon != null) yearIcon.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastIcon = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastIcon != null) shoutcastIcon.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastIcon != null) shoutcastIcon.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descIcon = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descIcon != null) descIcon.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; an immediate scrollTo would
                            // be clamped by a view that has not been measured yet.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descIcon != null) descIcon.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PREPARE_TRACK_INFO_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // A URI that failed last time skips the network fetch and goes straight to the
                    // empty result, e.g. a station whose fetch ended with -1 earlier.
                    boolean isDifferent = isDifferentFromLastHtml(item.getUri());

                    if (isDifferent) {
                        trackInfoItem = item;
                        MetadataListener listener = new MetadataListener(Podcast17344.this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        // loadTrackInfo posts its work, so the progress dialog is removed only
                        // after this method returns.
                        loadTrackInfo(item, LoadedTrack.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    
                    final TrackInfoListener listener = new TrackInfoListener(Podcast17344.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.getUri();
                            String expansionName = playlist != null ? playlist.getFolder() : null;
                            // Assets sit under the playlist folder when it is set: folder F and
                            // URI a.mp3 open F/a.mp3.
                            if (expansionName != null && !"".equals(expansionName)) {
                                assetPath = expansionName + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            assetTask.execute(assetFd);
                        } catch (IOException e) {
                            // On failure the info dialog still appears with the item's own title
                            // and description, posted so it runs after this preparation finishes.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        CacheMetadataTask task = new CacheMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // With no item, the progress dialog is removed on a later pass of the handler and
                // a toast explains.
                if (uiHandler != null) {
                    uiHandler.post(new NoTrackInfoRunnable(this));
                }

                Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == PROGRESS_DIALOG) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist and it has a
     * current index; both service connections invalidate the menu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        
        if (item != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = isPlayingPlaylist && index != -1;
            }
            
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * LifecycleTracker hears of restarts only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Kept until onResume, when the list adapter already exists.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Saves everything onCreate reads back: list state, a pending track info item, the info texts
     * and scroll offset, status text and menu flags. The scroll offset is read live only while the
     * info dialog is showing; otherwise the previous value is saved again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (trackInfoItem != null) {
            // Stored only while a fetch is pending, so its mere presence tells onCreate one was
            // running.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services unless already bound or binding, and registers the four receivers, each
     * built only when absent. onStop reverses every step, so bindings and registrations stay
     * paired per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);
        
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);

        playbackMode = PodcastPreferences.getPlayMode(this);
        
        startAudioService();
        
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(
                    intent,
                    this.audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheReceiver = new Podcast17344$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Podcast17344$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new Podcast17344$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Podcast17344$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync task, unbinds both services and detaches the adapter's status source, unregisters
     * all receivers and drops cached views. The audioService reference itself is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast17344_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadCacheTask != null) {
            loadCacheTask.cancel(true);
            loadCacheTask = null;
        }

        // A bind that is still pending is unbound too, and the flags are reset so the next onStart
        // binds again.
        if (this.audioServiceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // Detaching the status source stops the rows from reading the cache service after it
            // is unbound.
            adapter.setStatusSource(null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        
        seekBar = null;
        
        // Clearing here keeps a spinner from an expansion still running from showing when the
        // activity returns.
        hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Takes the service's playlist when it holds the same one, or hands it this playlist when it
     * holds none, then lets populateList auto-start if that was requested.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast17344 podcast;

        AudioServiceConnection(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; clearing bindingInProgress lets
            // startAudioService skip while bound.
            podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
            podcast.audioServiceBound = true;
            podcast.bindingInProgress = false;
            if (podcast.playlist != null && podcast.audioService != null) {
                Playlist servicePlaylist = podcast.audioService.getPlaylist();
                // A different non-empty service playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refreshPlaylist();
                    podcast.audioService.setActive(allowDownload);
                }
                else if (podcast.playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object makes the activity and service share one
                    // playlist, so current index and player state need no copying.
                    podcast.playlist = servicePlaylist;
                    podcast.audioService.refreshPlaylist();
                    podcast.audioService.setActive(allowDownload);
                    PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Serves an auto-start request that populateList could not handle while the
                // service was missing.
                if (podcast.needsRefresh) {
                    podcast.populateList(podcast.getListView());
                }
            }
            // Rebuilds the options menu so the share intent and the go-to-current-track item
            // reflect the connected service.
            podcast.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset, so startAudioService can bind again on the next start.
            podcast.audioServiceBound = false;
            podcast.bindingInProgress = false;
        }
    }

    /**
     * Loads this podcast's cache file; its LOADED broadcast starts the sync task in
     * Podcast17344$AudioCacheServiceReceiver. While bound, the rows read their status from it.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast17344 podcast;

        AudioCacheServiceConnection(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            podcast.audioCacheBound = true;
            podcast.audioCacheBinding = false;
            podcast.audioCacheService.requestCache("Podcast17344_cache.dat");
            // The audio service is reactivated only when it is playing this podcast's playlist.
            if (podcast.isPlayingPlaylist()) {
                podcast.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource(podcast.audioCacheService);
            }
            podcast.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            podcast.audioCacheBound = false;
            podcast.audioCacheBinding = false;
            PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    /**
     * Blinks the elapsed-time text on each ProgressTimer tick.
     */
    static final class ProgressTickListener implements Runnable {
        final Podcast17344 podcast;

        ProgressTickListener(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            if (podcast.timeCurrentView != null) {
                podcast.timeCurrentView.setVisibility(
                        podcast.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Moves the seek bar to the service position, again every second while playing.
     */
    static final class ProgressUpdateRunnable implements Runnable {
        final Podcast17344 podcast;

        ProgressUpdateRunnable(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            // Stops without rescheduling when the service or seek bar is missing; the loop resumes
            // only when progressUpdater is posted again.
            if (podcast.audioService != null && podcast.seekBar != null) {
                int position = podcast.audioService.getPosition();
                if (podcast.timeCurrentView == null) {
                    podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
                }
                // A position of -1 shows as 0:00.
                if (position != -1) {
                    podcast.seekBar.setProgress(position);
                    if (podcast.timeCurrentView != null) {
                        podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
                else {
                    podcast.seekBar.setProgress(0);
                    if (podcast.timeCurrentView != null) {
                        podcast.timeCurrentView.setText("0:00");
                    }
                }
                if (podcast.audioService.isPlaying()) {
                    // Reposts itself one second later only while playing, so after a pause the
                    // loop ends after one more update.
                    podcast.seekBar.postDelayed(podcast.progressUpdater, 1000);
                }
            }
        }
    }

    /**
     * OK on the info dialog ends the showing state, so onPrepareDialog and a state save treat the
     * dialog as closed.
     */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Podcast17344 podcast;

        TrackInfoOkListener(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            podcast.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling with back has the same effect as OK.
     */
    static final class TrackInfoDismissListener implements DialogInterface.OnCancelListener {
        final Podcast17344 podcast;

        TrackInfoDismissListener(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            podcast.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog stops the fetch behind it.
     */
    static final class TrackInfoFetchCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17344 podcast;

        TrackInfoFetchCancelListener(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling after a result has already cleared the task does nothing further.
            if (podcast.trackInfoTask != null) {
                podcast.trackInfoTask.cancel(true);
                podcast.trackInfoTask = null;
                podcast.trackInfoItem = null;
                podcast.removeDialog(PREPARE_TRACK_INFO_DIALOG);
            }
        }
    }

    /**
     * Runs on the handler's thread: swaps the progress dialog for the filled info dialog and logs
     * whether the URI differs from the last failing one.
     */
    static final class TrackInfoResultRunnable implements Runnable {
        final Podcast17344 podcast;
        final AudioItem item;
        final LoadedTrack result;

        TrackInfoResultRunnable(Podcast17344 podcast, AudioItem item, LoadedTrack result) {
            this.podcast = podcast;
            this.item = item;
            this.result = result;
        }

        @Override
        public void run() {
            podcast.removeDialog(PREPARE_TRACK_INFO_DIALOG);
            podcast.applyTrackInfo(item, result);
            podcast.showingTrackInfo = true;
            podcast.showDialog(TRACK_INFO_DIALOG);
            // This check runs after MetadataListener has recorded a failure, so a failed fetch is
            // logged in the second branch.
            if (podcast.isDifferentFromLastHtml(item.getUri())) {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
            }
            else {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
            }
        }
    }

    /**
     * The asset could not be opened: only the item's own title and description are shown.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Podcast17344 podcast;
        final AudioItem item;

        AssetErrorRunnable(Podcast17344 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void run() {
            podcast.removeDialog(PREPARE_TRACK_INFO_DIALOG);
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.getDescription();
            podcast.showingTrackInfo = true;
            podcast.showDialog(TRACK_INFO_DIALOG);
            Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Used when the progress dialog was prepared without an item; it only closes that dialog and
     * shows a toast.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Podcast17344 podcast;

        NoTrackInfoRunnable(Podcast17344 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            podcast.removeDialog(PREPARE_TRACK_INFO_DIALOG);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reapplies the saved scroll offset to the info dialog; trackInfoScrollY is read when the
     * runnable runs, not when it is posted.
     */
    static final class ScrollRestoreRunnable implements Runnable {
        final Podcast17344 podcast;
        final ScrollView scrollView;

        ScrollRestoreRunnable(Podcast17344 podcast, ScrollView scrollView) {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }

    /**
     * Stream server status for a live stream. Error codes -1 and -3 mark the URI as a bad 7.html.
     */
    static final class MetadataListener implements InfoLoadCallback {
        final Podcast17344 podcast;
        final AudioItem item;

        MetadataListener(Podcast17344 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onLoaded(LoadedTrack result) {
            podcast.loadTrackInfo(item, result);
        }

        /**
         * Every error, bad status or not, still shows the dialog with empty stream info.
         */
        @Override
        public void onError(String url, int status) {
            switch (status) {
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
            default:
                break;
            }
            podcast.loadTrackInfo(item, LoadedTrack.empty());
        }
    }

    /**
     * Tags read from an asset or file; null metadata leaves artist, album and year empty.
     */
    static final class TrackInfoListener implements MetadataCallback {
        final Podcast17344 podcast;
        final AudioItem item;

        TrackInfoListener(Podcast17344 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onMetadata(MediaMetadataInfo metadata) {
            // Clears the fetch state before showing the result, so a later cancel or state save
            // finds no pending fetch.
            podcast.trackInfoTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(PREPARE_TRACK_INFO_DIALOG);
            podcast.trackInfoTitle = item.getTitle();
            if (metadata != null) {
                podcast.trackInfoArtist = metadata.getArtist();
                podcast.trackInfoAlbum = metadata.getAlbum();
                podcast.trackInfoYear = metadata.getYear();
            }
            else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.getDescription();
            podcast.showingTrackInfo = true;
            podcast.showDialog(TRACK_INFO_DIALOG);
            Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
        }
    }
}

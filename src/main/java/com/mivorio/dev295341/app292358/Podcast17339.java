/*
 * Shows one podcast's playlist in a list and drives playback and downloads through the bound
 * AudioService and AudioCacheService, whose instances arrive through the two ServiceConnection
 * classes below. The playlist is either built at once from resource arrays, or loaded and expanded
 * by Podcast17339_PlaylistManager and handed back through a static holder plus a broadcast.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them. Row actions pass from onCreateContextMenu to onContextItemSelected by menu
 * group id. Track details flow from a progress dialog through background tasks and callbacks into
 * the trackInfo fields that a second dialog shows.
 */
package com.mivorio.dev295341.app292358;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

/**
 * Holds the shared state for its nested static receivers, connections, listeners and runnables.
 * Each keeps a reference to this activity and reads or writes its package-private fields directly,
 * so those fields act as the class's internal interface.
 */
public class Podcast17339 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost
{
    /**
     * Both connections are created with the activity and reused for every bind and unbind, since
     * unbindService must receive the same ServiceConnection object that bindService was given.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    /**
     * The four receivers are created and registered in onStart, then unregistered and set to null
     * in onStop. A null value means the receiver is not registered, and that is what guards
     * against registering twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from ActionBarHelper, and
     * the value is then passed to every ActionBarHelper call that needs the theme.
     */
    int themeId = -1;
    /**
     * Null until onCreate builds it or PlaylistManagerReceiver installs a loaded one.
     * AudioServiceConnection may also replace it with the service's own instance when both
     * describe the same playlist, so most methods check it for null before use.
     */
    Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created on first use in setRepeatMode and then reused, so quick repeated changes replace the
     * visible text instead of queueing one toast per change.
     */
    private Toast toast  = null;

    /**
     * Set when AudioServiceConnection connects and set to null in onDestroy; onStop only clears
     * the bound flags.
     */
    AudioService audioService;
    /**
     * audioServiceBound turns true in onServiceConnected. audioServiceBinding is set just before
     * bindService, so startAudioService and playTrackAt do not bind a second time while the first
     * bind is pending. onStop unbinds when either flag is set and clears both.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Mirrors the audio service trio: the reference comes from AudioCacheConnection,
     * audioCacheBinding is set before bindService in onStart, and onStop clears both flags after
     * unbinding.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Gates for the ringtone, notification and alarm row actions, which are groups 1 to 3. While
     * these are false, those groups are consumed without calling setRingtone.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareEnabled adds the Share row action, which is group 4. shareActionEnabled decides whether
     * the options menu keeps its share item with a ShareActionProvider or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = false;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and survives
     * recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next bindListView that has both a playlist and a service starts track 0 if
     * the service is stopped, or paused on another playlist. bindListView then clears the flag.
     */
    boolean pendingPlaybackSync;
    /**
     * Static, so it is shared by all instances. Besides gating the download row actions, it is the
     * value passed to AudioService.setActive on connection.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Each tick runs TickListener, which blinks the current-time view.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new TickListener(this));
    /**
     * Reposts itself through seekBar every 1000 ms while the service is playing.
     */
    Runnable positionUpdater = new PositionUpdateRunnable(this);
    CacheSource cacheSource;

    /**
     * Static and shared by all instances; used to resolve the home button drawable by name.
     */
    private static ResourceLookup resourceLookup = new ResourceLookup();
    private ImageView backgroundImage;
    private TextView titleText;
    /**
     * currentTimeText and seekBar are package-private so the receivers and runnables can update
     * them. seekBar is set to null in onStop, which stops PositionUpdateRunnable from doing
     * anything until it is set again.
     */
    TextView currentTimeText;
    SeekBar seekBar;
    /**
     * The last text given to setTitle; it is saved in the instance state and reapplied in
     * onCreate.
     */
    private String statusText;
    /**
     * Blink phase for TickListener: true means the next tick makes the time view visible.
     */
    boolean ready = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it. Fetch callbacks
     * use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * True when progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * shows the spinner once the item is found, and the flag is saved across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * List scroll state taken in onSaveInstanceState. It is restored into the ListView on the next
     * onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Item whose details are being fetched. It is non-null while a fetch is outstanding and is
     * saved as GettingTrackInfo, so a recreated activity knows one was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching details for trackInfoItem; kept so ProgressCancelListener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved and restored across recreation and
     * applied by ScrollToEndRunnable.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by applyTrackInfo, FileInfoCallback or
     * TrackInfoErrorRunnable and read by onPrepareDialog. An empty or null text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose status query failed with code -1 or -3; isNewStreamUrl
     * compares against it. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Dialog ids for showDialog. TRACK_INFO_DLG is the details dialog, HTML_TRACK_INFO_DLG is the
     * progress dialog shown while details load, and id 0 belongs to DialogFactory.
     */
    private static final int TRACK_INFO_DLG =           2;
    private static final int HTML_TRACK_INFO_DLG =      3;

    /**
     * Added to list positions to get playlist indices. With its default of 0, row 3 maps to
     * playlist index 3.
     */
    private int playlistOffset;

    /**
     * Running cache state sync, kept so onStop can cancel it.
     */
    CacheStateSyncTask cacheLoadTask;

    /**
     * Builds the share text for an item. It starts with the title, adds album, artist and
     * formatted date in parentheses when any exist, then adds the uri, and wraps the result in the
     * listening_to string. A null item, or one with neither title nor uri, gives the wrapper
     * around an empty description.
     */
    private String describeItem(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            String trackName = audioItem.getTitle();
            if (trackName != null && trackName.length() > 0) {
                String trackAlbum = audioItem.getAlbum();
                String trackArtist = audioItem.getArtist();
                String trackDate = audioItem.getDate();
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasDate = trackDate != null && trackDate.length() > 0;
                // Present parts are joined by a comma and space in album, artist, date order.
                // Example: title Ep 1 with artist Ann and no album or date gives Ep 1 (Ann).
                if (hasAlbum || hasArtist || hasDate) {
                    String trackDetails = trackName + " (";
                    if (hasAlbum) {
                        trackDetails += trackAlbum;
                        if (hasArtist) {
                            trackDetails += ", " + trackArtist;
                        }
                        if (hasDate) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date formatted by DateUtils for the context.
                            trackDetails += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackDetails += trackArtist;
                        if (hasDate) {
                            trackDetails += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        trackDetails += DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackName = trackDetails + ")";
                }
                // trackName is non-empty here, so a single space always separates it from the uri
                // that follows.
                description = (trackName.length() > 0 ? trackName + " " : trackName) + audioItem.getUri();
            } else {
                // Without a title, the uri alone is the description; without either, the
                // description is empty.
                String url = audioItem.getUri();
                if (url != null && url.length() > 0) {
                    description = audioItem.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        // The description is the single format argument of R.string.listening_to.
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Asks SetRingtoneService to install a playlist item as a ringtone, notification or alarm
     * sound. TYPE_RINGTONE must be 1, 2 or 4, the values ringtoneTypeName accepts. Each failed
     * check shows a long toast and returns without starting the service.
     */
    private void setRingtone(int playlistIndex, int TYPE_RINGTONE) {
        AudioItem item = null;

        // External storage must be mounted. This check comes first, so no playlist lookup happens
        // without it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                // An out-of-range index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    // Live streams cannot be installed; the toast names the requested sound type
                    // through ringtoneTypeName.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(TYPE_RINGTONE)}),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A phone is assumed when no TelephonyManager is returned. A phone type of
                        // 0 is TelephonyManager.PHONE_TYPE_NONE; in that case only type 1, the
                        // call ringtone, is refused, and notification and alarm sounds still go
                        // ahead.
                        boolean isMobile = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null){
                            boolean hasPhone = telephonyManager.getPhoneType() != 0;
                            isMobile = hasPhone;
                        }
                        if (!isMobile && TYPE_RINGTONE == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type travel as extras. The
                            // service's RINGTONE_SET and ERROR broadcasts are what
                            // SetRingtoneReceiver listens for.
                            Intent startSetRingtoneService = new Intent(this, SetRingtoneService.class);
                            startSetRingtoneService.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                            startSetRingtoneService.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            startSetRingtoneService.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", TYPE_RINGTONE);
                            startService(startSetRingtoneService);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(TYPE_RINGTONE)}),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Attaches the playlist to the ListView. The first call creates the PlaylistAdapter; later
     * calls swap in the current playlist and, when a cache service is known, set it as the row
     * status source. It then restores the scroll position stored by saveListPosition and settles
     * any pending playback sync. A null view does nothing.
     */
    void bindListView(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17339));
            } else{
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if(adapter != null){
                    adapter.setPlaylist(playlist);
                    if(audioCacheService != null){
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // listIndex and listTop come from saveListPosition; their defaults of 0 and 0 put the
            // list at its first row.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null){
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Runs once per pendingPlaybackSync. Playback restarts at track 0 when the service is
            // stopped, or when it is paused while holding a different playlist; a paused service
            // on this playlist is left alone. Because playTrackAt reads the adapter, this must
            // follow the adapter setup above.
            if(pendingPlaybackSync && playlist != null && audioService != null){
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playing)){
                    playTrackAt(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Entry point for fetch callbacks. Clearing trackInfoTask and trackInfoItem first marks the
     * fetch as finished, so onSaveInstanceState stops saving GettingTrackInfo and a cancel has
     * nothing left to stop. The dialog switch itself is posted to the handler's thread.
     */
    void requestTrackInfo(AudioItem audioItem, LoadedTrack trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new TrackInfoUpdater(this, audioItem, trackInfo));
        }
    }

    // Fills the track info dialog fields from the item and, if present, the stream metadata.
    static void applyTrackInfo(Podcast17339 podcast, AudioItem audioItem, LoadedTrack trackInfo) {
        // LoadedTrack.empty() is compared by identity, so only that shared instance counts as no
        // metadata; any other track fills the stream status text.
        if (trackInfo != null && trackInfo != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after a blank line.
            if (trackInfo.getSongTitle().length() > 0) {
                podcast.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                podcast.trackInfoTitle = audioItem.getTitle();
            }
            // Builds five lines joined by the system line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners, and bitrate. Any
            // non-zero status counts as online.
            podcast.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.getStatus() != 0
                            ? podcast.getString(R.string.metadata_status_online)
                            : podcast.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.getPeakListeners())))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.getMaxListeners())))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.getBitrate())))
                    .toString();
        } else {
            podcast.trackInfoTitle = audioItem.getTitle();
            podcast.trackInfoShoutcast = "";
        }
        // Stream metadata carries no artist, album or year, so onPrepareDialog hides those
        // sections; the description comes from the item.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Applies a repeat mode to the service and the playlist and persists it under REPEAT_MODE in
     * the preferences file that the repeat button reads back. It shows message when that is
     * non-empty; the options menu passes null, so its changes are silent.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null){
            playlist.setRepeatMode(mode);
        }

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // mode.name() is stored, which is the form RepeatMode.valueOf in onClick expects;
                // commit writes synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // The toast is created once with empty text and given new text each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only with a known cache service, a non-empty url, and an existing file at the path the
     * service maps the url to. A missing piece gives false instead of an exception.
     */
    public boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachedFilePath(url)).exists();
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

    // A stream whose status page failed last time is not queried again.
    boolean isNewStreamUrl(String audioUrl){
        boolean newTrack = audioUrl != null && !audioUrl.equals(lastBad7Html);
        return newTrack;
    }

    /**
     * Starts playback of one playlist index. It marks the index current, hands the playlist to the
     * service and sends the service's play action with the index. A SEEK_TO extra is added when
     * the cache service has a saved position for the item. The list adapter must be set, because
     * the item is read through it. When the item or the service is missing, only the index is set.
     */
    private void playTrackAt(int trackIndex){
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if(audioItem != null && audioService != null ){
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
            // A saved position of 0 or more resumes there; for example, 90000 resumes a partly
            // heard episode. A negative value means none is stored, so no SEEK_TO is sent.
            if(audioCacheService !=null){
                int position = audioCacheService.getPosition(audioItem.getUri());
                if(position >= 0){
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // Dropped so the next setTitle looks the view up again.
            titleText = null;

            // When the service reference exists but no connection is held, the same play intent is
            // used to bind again.
            if(!audioServiceBound){
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping the track it is currently on.
    private static void applyPlaylist(Podcast17339 activity, Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist bgRepeat = activity.audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over as it is.
            if (bgRepeat != null) {
                Playlist.checkState();
                boolean containsFg = bgRepeat.isIdentical(activity.playlist);

                // When the service playlist is not identical to the activity's, it is updated only
                // if it is the same playlist by isSamePlaylist. For any other playlist the method
                // returns and leaves the service untouched.
                if (!containsFg) {
                    if (!bgRepeat.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is the item the
                    // service is playing.
                    int nowPlayingIndex = bgRepeat.getCurrentIndex();
                    boolean containsNewItem = false;
                    if (nowPlayingIndex != -1 && AudioItem.isSame(bgRepeat.getItem(nowPlayingIndex), activity.audioService.getCurrentItem())) {
                        containsNewItem = true;
                    }
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // object and then by uri. For example, an item now at index 4 after a refresh
                    // yields 4. With no current item, the index becomes -1.
                    if (!containsNewItem) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(audioItem);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as
                    // built.
                    if(newPlaylist.isValidIndex(nowPlayingIndex)){
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The service's player state is copied, so the rows keep showing playing or
                // paused.
                newPlaylist.setPlayerState(activity.audioService.getPlayerState());
            }
            // The service then gets the new playlist and refreshes it.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.refreshPlaylist();
        }
    }

    /**
     * Shows title in the track title view, looking the view up only when the cached reference is
     * null. statusText is kept even when the view is missing, so it can be saved and restored.
     */
    private void setTitle(String title){
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if(titleText != null){
            titleText.setText(title);
        }
    }

    /**
     * Maps the sound types used by setRingtone to their display names. Any value other than 1, 2
     * or 4 throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Asks Podcast17339_PlaylistManager to expand the playlist again. The playlist built here has
     * no tracks set, unlike the one in onCreate. It is handed over through the static
     * setCurrentPlaylist, together with the resource array ids, the JSON file name and a request
     * to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which hides the spinner shown here.
     */
    final void expandPlaylist(){
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast17339_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).
                setFolder("Podcast17339/podcast_playlist_292358_295341_17339").
                setExpandMode(ExpandMode.MANUAL).
                setShuffleMode(currentShuffleMode()).
                setRepeatMode(RepeatMode.OFF).
                setDetailActivity("com.mivorio.dev295341.app292358.Podcast17339_Episode").
                build();
        // A null build keeps the current playlist, and the list is rebound after the toast.
        if(newPlaylist != null){
            Podcast17339_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17339_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17339_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17339_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17339_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17339_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListView(getListView());
        }
    }

    /**
     * Takes the shuffle mode from the playlist, else from the service, else uses SEQUENTIAL, so
     * rebuilt playlists keep the mode in force.
     */
    final ShuffleMode currentShuffleMode(){
        ShuffleMode currentMode = null;
        if (currentMode == null) {
            if (this.playlist != null) {
                currentMode = this.playlist.getShuffleMode();
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * Stores the first visible row and the pixel offset of its top in the activity's private
     * preferences, along with the player state and current track. For example, row 12 scrolled 30
     * pixels past the top stores 12 and -30, which bindListView passes to setSelectionFromTop.
     */
    private void saveListPosition(){
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child view, so 0 is stored.
        int top = v == null ? 0 : v.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(playlist != null){
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is known and holds the same playlist as this activity. Receivers
     * and prev/next use it to decide whether the service owns playback.
     */
    final boolean isPlayingPlaylist(){
        boolean playing = false;
        if((audioService != null) && (playlist != null)){
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Removes the spinner and clears the pending flag, so a later onCreateOptionsMenu does not
     * bring the spinner back.
     */
    final void hideRefreshProgress(){
        if(refreshItem != null){
            refreshItem.setActionView((View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Shows the spinner at once when the refresh item exists. Otherwise it records the request, so
     * onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshProgress(){
        if(refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Publishes the playlist through the static holder, then asks the manager to write it to the
     * JSON file.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.SAVE", null, this, Podcast17339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17339_playlist.json");
        Podcast17339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates a new CacheStateSyncTask per call and keeps it in cacheLoadTask so onStop can cancel
     * it. It is called from AudioCacheServiceReceiver when the cache file is LOADED.
     */
    static void startCacheLoad(Podcast17339 activity){
        activity.cacheLoadTask = new CacheStateSyncTask(activity);
        if (activity.cacheLoadTask != null) {
            activity.cacheLoadTask.execute(new Void[0]);
        }
    }

    /**
     * Builds the ACTION_SEND text. With a prepared service, it uses the now-playing text wrapped
     * in listening_to, skipped when it equals the no_track text, followed by the item uri.
     * Otherwise it uses describeItem of the playlist's current item, and as a last resort
     * listening_to around the activity title.
     */
    private Intent buildShareIntent() {
        String tweetText = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                tweetText = getString(R.string.listening_to, new Object[]{trackName});
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (tweetText.length() > 0) {
                    tweetText = tweetText + " ";
                }
                tweetText = tweetText + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            tweetText = describeItem(playlist.getCurrentItem());
        }
        // Reached when nothing above produced text, for example a prepared service with no
        // now-playing text and no current item.
        if (tweetText.length() == 0) {
            tweetText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", tweetText);

        return shareIntent;
    }

    /**
     * Static helper for AudioServiceReceiver. It looks up the time view once and ignores the call
     * when the layout has none.
     */
    static void setCurrentTimeText(Podcast17339 activity, String timeText) {
        if (activity.currentTimeText == null) {
            activity.currentTimeText = (TextView) activity.findViewById(R.id.time_current);
        }
        if (activity.currentTimeText != null) {
            activity.currentTimeText.setText(timeText);
        }
    }

    /**
     * Binds to AudioService with the START action and player type 2; BIND_AUTO_CREATE creates the
     * service if it is not running. The flags make repeated calls from onStart and the cache
     * receiver a no-op while a bind is pending or held.
     */
    final void startAudioService(){
        if(!audioServiceBound && !audioServiceBinding){
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // LifecycleTracker is told before super.onBackPressed, which finishes the activity.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls by view id. Play, pause and stop go to the service
     * as start intents. Prev and next go to the service only when it plays this playlist;
     * otherwise they just move this playlist's index and redraw the rows, and with no playlist
     * they show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                // The service takes this playlist before play, so the index refers to it; with no
                // playlist, index 0 is sent.
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17339");
                }
            }
            else if(viewId == R.id.pause){
                if(audioService !=null){
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if(viewId == R.id.stop){
                if(audioService !=null){
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev){
                if(isPlayingPlaylist()){
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null){
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(isPlayingPlaylist()){
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null){
                    playlist.next(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(v.getId() == R.id.indicator_shuffle_box){
                String message;
                ShuffleMode newShuffleMode;
                if(currentShuffleMode() == ShuffleMode.SEQUENTIAL){
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (v.getId() == R.id.indicator_repeat_box) {
                // The stored name must be a RepeatMode constant name; setRepeatMode writes
                // mode.name(), and OFF is the default. Each tap advances OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast for the new mode.
                RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Carries out a row action chosen in the menu built by onCreateContextMenu. The item id is the
     * list position and the group id selects the action. An item id of -1, or an unknown group,
     * goes to super. Every known group returns true, even when its action does not run.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int groupId = -1;
        AudioItem audioItem;
        Intent intent;
        String url;
        boolean okToControl;
        if (item.getItemId() != -1) {
            // Group ids: 1 to 3 sound types, 4 share, 6 track info, 11 download and play, 12
            // download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
            // delete.
            int playlistIndex = item.getItemId() + playlistOffset;
            groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1, 2 and 3 map to sound types 1, 2 and 4 for setRingtone.
                case 1:
                    if (ringtoneMenuEnabled) {
                        setRingtone(playlistIndex, 1);
                        return true;
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        setRingtone(playlistIndex, 2);
                        return true;
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        setRingtone(playlistIndex, 4);
                        return true;
                    }
                    return true;
                // Shares the selected item through ACTION_SEND with describeItem's text.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null) {
                                url = describeItem(audioItem);
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to, new Object[]{ActionBarHelper.getActivityTitle(this, themeId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", url);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    return true;
                // Stream and play both start the item through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(playlistIndex);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17339");
                    return true;
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current index, so a row menu cannot control a different track.
                case 16:
                    if(audioService != null){
                        okToControl = false;
                        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)){
                            okToControl = true;
                        }
                        if(okToControl){
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if(audioService != null){
                        okToControl = false;
                        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)){
                            okToControl = true;
                        }
                        if(okToControl){
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // When this row is playing, rewind resets the service to 0. In either case it
                // clears the cache service's saved position for the row. For a row that is not
                // current, only the saved position is reset; with no cache service nothing changes
                // and the rows are not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        okToControl = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            okToControl = true;
                        }
                        if (okToControl) {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                url = playlist.getUri(playlistIndex);
                                audioCacheService.setPosition(url, 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            url = playlist.getUri(playlistIndex);
                            audioCacheService.setPosition(url, 0);
                            handled = true;
                        }
                        if (handled) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, directly through a known cache service or otherwise
                // through a DELETE start intent.
                case 19:
                    if(playlist != null){
                        audioItem = playlist.getItem(playlistIndex);
                        if(audioItem != null){
                            if(audioCacheService != null){
                                audioCacheService.delete(audioItem.getUri());
                            } else {
                                intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Only remote items that are not live streams are downloaded. The third argument
                // and the AUTOPLAY extra are true here; AudioCacheServiceReceiver starts playback
                // when the DOWNLOADED broadcast carries AUTOPLAY true.
                case 11:
                    if(playlist != null){
                        audioItem = playlist.getItem(playlistIndex);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()){
                            if(audioCacheService != null){
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17339");
                        }
                    }
                    return true;
                // Same as download and play, but with autoplay false.
                case 12:
                    if(playlist != null){
                        audioItem = playlist.getItem(playlistIndex);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()){
                            if(audioCacheService != null){
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs a known cache service; without one, nothing happens.
                case 13:
                    if(playlist != null && audioCacheService != null){
                        audioItem = playlist.getItem(playlistIndex);
                        if(audioItem != null){
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    return true;
                // Stores the item and opens the progress dialog; onPrepareDialog for
                // HTML_TRACK_INFO_DLG then starts the fetch.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(HTML_TRACK_INFO_DLG);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the theme, action bar, background, restored track info state and the playlist.
     * Expandable playlists are requested from the manager and bound when its broadcast arrives;
     * others are built and bound here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        Analytics.init(this);
        // themeId is resolved once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeButton(actionBar, false, resourceLookup.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // Registers the list for long-press menus, which onCreateContextMenu builds.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17339_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null){
            // ARGB 0x7F333333 is dark grey at alpha 127 of 255, about half transparent, laid over
            // the background image.
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean showDescriptionWhenDone = false;
        // Restores state written by onSaveInstanceState under the same keys.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBad7Html;
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was running when the old instance went
            // away. Either that or a showing dialog sets showDescriptionWhenDone.
            if(trackInfoItem != null){
                showDescriptionWhenDone = true;
            } else {
                showDescriptionWhenDone = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null){
                setTitle(statusText);
            }
            // The pending spinner flag, the refresh item flag and the expandable flag are
            // restored, so the menu matches before any new load finishes.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create; bindListView starts playback only after something sets it true
        // again.
        pendingPlaybackSync = false;

        // When the playlist manager is not already loading, Playlist.isExpandable decides whether this
        // playlist is expandable. An expandable playlist is loaded in the background from the JSON
        // file, and the result arrives through PlaylistManagerReceiver. Otherwise the playlist is
        // built at once from the resource arrays and bound.
        if(!Podcast17339_PlaylistManager.isLoading(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17339_track_types, R.array.Podcast17339_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                // Asks for a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day). It asks
                // for 0 instead when the track info dialog was showing or loading before
                // recreation.
                if(!showingTrackInfo && !showDescriptionWhenDone){
                    maxAgeMillis = 24L * 60L * 60L * 1000L;
                }
                Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.LOAD", null, this, Podcast17339_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17339_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // Non-expandable playlists are built from the four resource arrays, with manual
                // expansion, the current shuffle mode and repeat off, then bound immediately.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this).
                        setFolder("Podcast17339/podcast_playlist_292358_295341_17339").
                        setTracks(this, R.array.Podcast17339_track_files, R.array.Podcast17339_track_titles, R.array.Podcast17339_track_descriptions, R.array.Podcast17339_track_types).
                        setExpandMode(ExpandMode.MANUAL).
                        setShuffleMode(currentShuffleMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setDetailActivity("com.mivorio.dev295341.app292358.Podcast17339_Episode");
                playlist = playlistBuilder.build();
                bindListView(lv);
            }
        } else{
            // While the manager is already loading, no new request is sent. The flags are computed
            // here only on a fresh start; after recreation the restored values stand.
            if(savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17339_track_types, R.array.Podcast17339_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, the spinner is shown, or queued until the menu
            // exists.
            if(Podcast17339_PlaylistManager.isExpanding(this)){
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View contentLayout = findViewById(R.id.contentLayout);
        LifecycleTracker.setupLayout(this, (LinearLayout) contentLayout);
        BannerHelper.setup(this);

        // Rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry uses a group id to name its action and the raw
     * list position as its item id; onContextItemSelected adds playlistOffset back. An invalid
     * index adds nothing. The playback and download entries need a cache service reference, and
     * share is added whenever sharing is enabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        boolean okToControl;
        super.onCreateContextMenu(menu, view, menuInfo);

        String url;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int playlistIndex = playlistOffset + info.position;
        if(playlist != null && playlist.isValidIndex(playlistIndex)){
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if(audioItem != null){
                menu.setHeaderTitle(audioItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null){
                boolean offerDownload;
                CacheStatus status;
                // The first branch covers remote, non-live items that are not yet cached. The else
                // branch covers local, live and cached items.
                if(audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() && !audioCacheService.isCached(audioItem.getUri())) {
                    if (downloadMenuEnabled) {
                        offerDownload = true;
                        url = audioItem.getUri();
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(url);
                            // Download entries are skipped while the item is queued, downloading,
                            // downloaded or playing. Download and play is also skipped while the
                            // item is streaming.
                            if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING) || (status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING)) {
                                offerDownload = false;
                            }
                            if (offerDownload) {
                                if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
                                    menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                            }
                        }
                    }
                    boolean cancel;
                    url = audioItem.getUri();
                    // Cancel is offered only during an active download.
                    if(audioCacheService != null && audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING){
                        cancel = true;
                    } else {
                        cancel = false;
                    }
                    if(cancel){
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean offerStream;
                    String urlToStream = audioItem.getUri();
                    if(audioCacheService != null){
                        status = audioCacheService.getStatus(urlToStream);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        if((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)){
                            offerStream = true;
                        } else {
                            offerStream = false;
                        }
                    } else {
                        offerStream = false;
                    }
                    if(offerStream) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean offerControls;
                    okToControl = false;
                    // Controls apply only when the service holds this playlist and this row is its
                    // current index.
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)){
                        okToControl = true;
                    }
                    // Pause needs the service playing, and stop needs it playing or paused. When
                    // stop is offered, rewind appears if the service position is past 0; otherwise
                    // rewind appears when the cache service has a saved position past 0.
                    if((okToControl && audioService.isPlaying())){
                        offerControls = true;
                    } else {
                        offerControls = false;
                    }
                    if(offerControls){
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if((okToControl && audioService.isPlaying()) || (okToControl && audioService.isPaused())){
                        offerControls = true;
                    } else {
                        offerControls = false;
                    }
                    if(offerControls){
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0){
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        url = audioItem.getUri();
                        if(audioCacheService.getPosition(url) > 0){
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Play is offered unless this row is current and the playlist's player state
                    // is Playing. The state here comes from the playlist, not from the service as
                    // in the branch above.
                    boolean offerPlay = true;
                    boolean offerControls = false;
                    okToControl = false;
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)){
                        okToControl = true;
                    }
                    PlayerState state = playlist.getPlayerState();
                    if(okToControl){
                        if(state == PlayerState.Playing){
                            offerPlay = false;
                        } else {
                            offerPlay = true;
                        }
                    }
                    if(okToControl){
                        offerControls = true;
                    }
                    if(offerPlay){
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }
                    if(offerControls){
                        boolean offerPause = false;
                        // Pause covers Playing and Preparing; stop covers every state except
                        // Stopped.
                        if((state == PlayerState.Playing) || (state == PlayerState.Preparing)){
                            offerPause = true;
                        }
                        if(offerPause){
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        boolean offerStop = false;
                        if(state != PlayerState.Stopped){
                            offerStop = true;
                        }
                        if(offerStop){
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0){
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        url = audioItem.getUri();
                        if(audioCacheService.getPosition(url) > 0){
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered for items the cache service reports as cached.
                    if(audioItem != null && audioCacheService.isCached(audioItem.getUri())){
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(shareEnabled){
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        } else {
            return;
        }
    }

    /**
     * Creates dialogs for showDialog: id 0 through DialogFactory, TRACK_INFO_DLG from the
     * audio_track_info layout, and HTML_TRACK_INFO_DLG as an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case TRACK_INFO_DLG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads the scroll offset from it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                        .setOnCancelListener(new CancelListener(this))
                        .create();
                break;
            case HTML_TRACK_INFO_DLG:
            {
                // Cancelling it runs ProgressCancelListener, which stops the fetch.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and then trims it. The share item gets a ShareActionProvider with
     * the current share text only when shareActionEnabled; otherwise it is removed. The refresh
     * item is kept only when needRefreshAction is set, and a queued spinner is shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Menu menu2 = menu;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu2.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu2.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonMenuItems(inflater, menu2);
        if (needRefreshAction) {
            // refreshItem is captured here so showRefreshProgress and hideRefreshProgress can
            // change its action view later.
            refreshItem = menu2.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu2.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info fetch with interruption and drops the item and service
     * references. It also clears the background drawables so the image view lets go of them.
     */
    @Override
    protected void onDestroy() {
        AudioService audioService;
        LifecycleTracker.onDestroy(this);

        super.onDestroy();
        audioService = this.audioService;

        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if(backgroundImage != null){
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist goes through the static holder and
     * the index goes as TRACK_INDEX. CLEAR_TOP brings an existing episode activity forward instead
     * of stacking another, and LifecycleTracker.runTask starts it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int playlistIndex = playlistOffset + position;

        if (playlistIndex >= 0)
        {
            Intent intent = new Intent(this, Podcast17339_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", playlistIndex);
            Podcast17339_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles options menu items. Anything not handled here goes to ActionBarHelper.handleMenuItem
     * and then to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        int itemId = item.getItemId();
        if (!handled) {
            // Repeat choices need a playlist and pass no message, so no toast appears. Without a
            // playlist they fall through to the helpers.
            if (itemId == R.id.repeat_mode_off) {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            } else if (itemId == R.id.repeat_mode_single) {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } else if (itemId == R.id.repeat_mode_all) {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } else if (itemId == R.id.shuffle_mode_on) {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            } else if (itemId == R.id.shuffle_mode_off) {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            } else if (itemId == R.id.refresh) {
                // The list position is saved first, so bindListView can restore it when the
                // expanded playlist comes back.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast17339");
                Analytics.sendEventAll("Podcast", "Refresh", null);
                return true;
            } else if (itemId == R.id.stop) {
                if(audioService != null){
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
                return true;
            } else if (itemId == R.id.goto_current_track) {
                if(playlist != null && audioService !=null){
                    boolean okToControl1 = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if(okToControl1 && currentTrackIndex != -1){
                        intent = new Intent(this, Podcast17339_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast17339_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (itemId == R.id.preferences) {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                return true;
            } else if (itemId == R.id.share) {
                Intent tweetIntent = buildShareIntent();
                startActivity(tweetIntent);
                return true;
            }
        }
        return (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) ? true : false;
    }

    /**
     * The list position is saved on every pause, which keeps listIndex and listTop current for the
     * next bindListView.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Refreshes a dialog each time it is shown. TRACK_INFO_DLG is filled from the trackInfo
     * fields. HTML_TRACK_INFO_DLG starts the fetch for trackInfoItem, so each showing of it
     * launches a new task; the callbacks remove the dialog afterwards.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String url;
        AudioItem audioItem;
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        int visibility;
        ScrollView scrollView;
        if (id == TRACK_INFO_DLG) {
            // Runs only while showingTrackInfo is set and the view from onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status and description) shows
                // its heading, rule and text only when its text is non-empty. Otherwise all three
                // are GONE, so they take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        visibility = View.VISIBLE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.VISIBLE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        visibility = View.VISIBLE;
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        visibility = View.GONE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.GONE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        visibility = View.GONE;
                        textView.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        visibility = View.VISIBLE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.VISIBLE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        visibility = View.VISIBLE;
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        visibility = View.GONE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.GONE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        visibility = View.GONE;
                        textView.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        visibility = View.VISIBLE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.VISIBLE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        visibility = View.VISIBLE;
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        visibility = View.GONE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.GONE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        visibility = View.GONE;
                        textView.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        visibility = View.VISIBLE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.VISIBLE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        visibility = View.VISIBLE;
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        visibility = View.GONE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.GONE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        visibility = View.GONE;
                        textView.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        visibility = View.VISIBLE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.VISIBLE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        visibility = View.VISIBLE;
                        textView.setVisibility(visibility);
                        // The scroll is posted so it runs after this pass, once the new
                        // description text has been laid out, restoring trackInfoScrollY.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        visibility = View.GONE;
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        visibility = View.GONE;
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        visibility = View.GONE;
                        textView.setVisibility(visibility);
                    }
                }
            }
        } else if (id == HTML_TRACK_INFO_DLG) {
            audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams query the stream status by uri. If that uri is the recorded
                // lastBad7Html, the query is skipped and the dialog is switched through
                // requestTrackInfo with an empty track.
                if (audioItem.getTrackType().isLiveStream()) {
                    if (isNewStreamUrl(audioItem.getUri())) {
                        trackInfoItem = audioItem;
                        MetadataCallback callback = new MetadataCallback(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.getUri()});
                    } else {
                        requestTrackInfo(audioItem, LoadedTrack.empty());
                    }
                } else {
                    // Other items read tag metadata: assets through an AssetFileDescriptor,
                    // anything else through CacheMetadataTask with the uri.
                    trackInfoItem = audioItem;
                    FileInfoCallback callback = new FileInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            url = audioItem.getUri();
                            // With folder a/b and uri ep1.mp3 the asset a/b/ep1.mp3 is opened; a
                            // null or empty folder opens ep1.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Assets are looked up relative to the playlist folder.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // TrackInfoErrorRunnable shows the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        CacheMetadataTask fileTask = new CacheMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no item, the progress dialog is removed and a toast is shown, both posted
                // to the handler.
                if(handler != null){
                    handler.post(new NullItemRunnable(this));
                }
                Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            // Dialog 0 is prepared by DialogFactory.
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * Shows goto_current_track only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean okToControl;
        MenuItem playTrackItem = menu.findItem(R.id.goto_current_track);
        if(playTrackItem != null){
            okToControl = false;
            if(playlist != null && audioService != null){
                boolean okToControl1 = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if(okToControl1 && currentTrackIndex != -1){
                    okToControl = true;
                }
            }
            playTrackItem.setVisible(okToControl);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker.onRestart is called only for expandable playlists.
        if(playlistExpandable){
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume, when the list applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume without recreation keeps the user's
        // current scroll.
        if(listState != null){
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll and the track info state under the keys onCreate reads. The dialog's
     * scroll offset is read only while the dialog is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // GettingTrackInfo is written only while a fetch is outstanding; onCreate treats it as a
        // sign that the details were being loaded.
        if(trackInfoItem !=null){
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View w = trackInfoView.findViewById(R.id.scrollview);
            if (w != null) {
                trackInfoScrollY = w.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, in this order. Each receiver is
     * created only when its field is null, so a second onStart without an onStop does not register
     * it twice. All filters add the DEFAULT category.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        playMode = PodcastPreferences.getPlayMode(this);

        startAudioService();

        // The cache service is bound with its START action. Once connected, AudioCacheConnection
        // asks for this podcast's cache file, and the LOADED broadcast then starts the sync task.
        if(!audioCacheBound && !audioCacheBinding){
            audioCacheBinding = true;
            bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this, AudioCacheService.class),
                    audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if(audioCacheReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null){
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if(audioServiceReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver(this);
            if(audioServiceReceiver !=null){
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if(ringtoneReceiver != null){
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null){
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services and detaches the adapter from the cache
     * service. It then unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable)
            if(!Podcast17339_PlaylistManager.isSaving(this))
                savePlaylist();

        if(cacheLoadTask != null){
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // The binding flag is included because a pending bind must also be unbound. Both flags are
        // cleared so the next onStart binds afresh.
        if(audioServiceBound || audioServiceBinding){
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter stops reading status from the cache service once that service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if(adapter != null){
            adapter.setStatusSource((CacheSource) null);
        }
        if(audioCacheBound || audioCacheBinding){
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if(audioCacheReceiver != null){
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null){
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null){
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleText = null;
        seekBar = null;
        // hideRefreshProgress also clears refreshInProgress, so the spinner does not reappear on
        // the next start by itself.
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService;
        audioService = this.audioService;
    }

    /**
     * Reacts to cache service broadcasts. It redraws rows on status changes, starts playback of
     * finished downloads that asked for it, and reports deletions and errors. It also starts the
     * state sync when this podcast's cache file has loaded.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast17339 podcast;

        public AudioCacheServiceReceiver(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BaseAdapter adapter;
            if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A download requested with AUTOPLAY whose uri is in the playlist is played. The
                // service takes the playlist and gets a PLAY intent with the track index, and
                // startAudioService binds the activity if it is not bound yet.
                String url = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    int downloadedUrlIndex = -1;
                    if (this.podcast.playlist != null) {
                        downloadedUrlIndex = this.podcast.playlist.indexOfUri(url);
                    }
                    if (downloadedUrlIndex != -1 && intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) {
                        if (this.podcast.audioService != null) {
                            this.podcast.audioService.setPlaylist(this.podcast.playlist);
                            this.podcast.audioService.refreshPlaylist();
                            this.podcast.audioService.setActive(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.podcast, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", downloadedUrlIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        this.podcast.startService(playIntent);
                        this.podcast.startAudioService();
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUrl = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                // The deletion toast appears only for uris in this playlist.
                if (deletedUrl != null && deletedUrl.length() > 0 && this.podcast.playlist != null && this.podcast.playlist.indexOfUri(deletedUrl) != -1) {
                    Toast.makeText(this.podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
                // Only the LOADED broadcast for this podcast's cache file name starts the sync and
                // redraws the rows.
                if (cacheFileName != null && cacheFileName.equals("Podcast17339_cache.dat")) {
                    Podcast17339.startCacheLoad(this.podcast);
                    adapter = (BaseAdapter) this.podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(this.podcast, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list and seek bar from player broadcasts. Every broadcast is ignored while the
     * service holds another playlist or none.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Podcast17339 podcast;

        public AudioServiceReceiver(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!this.podcast.isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when missing, moves the seek bar and is formatted by
                // TimeFormatter for the time view. Nothing happens while seekBar is null.
                if (this.podcast.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                    this.podcast.seekBar.setProgress(position);
                    Podcast17339.setCurrentTimeText(this.podcast, TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.podcast.setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists coming back from Podcast17339_PlaylistManager. LOADED and EXPANDED both
     * replace the playlist with the one in the static holder, reset repeat to OFF and keep the
     * current shuffle mode. Both then reconcile it with the service through applyPlaylist, rebind
     * the list and refresh the menu. NOT_LOADED falls back to an expansion.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast17339 podcast;

        public PlaylistManagerReceiver(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needReseek = false;
                // Decided before the playlist is replaced. It is true when a known service has no
                // playlist or holds the same one as the outgoing playlist; in that case the new
                // playlist is handed to the service again after binding.
                if (this.podcast.audioService != null && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist))) {
                    needReseek = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.podcast.currentShuffleMode();
                Playlist newPlaylist = Podcast17339_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    this.podcast.playlist = newPlaylist;
                    this.podcast.playlist.setRepeatMode(repeatMode);
                    this.podcast.playlist.setShuffleMode(shuffleMode);
                    Podcast17339.applyPlaylist(this.podcast, this.podcast.playlist);
                    this.podcast.bindListView(this.podcast.getListView());
                    // A freshly loaded playlist is written back at once. The EXPANDED branch has
                    // no such call; expandPlaylist sent SAVE_AFTER_EXPANDING true with its
                    // request.
                    this.podcast.savePlaylist();
                    if (needReseek) {
                        this.podcast.audioService.setPlaylist(this.podcast.playlist);
                        this.podcast.audioService.refreshPlaylist();
                    }
                    this.podcast.invalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so a fresh expansion is requested.
                this.podcast.expandPlaylist();
            } else if ("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needReseek2 = false;
                if (this.podcast.audioService != null && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist))) {
                    needReseek2 = true;
                }
                RepeatMode repeatMode2 = RepeatMode.OFF;
                ShuffleMode shuffleMode2 = this.podcast.currentShuffleMode();
                Playlist newPlaylist2 = Podcast17339_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    this.podcast.playlist = newPlaylist2;
                    this.podcast.playlist.setRepeatMode(repeatMode2);
                    this.podcast.playlist.setShuffleMode(shuffleMode2);
                    Podcast17339.applyPlaylist(this.podcast, this.podcast.playlist);
                    this.podcast.bindListView(this.podcast.getListView());
                    if (needReseek2) {
                        this.podcast.audioService.setPlaylist(this.podcast.playlist);
                        this.podcast.audioService.refreshPlaylist();
                    }
                    this.podcast.invalidateOptionsMenu();
                }
                // The spinner is hidden even when the holder returned null.
                this.podcast.hideRefreshProgress();
            } else if ("com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not a constant. Only
                    // ERROR_EXPANDING hides the spinner; other errors leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            this.podcast.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast17339 podcast;

        public SetRingtoneReceiver(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the AudioService instance through ServiceBinder.getService. The binder cast works
     * only for a service running in the same process.
     */
    public static class AudioServiceConnection implements ServiceConnection {
        final Podcast17339 podcast;

        public AudioServiceConnection(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            this.podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
            this.podcast.audioServiceBound = true;
            if (this.podcast.playlist != null && this.podcast.audioService != null) {
                // An idle service takes this playlist; one holding the same playlist is adopted,
                // so the rows show the state the service keeps on it. A different one is left alone.
                Playlist svcPlaylist = this.podcast.audioService.getPlaylist();
                // An empty service playlist counts as idle, the same as a null one.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.refreshPlaylist();
                    this.podcast.audioService.setActive(downloadMenuEnabled);
                } else if (this.podcast.playlist.isSamePlaylist(svcPlaylist)) {
                    this.podcast.playlist = svcPlaylist;
                    this.podcast.audioService.refreshPlaylist();
                    this.podcast.audioService.setActive(downloadMenuEnabled);
                    PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A sync deferred because the service was missing now runs through bindListView.
                if (this.podcast.pendingPlaybackSync) {
                    this.podcast.bindListView(this.podcast.getListView());
                }
            }
            // The menu is rebuilt so goto_current_track reflects the new service.
            this.podcast.invalidateOptionsMenu();
        }

        /**
         * Only the bound flag is cleared; the service reference stays.
         */
        public void onServiceDisconnected(ComponentName name) {
            this.podcast.audioServiceBound = false;
        }
    }

    /**
     * Receives the AudioCacheService instance, requests this podcast's cache file and makes the
     * adapter read row status from the service. On disconnection, the adapter's status source is
     * removed.
     */
    public static class AudioCacheConnection implements ServiceConnection {
        final Podcast17339 podcast;

        public AudioCacheConnection(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            this.podcast.audioCacheBound = true;
            // Its LOADED broadcast starts the sync task in the cache receiver.
            this.podcast.audioCacheService.requestCache("Podcast17339_cache.dat");
            // isPlayingPlaylist is true only with a non-null service, so the call below has a
            // service to act on.
            if (this.podcast.isPlayingPlaylist()) {
                this.podcast.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource(this.podcast.audioCacheService);
            }
            this.podcast.invalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            this.podcast.audioCacheBound = false;
            PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    // Blinks the time view on each ProgressTimer tick; ready is the blink phase.
    public static class TickListener implements Runnable {
        final Podcast17339 podcast;

        public TickListener(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        /**
         * Each tick shows the time view when ready is true and hides it when ready is false, then
         * flips ready, so the view alternates between visible and invisible. Nothing happens
         * without the view.
         */
        public void run() {
            if (this.podcast.currentTimeText != null) {
                this.podcast.currentTimeText.setVisibility(this.podcast.ready ? View.VISIBLE : View.INVISIBLE);
                this.podcast.ready = !this.podcast.ready;
            }
        }
    }

    // Moves seekBar to the service position, again every second while playing.
    public static class PositionUpdateRunnable implements Runnable {
        final Podcast17339 podcast;

        public PositionUpdateRunnable(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        /**
         * Shows the service position, or 0:00 for a position of 0 or less. It reposts itself after
         * 1000 ms only while the service is playing, so the loop ends on pause or stop and must be
         * posted again to restart. It also stops once seekBar or the service is null.
         */
        public void run() {
            if (this.podcast.audioService != null && this.podcast.seekBar != null) {
                int position = this.podcast.audioService.getPosition();
                if (position > 0) {
                    this.podcast.seekBar.setProgress(position);
                    if (this.podcast.currentTimeText != null) {
                        this.podcast.currentTimeText.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    this.podcast.seekBar.setProgress(0);
                    if (this.podcast.currentTimeText != null) {
                        this.podcast.currentTimeText.setText("0:00");
                    }
                }
                if (this.podcast.audioService.isPlaying()) {
                    this.podcast.seekBar.postDelayed(this.podcast.positionUpdater, 1000);
                }
            }
        }
    }

    public static class OkClickListener implements DialogInterface.OnClickListener {
        final Podcast17339 podcast;

        public OkClickListener(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        /**
         * OK and cancel both clear showingTrackInfo, so onPrepareDialog and onSaveInstanceState
         * stop treating the dialog as open.
         */
        public void onClick(DialogInterface dialog, int which) {
            this.podcast.showingTrackInfo = false;
        }
    }

    public static class CancelListener implements DialogInterface.OnCancelListener {
        final Podcast17339 podcast;

        public CancelListener(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        public void onCancel(DialogInterface dialog) {
            this.podcast.showingTrackInfo = false;
        }
    }

    // Cancelling the "getting track info" dialog stops the fetch behind it.
    public static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17339 podcast;

        public ProgressCancelListener(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        /**
         * Acts only when a task is set: it cancels the task with interruption, clears the fetch
         * state, and removes the dialog so the next showDialog creates it again.
         */
        public void onCancel(DialogInterface dialog) {
            if (this.podcast.trackInfoTask != null) {
                this.podcast.trackInfoTask.cancel(true);
                this.podcast.trackInfoTask = null;
                this.podcast.trackInfoItem = null;
                this.podcast.removeDialog(HTML_TRACK_INFO_DLG);
            }
        }
    }

    public static class TrackInfoUpdater implements Runnable {
        final Podcast17339 podcast;
        final AudioItem audioItem;
        final LoadedTrack trackInfo;

        public TrackInfoUpdater(Podcast17339 podcast, AudioItem audioItem, LoadedTrack trackInfo) {
            this.podcast = podcast;
            this.audioItem = audioItem;
            this.trackInfo = trackInfo;
        }

        /**
         * Order matters here. The progress dialog is removed and the fields are filled, and
         * showingTrackInfo is set before showDialog because onPrepareDialog fills the details
         * dialog only while that flag is true. The analytics label is chosen after the fetch, so a
         * stream that just failed with code -1 or -3 reports Invalid 7.html.
         */
        public void run() {
            this.podcast.removeDialog(HTML_TRACK_INFO_DLG);
            applyTrackInfo(this.podcast, this.audioItem, this.trackInfo);
            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(TRACK_INFO_DLG);
            if (this.podcast.isNewStreamUrl(this.audioItem.getUri())) {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
            } else {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
            }
        }
    }

    // The asset could not be opened: only the item's own title and description are shown.
    public static class TrackInfoErrorRunnable implements Runnable {
        final Podcast17339 podcast;
        final AudioItem audioItem;

        public TrackInfoErrorRunnable(Podcast17339 podcast, AudioItem audioItem) {
            this.podcast = podcast;
            this.audioItem = audioItem;
        }

        /**
         * Uses the same order as TrackInfoUpdater: remove the progress dialog, set the fields, set
         * showingTrackInfo, then show the dialog.
         */
        public void run() {
            this.podcast.removeDialog(HTML_TRACK_INFO_DLG);
            this.podcast.trackInfoTitle = this.audioItem.getTitle();
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.audioItem.getDescription();
            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(TRACK_INFO_DLG);
            Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    public static class NullItemRunnable implements Runnable {
        final Podcast17339 podcast;

        public NullItemRunnable(Podcast17339 podcast) {
            this.podcast = podcast;
        }

        /**
         * The progress dialog is removed and a toast is shown; the details dialog is not opened.
         */
        public void run() {
            this.podcast.removeDialog(HTML_TRACK_INFO_DLG);
            Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    public static class ScrollToEndRunnable implements Runnable {
        final Podcast17339 podcast;
        final ScrollView scrollView;

        public ScrollToEndRunnable(Podcast17339 podcast, ScrollView scrollView) {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        /**
         * Scrolls to trackInfoScrollY, which is 0 unless a saved state supplied another value.
         */
        public void run() {
            this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
        }
    }

    // Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
    public static class MetadataCallback implements InfoLoadCallback {
        final Podcast17339 podcast;
        final AudioItem audioItem;

        public MetadataCallback(Podcast17339 podcast, AudioItem audioItem) {
            this.podcast = podcast;
            this.audioItem = audioItem;
        }

        /**
         * Successful loads go through requestTrackInfo, which clears the fetch state and posts the
         * dialog switch.
         */
        public void onLoaded(LoadedTrack track) {
            this.podcast.requestTrackInfo(this.audioItem, track);
        }

        /**
         * Every error still shows the dialog with an empty track, so the title and description
         * appear. For codes -1 and -3, the recorded uri makes the next request for that stream
         * skip the query in onPrepareDialog.
         */
        public void onError(String uri, int reasonCode) {
            switch (reasonCode) {
                case -3:
                case -1:
                    this.podcast.lastBad7Html = uri;
                    break;
                default:
                    break;
            }
            this.podcast.requestTrackInfo(this.audioItem, LoadedTrack.empty());
        }
    }

    // Tags read from an asset or file; null metadata leaves artist, album and year empty.
    public static class FileInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
        final Podcast17339 podcast;
        final AudioItem audioItem;

        public FileInfoCallback(Podcast17339 podcast, AudioItem audioItem) {
            this.podcast = podcast;
            this.audioItem = audioItem;
        }

        /**
         * Clears the fetch state first, then fills the fields and shows the details dialog
         * directly; unlike the stream path, this is not posted to the handler. The title and
         * description come from the item, and the stream status section stays empty.
         */
        public void onMetadata(MediaMetadataInfo metadata) {
            this.podcast.trackInfoTask = null;
            this.podcast.trackInfoItem = null;
            this.podcast.removeDialog(HTML_TRACK_INFO_DLG);
            this.podcast.trackInfoTitle = this.audioItem.getTitle();
            if (metadata != null) {
                this.podcast.trackInfoArtist = metadata.getArtist();
                this.podcast.trackInfoAlbum = metadata.getAlbum();
                this.podcast.trackInfoYear = metadata.getYear();
            } else {
                this.podcast.trackInfoArtist = "";
                this.podcast.trackInfoAlbum = "";
                this.podcast.trackInfoYear = "";
            }
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.audioItem.getDescription();
            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(TRACK_INFO_DLG);
            Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
        }
    }
}

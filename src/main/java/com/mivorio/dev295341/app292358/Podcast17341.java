/*
 * Lists a podcast's episodes and controls their playback, download cache and sharing. onStart
 * binds an audio service and an audio cache service and registers four broadcast receivers that
 * write results back into this activity's package-private fields. onStop saves an expandable
 * playlist, cancels the cache sync task, and unbinds and unregisters all of them. onCreate either
 * asks the playlist manager service to load a saved playlist or builds one from resource arrays;
 * playlists from the manager come back through its static current-playlist slot. Menu items,
 * context items and button clicks become intents for the audio, cache, ring tone and playlist
 * manager services. Track info dialogs are driven by background tasks whose results are posted to
 * the main-thread handler.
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

public class Podcast17341 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static and not assigned anywhere in this class. It gates the download items in the context
     * menu and is passed to setActive when the audio service connects with a playlist it takes or
     * shares.
     */
    private static boolean showDownloadOptions = true;
    private static ResourceLookup resourceLookup = new ResourceLookup();

    private Podcast17341$PlaylistManagerReceiver playlistReceiver;
    private Podcast17341$SetRingtoneReceiver ringtoneReceiver;
    private Podcast17341$AudioServiceReceiver audioServiceReceiver;
    private Podcast17341$AudioCacheServiceReceiver cacheReceiver;

    /**
     * -1 means not yet resolved. onCreate looks the theme index up only while the field still
     * holds -1.
     */
    int themeId = -1;
    private ImageView backgroundImage;
    CacheSource listData;
    Playlist playlist;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;

    /**
     * Set by AudioServiceConnection and cleared only in onDestroy. Almost every control checks it
     * for null, because binding finishes asynchronously after onStart.
     */
    AudioService audioService;
    /**
     * Together with bindingInProgress, this keeps startAudioService from binding twice. onStop
     * unbinds when either flag is set and then clears both.
     */
    boolean audioServiceBound = false;
    private boolean bindingInProgress = false;
    /**
     * List scroll state, handed from onRestoreInstanceState to onResume, applied once there and
     * then dropped.
     */
    private Parcelable listState;
    private boolean retainingInstance;

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should be visible. It is saved across recreation,
     * and when it is set, onCreate asks the playlist load for a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog. onPrepareDialog hides each section whose text is null or
     * empty, so an empty string means that section is not shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState records it while the dialog shows, and
     * ScrollToBottomRunnable applies it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Saved as GettingTrackInfo, it makes onCreate treat a
     * fetch interrupted by recreation as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The last live-stream uri whose metadata fetch failed with code -1 or -3. A later info
     * request for the same uri skips the fetch and shows empty stream data. It is declared
     * volatile because fetch callbacks write it.
     */
    volatile String lastTrackHtml;
    private String statusText;

    /**
     * Whether the options menu keeps its refresh item. It is set only for playlists the manager
     * can expand.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made while no refresh item existed. onCreateOptionsMenu replays
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When set, the next updateList call with a bound service may start track 0. updateList clears
     * it, and onCreate resets it to false.
     */
    boolean listNeedsSelection;
    /**
     * Added to list positions to get playlist indexes. At its default of 0, list positions and
     * playlist indexes are the same.
     */
    private int listOffset;
    /**
     * Whether the bundled track arrays can be expanded by the playlist manager. It decides between
     * loading and building directly in onCreate, and whether onStop saves.
     */
    private boolean playlistIsExpandable;

    /**
     * Context groups 1 to 3 only call setAsRingtone when the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share context item (group 4). shareMenuEnabled decides whether the
     * action bar share provider is kept or its item removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Refresh item from the last inflated menu, or null when that menu dropped it. The spinner is
     * shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    TextView timeCurrentView;
    SeekBar progressBar;
    private TextView trackTitleView;
    boolean infoRequested = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from track
     * info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Started by the cache receiver when this activity's cache file loads; cancelled and cleared
     * in onStop.
     */
    EpisodeCacheSyncTask cacheLoadTask;
    /**
     * The cache service from CacheServiceConnection. cacheServiceBinding blocks a second bind in
     * onStart while the first is still pending.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Builds the listening-to text for an item: the title, then album, artist and formatted date
     * in parentheses where present, then the uri. For title T, no album, artist A and a date, the
     * text is "T (A, date) uri". With no title only the uri is used, and a null item formats an
     * empty track text. Every path passes the result through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";

        if (item != null)
        {
            String s = item.getTitle();
            if (s != null && s.length() > 0)
            {
                trackTitle = s;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getDate();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) trackTitle += ", " + artist;
                        if (hasYear) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date in the device's locale.
                            trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    }
                    else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        trackTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // trackTitle already holds the title here, so a space always separates the title
                // part from the uri.
                if (trackTitle.length() > 0) trackTitle += " ";
                trackTitle += item.getUri();
            }
            else {
                s = item.getUri();
                if (s != null && s.length() > 0) {
                    trackTitle = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * The running info task, kept so the cancel listener and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Clears the pending task and item, then shows the result through the handler, so callbacks
     * from any thread update the dialogs on the main thread.
     */
    void postTrackInfo(final AudioItem item, final LoadedTrack loadedTrack) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, item, loadedTrack));
        }
    }

    // Fills the track info fields from the item and, for streams, from the stream's metadata
    static void setTrackInfo(Podcast17341 activity, AudioItem item, LoadedTrack loadedTrack) {
        // LoadedTrack.empty() is compared by reference, so only that shared instance or null
        // counts as having no stream data. In that case the title and description come from the
        // item alone.
        if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators, giving the station
            // title, a blank line, then the song.
            if (loadedTrack.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + newline + newline + loadedTrack.getSongTitle();
            else activity.trackInfoTitle = item.getTitle();
            // A non-zero status reads online and zero reads offline. The following lines give
            // current and unique listeners, peak, max and bitrate, one per line.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(loadedTrack.getStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            loadedTrack.getCurrentListeners(), loadedTrack.getUniqueListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners, loadedTrack.getPeakListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners, loadedTrack.getMaxListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_bitrate, loadedTrack.getBitrate()))
                    .toString();
        }
        else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so tags left from an earlier file
        // lookup are not shown for a stream.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    // True when the cached file for the given uri exists on disk
    static boolean isDownloaded(Podcast17341 activity, String uri) {
        // Needs a bound cache service and a non-empty uri. The test is a plain file existence
        // check on the path the cache service reports, so a file removed outside the cache counts
        // as not downloaded.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getCachedFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the last one that failed. A null uri counts as
     * unchanged, so onPrepareDialog skips the fetch for it.
     */
    boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastTrackHtml);
    }

    /**
     * Applies a repeat mode to whichever of the service and playlist exist, stores its name under
     * REPEAT_MODE, and shows a non-empty message. The stored name is what the repeat indicator
     * reads back, so the cycle continues from the preference even with no service or playlist.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single toast is reused, so quick repeated taps replace its text instead of
                // queueing several toasts.
                if (toast == null) toast = Toast.makeText(Podcast17341.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, or points the existing one at the current playlist
     * and cache service. It then restores the saved scroll position and may start track 0. A null
     * list view does nothing at all.
     */
    void updateList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                // audioCacheService may still be null here; CacheServiceConnection sets the
                // adapter's status source once the service connects.
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17341);
                setListAdapter(playlistAdapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) playlistAdapter.setStatusSource(audioCacheService);
                }
            }

            // Row and pixel offset come from saveListPosition. On a first run both default to 0,
            // which puts the first row at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(pos, top);
            }

            // Runs only with a bound service. Otherwise the flag stays set, and
            // AudioServiceConnection calls updateList again once it connects.
            if (listNeedsSelection && playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean currentPlaying = playlist.isSamePlaylist(currentPlaylist);

                // A stopped service starts track 0 on any playlist. A paused one does so only when
                // paused on a different playlist, so a paused episode of this list is left where
                // it was.
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !currentPlaying) {
                    playTrack(0);
                }

                // Cleared even when neither case started playback, so one request leads to at most
                // one attempt.
                listNeedsSelection = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * The connections are kept in fields so the same instance is passed to bindService and
     * unbindService.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

    private ProgressTimer eventDispatcher = new ProgressTimer(new ProgressUpdater(this));

    /**
     * Reposts itself every second for as long as the service reports playing.
     */
    Runnable progressRunnable = new PositionUpdateRunnable(this);

    /**
     * bindingInProgress is set before bindService, so calls from onStart and the cache receiver do
     * not bind twice while the connection is pending.
     */
    final void startAudioService() {
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE
            // travel on the bind intent.
            Intent startIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which is set
     * before startService; only the file name travels in the intent.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.action.SAVE", null,
                this, Podcast17341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17341_playlist.json");
        Podcast17341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With no refresh item yet, the request is remembered, and onCreateOptionsMenu replays it once
     * the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Also clears any remembered request, so a menu built later does not show a spinner for work
     * that has already finished.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks external storage, the playlist, the index and the track type in turn, then hands the
     * item, the playlist folder and the type to SetRingtoneService. Each failed check shows a
     * toast naming the reason.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // First make sure we have external storage to use
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Now make sure the playlist exists
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (!item.getTrackType().isLiveStream()) {
                        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        // Parsed as (tm non-null and type NONE) ? false : true. So a null
                        // TelephonyManager counts as a carrier network, and only PHONE_TYPE_NONE
                        // blocks the phone ring tone type. Notification and alarm types pass
                        // either way.
                        boolean isCarrierNetwork = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
                        if (isCarrierNetwork || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringtoneIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Marks pos as current, gives the playlist to the service, and sends PLAY for pos, resuming
     * from the cache's saved position when there is one.
     */
    void playTrack(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        // Reads from the adapter, so the list adapter must already be set and pos must be a valid
        // adapter position.
        AudioItem item = (AudioItem)getListAdapter().getItem(pos);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();

            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", pos);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getPosition(item.getUri());
                // A negative saved position means none, and the service starts from the beginning.
                // A saved 0 is still sent as SEEK_TO.
                if (seekTo >= 0)
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
            }
            startService(playIntent);

            // Cleared so setStatusText looks the title view up again.
            trackTitleView = null;

            // audioService can still be set after a disconnect while audioServiceBound is false.
            // The PLAY intent is then reused to bind again.
            if (!audioServiceBound)
            {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    final ShuffleMode getPlaybackOrder() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.getShuffleMode();
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share provider gets a fresh intent each time the menu is built, so its text reflects
        // the track playing at that moment.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    actionProvider.setShareIntent(intent);
                }
            }
        }
        else menu.removeItem(R.id.share);
        ActionBarHelper.addCommonMenuItems(inflater, menu);

        // The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            // Visible only when the service holds this playlist and the playlist has a current
            // track (index other than -1).
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(currentPlaylist && index != -1);
            }
            else gotoItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first visible row and its pixel offset for updateList to restore, plus the
     * playlist's player state and current index. An empty list stores an offset of 0. commit
     * writes synchronously.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds a playlist without tracks, holding the folder, modes and detail activity, and puts it
     * in the manager's static slot. It then asks the manager to fill it from the four resource
     * arrays and save it afterwards. The spinner stays up until an EXPANDED or ERROR broadcast
     * hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast17341_PlaylistManager.class);
        Playlist aPlaylist = new PlaylistBuilder(this)
                .setFolder("Podcast17341/podcast_playlist_292358_295341_17341")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getPlaybackOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17341_Episode")
                .build();
        if (aPlaylist != null) {
            Podcast17341_PlaylistManager.setCurrentPlaylist(aPlaylist);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17341_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17341_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17341_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17341_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17341_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            // When the builder returns null, a toast is shown and the current list is redrawn as
            // it is.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    final boolean isCurrentPlaylistPlaying() {
        // True only with a bound service holding a playlist with the same tracks as this one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share intent describing the current or next track.
     */
    private Intent createShareIntent() {
        // Text is chosen in this order: the service's now-playing text plus its item's uri when
        // the service is prepared; otherwise a description of this playlist's current track;
        // otherwise the activity title.
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            // Show what we are playing
            String track = audioService.getNowPlayingText();
            // The placeholder no_track text is not shared, although the item uri may still be.
            if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                text = getString(R.string.listening_to, track);
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) text += " ";
                text += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Show the file we WILL play when the user starts
            AudioItem currentItem = playlist.getCurrentItem();
            text = describeTrack(currentItem);
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(Podcast17341.this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false lets ActionBarHelper, and then the superclass, try the item.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast17341.this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;

        case R.id.refresh:
            // Saves the scroll position first, so the list returns to it when the expanded
            // playlist is redrawn.
            saveListPosition();
            expandPlaylist();
            Analytics.sendEvent("Podcast", "Refresh", "Podcast17341");
            Analytics.sendEventAll("Podcast", "Refresh", null);
            break;

        case R.id.share:
            startActivity(createShareIntent());
            break;

        case R.id.shuffle_mode_on: {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            // Both shuffle items report unhandled and change no mode here.
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off: {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }

        case R.id.repeat_mode_off:
            // Without a playlist, the repeat items are passed on to the helpers instead of being
            // applied.
            if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
            else handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
            else handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else handled = false;
            break;

        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The episode screen reads the playlist from the manager's static slot, so that is
                // set before the activity starts. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen
                // already on the stack.
                if (currentPlaylist && index != -1) {
                    Intent intent2 = new Intent(this, Podcast17341_Episode.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("TRACK_INDEX", index);
                    Podcast17341_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent2);
                }
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(Podcast17341.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
        }

        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 when there is no playlist. It does
            // nothing while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17341");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the playlist's current index moves, and the rows redraw to show
                // it.
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS from the stored preference rather than from
                // the playlist; a stored ONE_TRACK, for example, becomes ALL_TRACKS with the
                // repeating-all toast. A stored name that is not a RepeatMode makes valueOf throw.
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Each item added below uses its group id to select the action in onContextItemSelected
        // and its item id to carry the list position.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                // Remote, non-live tracks that are not yet cached get download, cancel and stream
                // items. All other tracks get play controls and delete.
                if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCached(item.getUri())) {
                    if (showDownloadOptions) {
                        boolean canDownload = false;

                        if (audioCacheService != null) {
                            String s = item.getUri();
                            CacheStatus status = audioCacheService.getStatus(s);
                            // Download is offered only when the status is not queued, downloading,
                            // downloaded or playing.
                            canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        }

                        if (canDownload) {
                            // While a track is streaming, download-and-play is hidden, but plain
                            // download stays.
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String s = item.getUri();
                    if (audioCacheService != null && audioCacheService.getStatus(s) == CacheStatus.DOWNLOADING)
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);

                    boolean canStream = false;

                    s = item.getUri();
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(s);
                        // Stream is offered only when the status is not streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                    }

                    if (canStream)
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);

                    // isCurrent requires the service to hold this playlist with this index as
                    // current.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isCurrent && audioService.isPlaying())
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    // For the current track, stop and rewind follow the service's state. For other
                    // tracks, rewind appears when the cache kept a position past 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getPosition(item.getUri()) > 0)
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                }
                else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch decides from the playlist's stored player state instead of
                    // asking the service.
                    PlayerState state = playlist.getPlayerState();

                    // Play shows unless this track is current and already playing.
                    if (!isCurrent || state != PlayerState.Playing)
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    if (isCurrent) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing)
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        if (state != PlayerState.Stopped)
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getPosition(item.getUri()) > 0)
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);

                    if (item != null && audioCacheService.isCached(item.getUri()))
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean isConsumed = true;

        // The item id is the list position set in onCreateContextMenu, and the group id picks the
        // action. An id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;

            switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String title = describeTrack(audioItem);

                            // describeTrack always wraps its text in listening_to, so the title
                            // fallback only applies if that string formats to nothing.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(Podcast17341.this, themeId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the info fetch for
                        // trackInfoItem.
                        audioItem.getTrackType().isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.getTrackType().isLiveStream()) {
                            // With the cache service bound, the download request goes to it
                            // directly. Otherwise an intent with AUTOPLAY true lets the cache
                            // receiver start playback when DOWNLOADED arrives.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.getUri(), false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17341");
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.getUri(), false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.getUri());
                }
                break;
            case 14:
                // Groups 14 (stream) and 15 (play) both go through playTrack.
                playTrack(index);
                Analytics.sendEvent("Podcast", "Play", "Podcast17341");
                break;
            case 15:
                playTrack(index);
                Analytics.sendEvent("Podcast", "Play", "Podcast17341");
                break;
            case 16:
                // Pause acts only on the track the service is currently on; for any other track it
                // does nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    // Rewind seeks the service to 0 when the track is current. In both cases it
                    // resets the cached resume position, so the next playTrack starts from 0.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setPosition(playlist.getUri(index), 0);
                        needsUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.delete(audioItem.getUri());
                        else {
                            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                isConsumed = super.onContextItemSelected(item);
            }
        }
        else isConsumed = super.onContextItemSelected(item);

        return isConsumed;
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
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        Analytics.init(this);
        // A themeId already set, that is anything but -1, is kept.
        if (this.themeId == -1) themeId = ActionBarHelper.getThemeIndex(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeButton(actionBar, false, resourceLookup.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17341_background_image);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
            frosting.setBackgroundColor(0x7F333333);

        boolean trackInfoPending;

        // Restores the track info state, so a dialog that was open or loading before recreation
        // can be shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastTrackHtml;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open dialog both count as pending.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText puts the saved text back on the title view.
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else trackInfoPending = false;

        listNeedsSelection = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is sent.
        if (!Podcast17341_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast17341_track_types, R.array.Podcast17341_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Max age is one day: 24 * 60 * 60 * 1000 = 86400000 ms. It is 0 while track info
                // is showing or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24l * 60 * 60 * 1000 : 0l;
                Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.action.LOAD", null, this, Podcast17341_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17341_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // A playlist that cannot be expanded is built straight from the resource arrays
                // and shown at once.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Podcast17341/podcast_playlist_292358_295341_17341")
                        .setTracks(this,
                                R.array.Podcast17341_track_files,
                                R.array.Podcast17341_track_titles,
                                R.array.Podcast17341_track_descriptions,
                                R.array.Podcast17341_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17341_Episode")
                        .build();
                updateList(listView);
            }
        }
        else {
            // On a fresh start during a load, the flags are computed here; after recreation the
            // saved values are kept.
            if (savedInstanceState == null) needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast17341_track_types, R.array.Podcast17341_track_files);
            if (Podcast17341_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

        BannerHelper.setup(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set when the instance is handed over for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    void setStatusText(String text) {
        // Stored for onSaveInstanceState before it is shown, so the text survives even when no
        // title view is found.
        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(Podcast17341.this);
        super.onDestroy();
        AudioService localAudioService = audioService;

        // Cancels an info fetch that is still running and drops its item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Drops the background drawables and the view reference, so the image is not held after
        // destruction.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    // Opens the episode screen for the clicked track
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        // Negative indexes are ignored.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast17341_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            // The episode screen takes the playlist from the static setter. The launch runs after
            // any ad LifecycleTracker shows.
            Podcast17341_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(Podcast17341.this);
        super.onPause();
        // Saves scroll position and player state each time the activity leaves the foreground, for
        // updateList to restore.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section from the stored fields. A section with an empty value hides
        // its heading, line and text.
        if (id == 2) // Track info
        {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the no-title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title.setText(trackInfoTitle);
                        else title.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has laid out the new
                                // description text.
                                scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is the loading dialog, and preparing it starts the fetch. The callback
            // paths end by removing dialog 3 and then showing dialog 2 or a toast.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // A live stream whose uri last failed with -1 or -3 skips the fetch and shows
                    // empty stream data.
                    if (isHtmlChanged(item.getUri())) {
                        trackInfoItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                    else postTrackInfo(item, LoadedTrack.empty());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String fileName = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder F and file a.mp3 give F/a.mp3.
                            String assetFileName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared, and
                            // the error runnable shows only the title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        CacheMetadataTask task = new CacheMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // With no item to query, the loading dialog is closed and a toast is shown
                // instead.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
                Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }

        else if (id == 0) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0: // Loading
            dialog = DialogFactory.createDialog(this);
            break;
        case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoDismissListener(this))
                .create();
            break;
        case 3: // Track info load
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoLoadCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable)
            LifecycleTracker.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept until onResume applies it to the list view.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(Podcast17341.this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved under listState; onRestoreInstanceState reads it back after recreation.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastTrackHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
        // left out, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.refreshTheme(this.getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayMode(this);
        // Binds both services. The bound and binding flags stop repeated onStart calls from
        // binding twice.
        startAudioService();
        if (!cacheServiceBound && !cacheServiceBinding){
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so registration pairs with onStart and onStop.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast17341$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17341$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast17341$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast17341$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        Analytics.trackScreen(this, "Podcast");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistIsExpandable && !Podcast17341_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Unbinds when bound or still binding, since bindService was called in both cases.
        if (audioServiceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }

        // Detaches the cache service from the adapter before unbinding, so the rows stop reading
        // its status.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
        if (playlistAdapter != null)
            playlistAdapter.setStatusSource((CacheSource)null);

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached in fields are dropped; setStatusText and the receivers look them up again.
        trackTitleView = null;

        progressBar = null;

        hideRefreshProgress();

        LifecycleTracker.onStop(Podcast17341.this);
        Analytics.endSession(this);
    }

    /**
     * Hands newPlaylist to the audio service, first copying the service's current track and player
     * state into it. If the service holds a playlist that is not the activity's own and has
     * different tracks from newPlaylist, the service keeps its own. When the tracks match but the
     * old index does not point at the service's current item, that item is searched in newPlaylist
     * by item, then by uri. For example, a service on uri U at old index 3, with U at index 5 in
     * newPlaylist, makes 5 current.
     */
    static void attachPlaylist(Podcast17341 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Run before the isIdentical and isSamePlaylist calls below.
                Playlist.checkState();

                // If the service's playlist is not this activity's playlist
                if (!oldPlaylist.isIdentical(activity.playlist)) {

                    // If old playlist and new playlist have the same tracks
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // Not similar, so leave the service's playlist alone
                        return;
                    }
                    else {
                        // The two are similar, set current tracks
                        int index = oldPlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                            AudioItem item = activity.audioService.getCurrentItem();
                            if (item != null) {
                                index = newPlaylist.indexOf(item);
                                if (index == -1)
                                    index = newPlaylist.indexOfUri(item.getUri());
                            }
                            else index = -1;
                        }

                        if (newPlaylist.isValidIndex(index)) {
                            // use player's current track in our playlist
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // that playlist is the activity's own.
                newPlaylist.setPlayerState(activity.audioService.getPlayerState());
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.refreshPlaylist();
        }
    }

    /**
     * Stores the bound audio service on the activity and reconciles playlists. It then replays a
     * pending list selection through updateList and rebuilds the menu. On disconnect only the
     * bound flag is cleared, so audioService keeps its last value until onDestroy.
     */
    public static class AudioServiceConnection implements ServiceConnection {
        final Podcast17341 activity;

        public AudioServiceConnection(Podcast17341 activity) {
            this.activity = activity;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.audioServiceBound = true;
            if (activity.playlist != null && activity.audioService != null) {
                // An idle service takes this playlist; one holding the same playlist is adopted,
                // so the rows show the state the service keeps on it. A different one is left alone.
                Playlist svcPlaylist = activity.audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(showDownloadOptions);
                } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
                    activity.playlist = svcPlaylist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(showDownloadOptions);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                if (activity.listNeedsSelection) {
                    activity.updateList(activity.getListView());
                }
            }
            activity.invalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            activity.audioServiceBound = false;
        }
    }

    /**
     * Stores the bound cache service, asks it for this activity's cache file, marks the audio
     * service active when it plays this playlist, and makes the cache the adapter's status source.
     * On disconnect the adapter loses its status source, while audioCacheService keeps its last
     * reference.
     */
    public static class CacheServiceConnection implements ServiceConnection {
        final Podcast17341 activity;

        public CacheServiceConnection(Podcast17341 activity) {
            this.activity = activity;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.cacheServiceBound = true;
            // Its LOADED broadcast starts the sync task in the cache receiver.
            activity.audioCacheService.requestCache("Podcast17341_cache.dat");
            if (activity.isCurrentPlaylistPlaying()) {
                activity.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource(activity.audioCacheService);
            }
            activity.invalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            activity.cacheServiceBound = false;
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    // Blinks the time view on each ProgressTimer tick.
    public static class ProgressUpdater implements Runnable {
        final Podcast17341 activity;

        public ProgressUpdater(Podcast17341 activity) {
            this.activity = activity;
        }

        public void run() {
            if (activity.timeCurrentView != null) {
                activity.timeCurrentView.setVisibility(
                        activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves progressBar to the service position, again every second while playing.
    public static class PositionUpdateRunnable implements Runnable {
        final Podcast17341 activity;

        public PositionUpdateRunnable(Podcast17341 activity) {
            this.activity = activity;
        }

        public void run() {
            if (activity.audioService != null && activity.progressBar != null) {
                int position = activity.audioService.getPosition();
                // A position of 0 or less resets the bar and shows 0:00.
                if (position > 0) {
                    activity.progressBar.setProgress(position);
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    activity.progressBar.setProgress(0);
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText("0:00");
                    }
                }
                // The repost chain ends on its own once the service stops reporting playing.
                if (activity.audioService.isPlaying()) {
                    activity.progressBar.postDelayed(activity.progressRunnable, 1000);
                }
            }
        }
    }

    /**
     * OK on the info dialog records it as closed, so onSaveInstanceState stores ShowingTrackInfo
     * false.
     */
    public static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Podcast17341 activity;

        public TrackInfoOkListener(Podcast17341 activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the info dialog with back or an outside tap has the same effect as OK.
     */
    public static class TrackInfoDismissListener implements DialogInterface.OnCancelListener {
        final Podcast17341 activity;

        public TrackInfoDismissListener(Podcast17341 activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    // Cancelling the "getting track info" dialog stops the fetch behind it.
    public static class TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17341 activity;

        public TrackInfoLoadCancelListener(Podcast17341 activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            // The dialog is removed only when a task was still pending.
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Replaces the loading dialog with the info dialog once stream data, or the empty result,
     * arrives. It then reports whether the uri was the last failing one.
     */
    public static class ShowTrackInfoRunnable implements Runnable {
        final Podcast17341 activity;
        final AudioItem item;
        final LoadedTrack loadedTrack;

        public ShowTrackInfoRunnable(Podcast17341 activity, AudioItem item, LoadedTrack loadedTrack) {
            this.activity = activity;
            this.item = item;
            this.loadedTrack = loadedTrack;
        }

        public void run() {
            activity.removeDialog(3);
            setTrackInfo(activity, item, loadedTrack);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            if (activity.isHtmlChanged(item.getUri())) {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
            } else {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
            }
        }
    }

    // The asset could not be opened: only the item's own title and description are shown.
    public static class TrackInfoErrorRunnable implements Runnable {
        final Podcast17341 activity;
        final AudioItem item;

        public TrackInfoErrorRunnable(Podcast17341 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            activity.removeDialog(3);
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    public static class NoTrackInfoRunnable implements Runnable {
        final Podcast17341 activity;

        public NoTrackInfoRunnable(Podcast17341 activity) {
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the saved trackInfoScrollY rather than to the end of the text.
     */
    public static class ScrollToBottomRunnable implements Runnable {
        final Podcast17341 activity;
        final ScrollView scrollView;

        public ScrollToBottomRunnable(Podcast17341 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    // Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
    public static class MetadataCallback implements InfoLoadCallback {
        final Podcast17341 activity;
        final AudioItem item;

        public MetadataCallback(Podcast17341 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onLoaded(LoadedTrack track) {
            activity.postTrackInfo(item, track);
        }

        public void onError(String uri, int reasonCode) {
            // Other codes leave lastTrackHtml as it was. The info dialog still opens, with empty
            // stream data.
            switch (reasonCode) {
                case -3:
                case -1:
                    activity.lastTrackHtml = uri;
                    break;
                default:
                    break;
            }
            activity.postTrackInfo(item, LoadedTrack.empty());
        }
    }

    // Tags read from an asset or file; null metadata leaves artist, album and year empty.
    public static class TrackInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
        final Podcast17341 activity;
        final AudioItem item;

        public TrackInfoCallback(Podcast17341 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onMetadata(MediaMetadataInfo metadata) {
            // Clears the pending fetch first, so a recreated activity no longer treats it as
            // running.
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
            activity.trackInfoTitle = item.getTitle();
            if (metadata != null) {
                activity.trackInfoArtist = metadata.getArtist();
                activity.trackInfoAlbum = metadata.getAlbum();
                activity.trackInfoYear = metadata.getYear();
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
        }
    }
}

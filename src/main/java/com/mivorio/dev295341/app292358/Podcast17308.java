/*
 * Runs a podcast episode list that binds to an audio playback service and an audio cache service.
 * It turns row taps, context menu picks, option menu picks and button clicks into intents for
 * those services, for a playlist manager service and for a ringtone service. The playlist is
 * either built at once from resource arrays or, when the track resources say it can be expanded,
 * loaded or expanded in the background by the playlist manager, which reports back by broadcast.
 * The static nested receivers, connections and runnables each hold this activity and read or write
 * its package-private fields directly, so they share its state. Bindings and receivers are made in
 * onStart and released in onStop, which is why nearly every path checks audioService,
 * audioCacheService and playlist for null.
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

public class Podcast17308 extends SherlockListActivity
        implements View.OnClickListener, CacheSyncHost {

    /**
     * Read only when the context menu is built. It gates the two download entries. Being static,
     * it is shared by every instance of the activity, and nothing here assigns it after this
     * initializer.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Looks up a drawable id by its resource name. onCreate uses it to find "button_grid" for the
     * action bar home button.
     */
    private static ResourceLookup layoutHelper = new ResourceLookup();

    /**
     * Created with the activity, so it posts to the thread that built the activity. showMetadata
     * and onPrepareDialog post the dialog and toast work for a track info request through it.
     */
    private final Handler handler = new Handler();

    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_PROGRESS is what starts a track info fetch, and the fetch result later shows
     * DIALOG_INFO.
     */
    private static final int DIALOG_SHOW_NO_EXTERNAL_STORAGE_WARNING = 0;

    private static final int DIALOG_INFO = 2;

    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the list row position that onCreateContextMenu passed to menu.add. Each value must
     * stay unique.
     */
    private static final int CONTEXT_MENU_GROUP_MAKE_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_MAKE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_MAKE_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * -1 means "not yet chosen". onCreate fills it from ActionBarHelper.getThemeIndex only while
     * it is still -1. onStart, createShareIntent and the context menu share entry pass it back to
     * ActionBarHelper.
     */
    int themeIndex = -1;

    private PlayMode playMode = PlayMode.STREAM;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem. When
     * false, it removes the item. It is set when the playlist is expandable and is saved across
     * recreation under KEY_NEED_REFRESH_ACTION.
     */
    private boolean needRefreshAction;

    /**
     * Chooses between loading the playlist through the playlist manager and building it from
     * resource arrays in onCreate. When true, onStop also saves the playlist and onRestart calls
     * LifecycleTracker.onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Added to every list position to get a playlist index, in row clicks, in context menu
     * building and in context item handling. Nothing here assigns it, so it stays 0 and rows map
     * one to one to playlist indexes.
     */
    private int listOffset;

    /**
     * The ListView's own saved state. It is captured in onSaveInstanceState, read back in
     * onRestoreInstanceState, applied once in onResume and then set to null so a later resume does
     * not reapply it.
     */
    private Parcelable listState;

    /**
     * Non-null only while needRefreshAction kept the refresh item in the options menu.
     * showRefreshProgress and hideRefreshProgress swap its action view between the spinner layout
     * and nothing.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list the rows show. PlaylistManagerReceiver replaces it after a load or an expansion.
     * AudioServiceConnection may replace it with the service's own copy when both are the same
     * playlist.
     */
    Playlist playlist;
    CacheSource listSource;

    /**
     * Created once and reused, so each repeat mode change replaces the text of one toast instead
     * of queuing another.
     */
    private Toast statusToast = null;

    private ImageView backgroundImage;
    SeekBar progressBar;
    TextView timeCurrentView;
    /**
     * The CacheStateSyncTask started when the cache service reports its cache file loaded. onStop
     * cancels it with interruption and clears the field.
     */
    CacheStateSyncTask trackInfoTask;

    /**
     * A cached lookup of R.id.track_title. playTrackAt and onStop clear it, so the next
     * setStatusText finds the view again.
     */
    private TextView trackTitleView;
    private String statusText;

    /**
     * Set by AudioServiceConnection. serviceBindPending covers the gap between bindService and
     * onServiceConnected, so startAudioService and playTrackAt do not bind twice, and onStop
     * unbinds when either flag is set.
     */
    AudioService audioService;
    boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * These track the cache service binding the same way the audio service fields do: pending from
     * bindService in onStart until AudioCacheConnection connects, and both are cleared by onStop
     * or a disconnect.
     */
    boolean audioCacheBound;
    private boolean audioCacheBindPending;
    AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * onContextItemSelected acts on the ringtone, notification and alarm groups only when the
     * matching flag is true. All three start false here.
     */
    private boolean ringtoneMenuEnabled = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates both adding the share entry to the context menu and acting on it when picked.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item, so no ShareActionProvider is set up.
     */
    private boolean showShareAction = false;
    private PlaylistManagerReceiver playlistManagerReceiver;

    boolean loadingFlag = false;
    /**
     * When set, updateListAdapter may start track 0 once the playlist and the audio service both
     * exist. onCreate clears it, and AudioServiceConnection calls updateListAdapter only while it
     * is set.
     */
    boolean pendingResume;
    private boolean retainingConfig;

    /**
     * Display rotation taken at the end of onCreate. It stays -1 if no default display is
     * returned.
     */
    private int rotation = -1;

    /**
     * One connection object per activity, because unbindService must get the same
     * ServiceConnection instance that was passed to bindService.
     */
    private ServiceConnection audioServiceConnection =  new AudioServiceConnection(this);

    private ServiceConnection audioCacheConnection =  new AudioCacheConnection(this);

    private ProgressTimer playlistLoader = new ProgressTimer(new ProgressCallback(this));

    /**
     * A single instance, so RefreshRunnable can repost this same object every second while the
     * service is playing.
     */
    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * With a non-empty title, the present album, artist and year go in parentheses before
     * item.getUri(). For example, title "Ep 1", album "Show" and artist "Host" give "Ep 1 (Show, Host)
     * " followed by item.getUri().
     */
    private String getListeningText(final AudioItem item) {
        // A null item, or one with neither a title nor a uri, leaves text empty, and the result is
        // listening_to formatted with an empty string.
        String text = "";
        if (null != item) {
            String title = item.getTitle();
            if (null != title && title.length() > 0) {
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getDate();
                final boolean hasAlbum = (null != album && album.length() > 0);
                final boolean hasArtist = (null != artist && artist.length() > 0);
                final boolean hasYear = (null != year && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser.parse and is shown as an
                            // abbreviated date for the current locale.
                            java.util.Date date = DateParser.parse(year);
                            CharSequence yearStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + yearStr;
                        }
                    } else if (hasArtist) {
                        // Artist without album: the artist opens the parentheses, and a present
                        // year follows after a comma in the same abbreviated date form.
                        title += artist;
                        if (hasYear) {
                            java.util.Date date = DateParser.parse(year);
                            CharSequence yearStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        // Year alone goes in the parentheses with no comma. For example, title "Ep
                        // 1" with only a year gives "Ep 1 (" plus the formatted date plus ")".
                        java.util.Date date = DateParser.parse(year);
                        CharSequence yearStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                        title += yearStr;
                    }

                    title += ")";
                }
                // The title was checked as non-empty above, so a space always separates it from
                // the uri here.
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + item.getUri();
            } else {
                // With no title, the uri alone is used when it is non-empty. Otherwise text stays
                // empty.
                final String fn = item.getUri();
                if (null != fn && fn.length() > 0) {
                    text = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Each check that fails shows its own toast and stops: external storage must be mounted, a
     * playlist must exist, the position must be a valid index, and the item must not be a live
     * stream. The actual change is done by SetRingtoneService, which reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int soundType) {
        final String storageState = Environment.getExternalStorageState();
        if (
            Environment.MEDIA_MOUNTED.equals(storageState)
        ) {
            if (null != playlist) {
                AudioItem item = null;
                // An invalid position leaves item null, which ends in the
                // could-not-get-selected-item toast instead of an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (null != item) {
                    // Items for which item.getTrackType().isLiveStream() holds are refused with the
                    // unable_to_set_live_stream message for every sound type.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // isGsm starts true, so a missing TelephonyManager allows every type. Any
                        // phone type other than PHONE_TYPE_NONE counts as able to take a ringtone.
                        boolean isGsm = true;
                        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (null != tm) {
                            final int phoneType = tm.getPhoneType();
                            isGsm = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        // Only TYPE_RINGTONE is refused on a device without a phone. Notification
                        // and alarm sounds still go to the service.
                        if (
                                ! isGsm
                                        && RingtoneManager.TYPE_RINGTONE == soundType
                                ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item itself, the playlist folder and the RingtoneManager type
                            // travel as extras under these exact keys, which the service reads
                            // back.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeLabel throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so only those three may reach this toast.
            Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call creates the PlaylistAdapter. Later calls re-point the existing adapter at the
     * current playlist and cache service. Either way, the saved scroll position is then restored.
     */
    private void updateListAdapter(final ListView listView) {
        if (null != listView) {
            if (null == getListAdapter()) {
                // audioCacheService may still be null here. AudioCacheConnection calls
                // setStatusSource once the cache service connects.
                setListAdapter(new PlaylistAdapter(this, playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast17308));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                    // A null cache service does not clear the adapter's current status source.
                    // Only onStop and a cache disconnect do that.
                    if (null != audioCacheService) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }
            // These keys are written by saveListPosition. When none were saved, both default to 0
            // and the list shows its first row at the top.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // This runs only when pendingResume is set and both the playlist and the service
            // exist. It starts track 0 when audioService.isStopped() holds, or when isPaused() holds and the
            // service is not on this playlist. The flag is then cleared so it happens at most
            // once.
            if (pendingResume && null != playlist && null != audioService) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! isPlaylist)) {
                    playTrackAt(0);
                }
                pendingResume = false;
            }
        }
    }

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * The last uri whose stream metadata fetch failed with code -1 or -3. It is volatile so a
     * write made on another thread is seen by the next read. It is saved and restored under
     * KEY_LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The content view inflated for DIALOG_INFO in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
     * onPrepareDialog can find it, and cleared once the result arrives or the fetch is cancelled.
     * A non-null value is saved so a recreated activity knows a fetch was running.
     */
    AudioItem infoItem;
    /**
     * The fetch now running. ProgressCancelListener and onDestroy cancel it with interruption. The
     * result paths set it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, and applied by ScrollRunnable after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be showing. The result runnables and callbacks set
     * it. The OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * infoTask and infoItem are cleared at once, before the dialog work runs, so a state save in
     * between does not record a fetch that has finished. The dialog swap itself is posted to the
     * handler.
     */
    private void showMetadata(final AudioItem item, final LoadedTrack info) {
        infoTask = null;
        infoItem = null;
        if (null != handler) {
            handler.post(new ShowMetadataRunnable(this, item, info));
        }
    }

    // Fills the track info fields from the item and, for a stream, its server status.
    void setTrackInfo(final AudioItem item, final LoadedTrack info) {
        // Server details are only built when info is non-null and is not the LoadedTrack.empty()
        // instance itself. That instance is treated as "no data" and leaves an empty server block.
        if (null != info && info != LoadedTrack.empty()) {
            final String newline = System.getProperty("line.separator");
            // A non-empty info.getSongTitle() is appended after a blank line. For example, title "Show" with
            // getSongTitle() "Song" becomes "Show", newline, newline, "Song".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the platform line separator: online or offline, where any
            // nonzero getStatus() counts as online, then current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, info.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // On this path artist, album and year are always blank, so onPrepareDialog hides those
        // three rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * The mode goes to three places: the service, the playlist, and the REPEAT_MODE key in the
     * named preferences file. onClick reads that key back to find the next mode. commit() writes
     * the file before the method returns.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.setRepeatMode(mode);
        }

        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Callers from the options menu pass null, so only the repeat indicator click shows a
        // toast.
        if (null != message && message.length() > 0) {
            if (null != message && message.length() > 0) {
                if (null == statusToast) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != statusToast) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }

    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service gives for that uri.
     */
    public boolean cachedFileExists(final String uri) {
        return null != audioCacheService
                && null != uri
                && uri.length() > 0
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
     * False for null html. Otherwise true when html differs from lastBadHtml. With lastBadHtml
     * null, any non-null uri gives true. With lastBadHtml "a", uri "a" gives false and uri "b"
     * gives true.
     */
    private boolean hasNewBadHtml(final String html) {
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * The playlist index is moved first. The item is then read from the list adapter at the same
     * index, so adapter positions and playlist indexes must line up. Nothing is sent unless the
     * item and the audio service both exist.
     */
    private void playTrackAt(final int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        final AudioItem item = (AudioItem)(getListAdapter().getItem(index));
        if (null != item
                && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
            // A saved cache position of 0 or more is sent as SEEK_TO. A negative position means
            // none was saved, and the extra is left out.
            if (null != audioCacheService) {
                int pos = audioCacheService.getPosition(item.getUri());
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", pos);
                }
            }
            // The intent is started and then, if needed, bound with the same connection.
            // serviceBindPending is set first, so startAudioService does not issue a second bind
            // before onServiceConnected arrives.
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands a new playlist to the audio service, keeping its current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (null != svcPlaylist) {
                Playlist.checkState();
                // When the service already holds the activity's current playlist object, no track
                // is looked up again and only getPlayerState() is copied across.
                if (!svcPlaylist.isIdentical((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own selected index is kept when the item at that index matches
                    // audioService.getCurrentItem(). Otherwise the item is looked up in the new list, first by
                    // the item and then by its getUri() value, and -1 means it was not found.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    boolean isSameTrack = trackIndex != -1
                            && AudioItem.isSame(svcPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem());
                    if (!isSameTrack) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 index, or one outside the new list, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Reached when the service's playlist is the activity's current object or the same
                // playlist. A different playlist returned early above, so its player state is
                // never copied.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // When the service held no playlist, the new one is handed over without any index or
            // state being copied.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * The text is stored even when the view is missing, so it is still saved in
     * onSaveInstanceState and shown after recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int soundType) {
        String soundLabel = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = getString(
                        R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = getString(
                        R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabel = getString(
                        R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return soundLabel;
    }

    /**
     * Builds an empty playlist set up with the folder, manual expansion, the current shuffle order
     * and repeat off. It passes that playlist through the static setter and starts the manager
     * with the resource array ids and the JSON filename. The result arrives as PLAYLIST_EXPANDED
     * or an ERROR broadcast to PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.EXPAND",
                null, // Use intent.setData() to set Uri
                getApplicationContext(),
                Podcast17308_PlaylistManager.class
        );
        Playlist pl = new PlaylistBuilder(this)
                .setFolder("Podcast17308/podcast_playlist_292358_295341_17308")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getPlaybackOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17308_Episode")
                .build();
        if (null != pl) {
            // The intent carries only resource ids and names. The playlist object goes through
            // this static slot, and PlaylistManagerReceiver reads the result back with
            // getCurrentPlaylist.
            Podcast17308_PlaylistManager.setCurrentPlaylist(pl);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast17308_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast17308_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast17308_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast17308_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                    "Podcast17308_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When the build fails, the list is rebound to the existing playlist so the rows and
            // scroll position stay consistent.
            updateListAdapter(getListView());
        }
    }

    /**
     * Takes the order from the playlist first, then from the audio service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    final ShuffleMode getPlaybackOrder() {
        ShuffleMode order = null;
        if (null == order) {
            if (null != playlist) {
                order = playlist.getShuffleMode();
            } else if (null != audioService) {
                order = audioService.getShuffleMode();
            } else {
                order = ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the first visible row and its pixel offset. For example, row 5 scrolled 40 pixels off
     * the top gives listIndex 5 and listTop -40, which updateListAdapter passes to
     * setSelectionFromTop. With no child views, top is 0.
     */
    private void saveListPosition() {
        final ListView listView = getListView();
        final int index = listView.getFirstVisiblePosition();
        final View view = listView.getChildAt(0);
        final int top = (view == null) ? 0 : view.getTop();
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (null != playlist) {
                    // The player state is stored by enum name together with the current index,
                    // under the same private preferences as the list position.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the audio service is bound and holds the same playlist as the activity, whether or
     * not it is playing. prev, next, the receivers and the cache connection use it to decide
     * whether the service or only the list should react.
     */
    final boolean isPlayingPlaylist() {
        return null != audioService
                && null != playlist
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text comes from the service's title and item when audioService.isPrepared() holds, with the
     * no_track title ignored. Otherwise it comes from the playlist's selected item. If both give
     * nothing, it falls back to listening_to with ActionBarHelper.getActivityTitle(this, themeIndex).
     */
    private Intent createShareIntent() {
        String listening = "";
        if (null != audioService && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                listening = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (null != item) {
                // The title text and the uri are joined by one space. If the title was empty or
                // no_track, only the uri is used.
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += item.getUri();
            }
        } else if (playlist != null
                && playlist.getCurrentIndex() != -1) {
            listening = getListeningText(playlist.getCurrentItem());
        }
        if (listening.length() == 0) {
            listening = getString(R.string.listening_to,
                    ActionBarHelper.getActivityTitle(this, themeIndex));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
        return shareIntent;
    }

    /**
     * Set when progress was requested before the options menu existed. onCreateOptionsMenu replays
     * the request once refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private void showRefreshProgress() {
        if (null != refreshMenuItem) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu creation does not bring back a spinner that
     * was already hidden.
     */
    final void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist over through the static setter and asks the manager to write it
     * to the JSON file. Completion comes back as PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.SAVE",
                null, // Use intent.setData() to set Uri
                this,
                Podcast17308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                "Podcast17308_playlist.json");
        Podcast17308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds without calling startService. BIND_AUTO_CREATE creates the service if it is not
     * running. The two flags stop a second bind while one is bound or pending.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            final Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the service's play action with the playlist's current index, or 0 without a
     * playlist. Pause and stop send their actions. All three need the service to be bound.
     */
    @Override
    public void onClick( final View view ) {
        if ( null != view ) {
            final int id = view.getId();
            if (id == R.id.play) {
                if ( null != audioService ) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17308");
                }
            } else if (id == R.id.pause) {
                if ( null != audioService ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if ( null != audioService ) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the playlist's index moves and the rows are redrawn to
                // show the new selection.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(TrackAdvance.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode shuffle = getPlaybackOrder();
                int label = R.string.audio_shuffle_is_off;
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    label = R.string.audio_shuffle_is_on;
                    shuffle = ShuffleMode.SHUFFLE;
                } else {
                    shuffle = ShuffleMode.SEQUENTIAL;
                }
                getString(label);
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the value
                // setRepeatMode stored. valueOf throws IllegalArgumentException if the stored
                // string is not a RepeatMode constant.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list row position given to menu.add, so adding listOffset turns it into a
     * playlist index. An id of -1 goes straight to the superclass. Every group listed here returns
     * true, even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        final int contextId = item.getItemId();
        if (contextId != -1) {
            final int position = contextId + listOffset;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_MAKE_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_MAKE_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_MAKE_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Builds the share text for the chosen item, not for the one playing. An empty
                // text falls back to the activity title in the same listening_to string.
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent send = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (null != audioItem) {
                                String listening = getListeningText(audioItem);
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to,
                                            ActionBarHelper.getActivityTitle(this, themeIndex));
                                }
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != send) {
                            startActivity(send);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO: {
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai) {
                            ai.getTrackType().isLiveStream();
                            // infoItem must be set before showDialog, because onPrepareDialog
                            // starts the fetch from it.
                            infoItem = ai;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                // Offered only for remote items that are not live streams. With the cache service
                // bound it is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY true goes
                // out, and AudioCacheServiceReceiver starts playback when DOWNLOADED or
                // ALREADY_IN_CACHE arrives.
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai
                                && ai.isRemote()
                                && !ai.getTrackType().isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(ai.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                        null, // Use intent.setData() to set Uri
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", ai.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17308");
                        }
                    }
                    break;
                }
                // The same as the group above, except that autoplay is false, so the finished
                // download is not played.
                case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY:
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai
                                && ai.isRemote()
                                && !ai.getTrackType().isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(ai.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                        null, // Use intent.setData() to set Uri
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", ai.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback here.
                case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai) {
                            audioCacheService.cancelDownload(ai.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STREAM:
                    playTrackAt(position);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17308");
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17308");
                    break;
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current index. Otherwise the pick is taken as handled but does nothing.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (
                            null != audioService
                                    && null != playlist
                                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    ) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (
                            null != audioService
                                    && null != playlist
                                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    ) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the service's current track it seeks to 0 and also resets the saved cache
                // position. For any other track only the saved cache position is reset. Without a
                // cache service, other tracks are left as they are and the rows are not redrawn.
                case CONTEXT_MENU_GROUP_REWIND:
                    if (null != audioService && null != playlist) {
                        boolean updated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy either directly or through a DELETE intent. A DELETED
                // broadcast then triggers the toast in AudioCacheServiceReceiver.
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (null != playlist) {
                        AudioItem ai = playlist.getItem(position);
                        if (null != ai) {
                            if (null != audioCacheService) {
                                audioCacheService.delete(ai.getUri());
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev295341.app292358.AudioCache.action.DELETE",
                                        null, // Use intent.setData() to set Uri
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", ai.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        boolean result = super.onContextItemSelected(item);
        return result;
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);
        Analytics.init(this);

        // themeIndex may already be set, and only the -1 default triggers the lookup.
        if (-1 == themeIndex) {
            themeIndex = ActionBarHelper.getThemeIndex((Context) this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            ActionBarHelper.setHomeButton(actionBar, false,
                    layoutHelper.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (null != backgroundImage) {
            BackgroundImageLoader.loadImage(backgroundImage,
                    getResources(),
                    R.drawable.podcast17308_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (null != frosting) {
            // An ARGB colour whose alpha byte is 0x7f, so the frosting is about half opaque over
            // the background image.
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean restoreProgress = false;
        // restoreProgress is true when a saved instance had an info fetch running or the info
        // dialog open. It decides the playlist load age below.
        if (null != icicle) {
            showingTrackInfo = icicle.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = icicle.getString(KEY_LAST_BAD_7_HTML);
            String html = "got mLastBad7Html: " + lastBadHtml;
            infoItem = (AudioItem) icicle.getParcelable(KEY_GETTING_TRACK_INFO);
            restoreProgress = (null != infoItem) || showingTrackInfo;
            trackInfoTitle = icicle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(KEY_STATUS_TEXT);
            if (null != statusText) {
                setStatusText(statusText);
            }
            startProgressWhenReady = icicle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // Cleared on every create, so track 0 is not started automatically from this path.
        pendingResume = false;
        // When the playlist manager is idle, this decides how the playlist is obtained. Expandable
        // track data is loaded by the manager in the background, and anything else is built here
        // at once.
        if (!Podcast17308_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast17308_track_types,
                    R.array.Podcast17308_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh visit asks for data no older than 24 * 60 * 60 * 1000 = 86,400,000 ms. A
                // recreation that had track info in progress passes 0 as the maximum age.
                boolean getFresh = !showingTrackInfo
                        && !restoreProgress;
                long maxAge = getFresh ? 24 * 60 * 60 * 1000L : 0;
                final Intent intent = new Intent(
                        "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.LOAD",
                        null, // Use intent.setData() to set Uri
                        this,
                        Podcast17308_PlaylistManager.class
                );
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                        "Podcast17308_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // The built playlist is shown at once. No manager broadcast follows for this path.
                Playlist pl = new PlaylistBuilder(this)
                        .setFolder("Podcast17308/podcast_playlist_292358_295341_17308")
                        .setTracks(this, R.array.Podcast17308_track_files,
                                R.array.Podcast17308_track_titles,
                                R.array.Podcast17308_track_descriptions,
                                R.array.Podcast17308_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17308_Episode")
                        .build();
                playlist = pl;
                updateListAdapter(listView);
            }
        } else {
            // While the manager is busy, a fresh start works out the flags itself, and a
            // recreation keeps the values restored from the bundle. The result still arrives by
            // broadcast.
            if (null == icicle) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast17308_track_types,
                        R.array.Podcast17308_track_files);
            }
            if (Podcast17308_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleTracker.setupLayout(this, layout);
        BannerHelper.setup(this);

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (null != defaultDisplay) {
            rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the entries for one row. Without a bound cache service, only the share entry can
     * appear.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu( menu, v, menuInfo );
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int index = info.position + listOffset;
        if (
                null != playlist
                        && playlist.isValidIndex(index)
                ) {
            final AudioItem trackItem = playlist.getItem(index);
            if (null != trackItem) {
                menu.setHeaderTitle(trackItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (null != audioCacheService) {
                // Download, stream and rewind entries are offered only when trackItem.isRemote() holds,
                // isLiveStream() does not, and the cache service's isCached() is false for its uri. Otherwise the
                // play, pause, stop and delete branch below is used.
                if (
                        null != trackItem
                                && trackItem.isRemote()
                                && ! trackItem.isLiveStream()
                                && ! audioCacheService.isCached(trackItem.getUri())
                        ) {
                    // The two download entries appear only while the track's cache status is none
                    // of queued, downloading, downloaded or playing.
                    if (showDownloadOptions) {
                        boolean showDownload = false;
                        final String trackItemUri = trackItem.getUri();
                        if (null != audioCacheService) {
                            final CacheStatus cacheStatus = audioCacheService.getStatus(trackItemUri);
                            showDownload = cacheStatus != CacheStatus.QUEUED
                                    && cacheStatus != CacheStatus.DOWNLOADING
                                    && cacheStatus != CacheStatus.DOWNLOADED
                                    && cacheStatus != CacheStatus.PLAYING;
                        }
                        if (
                                showDownload
                                ) {
                            // Download-and-play is left out while the track streams. Download-only
                            // still appears.
                            if (audioCacheService.getStatus(trackItem.getUri())
                                    != CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_ONLY, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    final String trackItemUri = trackItem.getUri();
                    boolean showStopDownload = null != audioCacheService
                            && audioCacheService.getStatus(trackItemUri) == CacheStatus.DOWNLOADING;
                    if (showStopDownload) {
                        menu.add(CONTEXT_MENU_GROUP_STOP_DOWNLOAD, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream appears unless the cache status is streaming, downloading, downloaded
                    // or playing.
                    boolean showStream;
                    final String trackItemUriStream = trackItem.getUri();
                    if (null != audioCacheService) {
                        final CacheStatus cacheStatus = audioCacheService.getStatus(trackItemUriStream);
                        showStream = cacheStatus != CacheStatus.STREAMING
                                && cacheStatus != CacheStatus.DOWNLOADING
                                && cacheStatus != CacheStatus.DOWNLOADED
                                && cacheStatus != CacheStatus.PLAYING;
                    } else {
                        showStream = false;
                    }
                    if (
                            showStream
                            ) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // isPlaying means the row is the current index of the playlist the service
                    // holds. Whether the service is actually playing is checked separately.
                    boolean isPlaying = null != audioService
                            && null != playlist
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        if (audioService.isPlaying()) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                    }
                    if (isPlaying
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, info.position, 0,
                                R.string.audio_context_menu_stop);
                        // Rewind is offered for the item the service is playing when
                        // audioService.getPosition() is above 0. Any other item needs a saved cache position
                        // above 0.
                        if (null != audioService && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getPosition(trackItem.getUri()) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch covers cached, local and live items. Their controls follow the
                    // playlist's player state instead of the cache status.
                    boolean isPlaying = null != audioService
                            && null != playlist
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    PlayerState songState = playlist.getPlayerState();
                    // Play is offered unless this row is the service's current track and the state
                    // is Playing. Pause is offered for Playing or Preparing, and Stop for any
                    // state but Stopped.
                    if (
                            !isPlaying
                                    || songState != PlayerState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, info.position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (songState == PlayerState.Playing
                                || songState == PlayerState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (songState != PlayerState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (null != audioService && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getPosition(trackItem.getUri()) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the cache service reports the uri as cached.
                    boolean showDelete = null != trackItem
                            && audioCacheService.isCached(trackItem.getUri());
                    if (showDelete) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE_DOWNLOAD, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialogs made here are reused. onPrepareDialog runs before every show, so the content and the
     * fetch start live there. removeDialog(DIALOG_PROGRESS) makes the next show build a new
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_NO_EXTERNAL_STORAGE_WARNING: {
                return DialogFactory.createDialog(this);
            }
            case DIALOG_INFO: {
                final Dialog dialog;
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // inside the dialog.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                        .setOnCancelListener(new InfoCancelListener(this))
                        .create();
                return dialog;
            }
            case DIALOG_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new ProgressCancelListener(this));
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The menu is built from the podcast options menu resource, then trimmed. The share item is
     * removed unless showShareAction is set, and the refresh item unless needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (null != provider) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before refreshMenuItem existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track info fetch, drops the service reference and clears both drawables on the
     * background view. Unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        final AudioService service = audioService;
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        if (null != backgroundImage) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped index. The playlist is handed over through the
     * static setter, and the start goes through LifecycleTracker.runTask.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final int index = position + listOffset;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast17308_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast17308_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * handled starts true. Cases that set it false fall through to ActionBarHelper.handleMenuItem
     * and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if ( null != audioService ) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // The list position is saved before expanding, so updateListAdapter restores it when
            // PLAYLIST_EXPANDED rebuilds the rows.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast17308");
                Analytics.sendEventAll("Podcast", "Refresh", null);
                break;
            case R.id.share: {
                Intent share = createShareIntent();
                startActivity(share);
                break;
            }
            // handled stays false for both shuffle items, so they go on to
            // ActionBarHelper.handleMenuItem and then to the superclass.
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffle = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Uses the same condition as onPrepareOptionsMenu: the service must hold this playlist
            // and a current index must exist. Otherwise a no_current_track toast is shown.
            case R.id.goto_current_track:
                if (null != playlist && null != audioService) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlayingPlaylist
                            && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast17308_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast17308_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled
                || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saved on every pause, so a later updateListAdapter can return to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(
            final int id,
            final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields, but only while showingTrackInfo is set.
        // The title falls back to track_has_no_title.
        if (id == DIALOG_INFO) {
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each of the artist, album, year, server status and description rows has a
                    // heading, a divider line and a text view. All three are made visible when the
                    // field is non-empty and set to GONE otherwise, so empty rows take no space.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != artistTextView) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != artistTextView) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != albumTextView) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != albumTextView) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != yearTextView) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != yearTextView) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastTextView) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != shoutcastTextView) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionTextView) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out. Scrolling earlier could not reach trackInfoScrollY.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != sv) {
                                sv.post(new ScrollRunnable(this, sv));
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != descriptionTextView) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            if (null != infoItem) {
                AudioItem item = infoItem;
                if (item.getTrackType().isLiveStream()) {
                    // A fetch is only started when item.getUri() differs from lastBadHtml, and a null
                    // lastBadHtml matches nothing. Otherwise LoadedTrack.empty() is shown at once
                    // without a network task.
                    if (hasNewBadHtml(item.getUri())) {
                        infoItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        showMetadata(item, LoadedTrack.empty());
                    }
                } else {
                    // The fetch for an item that is not a live stream depends on whether it is an
                    // asset. Assets are read through an AssetFileDescriptor, and anything else is
                    // read by CacheMetadataTask from its uri.
                    infoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = item.getUri();
                            final String folder = null != playlist ? playlist.getFolder() : null;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "A" and uri "b.mp3" open "A/b.mp3".
                            if (null != folder && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (null != handler) {
                                handler.post(new InfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        CacheMetadataTask metadataTask = new CacheMetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and a toast is shown
                // through the handler.
                if (null != handler) {
                    handler.post(new NullItemRunnable(this));
                }
                Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_SHOW_NO_EXTERNAL_STORAGE_WARNING) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * The go-to-current-track item is shown only when the service holds this playlist and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem gotoCurrent = menu.findItem( R.id.goto_current_track );
        if ( null != gotoCurrent ) {
            if ( null != playlist && null != audioService ) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrent.setVisible(isPlayingPlaylist
                        && trackIndex != -1);
            } else {
                gotoCurrent.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker.onRestart is called only for an expandable playlist.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved list state is applied once and then dropped, so a later resume keeps the
        // user's own scrolling.
        if (null != listState) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        final Object retained = super.onRetainNonConfigurationInstance();
        return retained;
    }

    /**
     * The list state and every track info field are written under the KEY constants that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (null != infoItem) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken only while the info dialog shows and its view exists.
        // Otherwise the key is left out and onCreate reads 0.
        if (
                showingTrackInfo
                        && null != trackInfoView
                ) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (null != sv) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each receiver is registered only when
     * its field is null, and onStop unregisters it and sets the field back to null, so every
     * registration is undone once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        final ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.refreshTheme(actionBar, themeIndex);
        playMode = PodcastPreferences.getPlayMode(this);
        startAudioService();

        // Binding the cache service leads to AudioCacheConnection, which asks for the cache file.
        // Its LOADED broadcast then starts the sync task.
        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
        }

        if (null == audioCacheServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);
            if (null != audioCacheServiceReceiver) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Undoes onStart in reverse: the playlist is saved if expandable and the manager is idle, the
     * sync task is cancelled, both services are unbound, and the receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Podcast17308_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // A bind that is still pending is also unbound, because bindService has already registered
        // the connection.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // The adapter's status source is cleared before the cache service is unbound, so the rows
        // stop reading from it.
        final PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
        if (null != listAdapter) {
            listAdapter.setStatusSource((CacheSource) null);
        }

        if (audioCacheBound || audioCacheBindPending) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
        }
        if (null != audioCacheServiceReceiver) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService service = audioService;
    }

    /**
     * Receives the cache service broadcasts and reaches into the activity's fields. Status changes
     * redraw the rows. Finished downloads may start playback. A loaded cache file starts the sync
     * task.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast17308 activity;

        public AudioCacheServiceReceiver(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The uri is looked up in the activity's playlist. Playback starts only when it is
                // found and the AUTOPLAY extra is true, as set by a download-and-play request.
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    int index = -1;
                    if (null != activity.playlist) {
                        index = activity.playlist.indexOfUri(fromUri);
                    }
                    if (index != -1
                            && intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) {
                        if (null != activity.audioService) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refreshPlaylist();
                            activity.audioService.setActive(true);
                        }
                        // The play intent is sent to AudioService by class. startAudioService then
                        // binds it if it is not already bound or pending.
                        Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
                                activity, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent);
                        activity.startAudioService();
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                // The toast is shown only for uris in this activity's playlist, so deletions of
                // other tracks stay silent.
                if (null != fromUri && fromUri.length() > 0) {
                    if (null != activity.playlist) {
                        int index = activity.playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(activity,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
                // Only this activity's own cache file starts the sync task. The new task replaces
                // the trackInfoTask field, and onStop cancels it.
                if (null != filename && filename.equals("Podcast17308_cache.dat")) {
                    activity.trackInfoTask = new CacheStateSyncTask(activity);
                    if (null != activity.trackInfoTask) {
                        activity.trackInfoTask.execute();
                    }
                    final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update when a download is cancelled.
            } else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                if (null != errorMessage && errorMessage.length() > 0) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the playback service broadcasts. Every broadcast is ignored unless the service
     * holds this activity's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Podcast17308 activity;

        public AudioServiceReceiver(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (activity.isPlayingPlaylist()) {
                if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
                    intent
                            .getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                            0);
                    final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position, read in milliseconds, moves the progress bar and is
                    // formatted into the time view. Nothing changes while progressBar is null.
                    if (null != activity.progressBar) {
                        final int position = intent.getIntExtra(
                                "com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                        activity.progressBar.setProgress(position);
                        if (null == activity.timeCurrentView) {
                            activity.timeCurrentView = (TextView) (activity.findViewById(R.id.time_current));
                        }
                        if (null != activity.timeCurrentView) {
                            activity.timeCurrentView
                                    .setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The list does not show the now-playing text.
                } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update on a track change.
                } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the status text above the list.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        activity.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager broadcasts. A load or an expansion replaces the playlist. A
     * failed load starts an expansion. An ERROR_EXPANDING status hides the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast17308 activity;

        public PlaylistManagerReceiver(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before activity.playlist is replaced, so it describes the old
                // list. It holds when the service has no playlist or when its playlist passes
                // getPlaylist().isSamePlaylist() against the old one, and it decides whether the new list is handed over
                // again below.
                boolean wasSynced = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                // getPlaybackOrder still reads the old playlist here, so the old shuffle order
                // carries over to the new one, while repeat is reset to OFF.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode order = activity.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast17308_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(order);
                    activity.syncServicePlaylist(activity.playlist);

                    activity.updateListAdapter(activity.getListView());

                    // A freshly loaded playlist is written straight back through the manager.
                    activity.savePlaylist();
                    if (wasSynced) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                    activity.invalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When there is no saved playlist to load, the expansion path builds one.
                activity.expandPlaylist();
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same handover as PLAYLIST_LOADED, except that the result is not saved here
                // and the refresh spinner is always hidden afterward.
                boolean wasSynced = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode order = activity.getPlaybackOrder();
                Playlist expandedPlaylist = Podcast17308_PlaylistManager.getCurrentPlaylist();
                if (null != expandedPlaylist) {
                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(order);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    if (wasSynced) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                    activity.invalidateOptionsMenu();
                }
                activity.hideRefreshProgress();
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to update once the playlist is saved.
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status            =
                        intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast17308 activity;

        public SetRingtoneReceiver(Podcast17308 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Receives the audio service binder. After connecting it reconciles the service playlist with
     * the activity's, runs a pending resume, and rebuilds the options menu so go-to-current-track
     * shows correctly.
     */
    public static class AudioServiceConnection implements ServiceConnection {
        final Podcast17308 activity;

        public AudioServiceConnection(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder whose service is an AudioService, or these casts
            // throw ClassCastException.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.serviceBound = true;
            activity.serviceBindPending = false;
            if (null != activity.playlist && null != activity.audioService) {
                // An idle service gets this playlist. One holding the same playlist is adopted,
                // so the rows show the state the service keeps on it. A different one is left
                // alone.
                Playlist svcPlaylist = activity.audioService.getPlaylist();
                if (null == svcPlaylist || svcPlaylist.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(true);
                } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
                    activity.playlist = svcPlaylist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(true);
                    final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Runs the deferred pendingResume step in updateListAdapter now that audioService
                // exists.
                if (activity.pendingResume) {
                    activity.updateListAdapter(activity.getListView());
                }
            }
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flags are cleared, so startAudioService may bind again on the next onStart.
            activity.serviceBound = false;
            activity.serviceBindPending = false;
        }
    }

    /**
     * Receives the cache service binder, requests this activity's cache file, and gives the
     * adapter its status source so rows can show download state.
     */
    public static class AudioCacheConnection implements ServiceConnection {
        final Podcast17308 activity;

        public AudioCacheConnection(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBindPending = false;
            // Its LOADED broadcast starts the sync task in AudioCacheServiceReceiver.
            activity.audioCacheService.requestCache("Podcast17308_cache.dat");
            // Reactivates the playback service when it already holds this playlist.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.setActive(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (null != adapter) {
                adapter.setStatusSource(activity.audioCacheService);
            }
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            activity.audioCacheBound = false;
            activity.audioCacheBindPending = false;
            // Without a status source the rows stop showing cache state until the service connects
            // again.
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (null != adapter) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    // Blinks the time view on each ProgressTimer tick.
    public static class ProgressCallback implements Runnable {
        final Podcast17308 activity;

        public ProgressCallback(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            if (null != activity.timeCurrentView) {
                activity.timeCurrentView.setVisibility(
                        activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves progressBar to the service position, again every second while playing.
    public static class RefreshRunnable implements Runnable {
        final Podcast17308 activity;

        public RefreshRunnable(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            // Needs both the service and the progress bar. If either is missing, nothing runs and
            // nothing is reposted.
            if (null != activity.audioService && null != activity.progressBar) {
                final int position = activity.audioService.getPosition();
                if (null == activity.timeCurrentView) {
                    activity.timeCurrentView = (TextView) (activity.findViewById(R.id.time_current));
                }
                // A zero or negative position shows the bar at 0 and the text "0:00".
                if (position > 0) {
                    activity.progressBar.setProgress(position);
                    if (null != activity.timeCurrentView) {
                        activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    activity.progressBar.setProgress(0);
                    if (null != activity.timeCurrentView) {
                        activity.timeCurrentView.setText("0:00");
                    }
                }
                if (activity.audioService.isPlaying()) {
                    // The runnable reposts itself only while the service is playing, so a pause or
                    // stop ends the loop after one more update.
                    activity.progressBar.postDelayed(activity.refreshRunnable, 1000);
                }
            }
        }
    }

    /**
     * Clears showingTrackInfo, so a later state save no longer records the info dialog as open.
     */
    public static class InfoOkListener implements DialogInterface.OnClickListener {
        final Podcast17308 activity;

        public InfoOkListener(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * The same reset for a dismissal by back press or an outside tap.
     */
    public static class InfoCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17308 activity;

        public InfoCancelListener(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    // Cancelling the "getting track info" dialog stops the fetch behind it.
    public static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17308 activity;

        public ProgressCancelListener(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Only a running fetch is cancelled. Its fetch state is dropped and the progress
            // dialog removed so the next show builds a new one.
            if (null != activity.infoTask) {
                activity.infoTask.cancel(true);
                activity.infoTask = null;
                activity.infoItem = null;
                activity.removeDialog(DIALOG_PROGRESS);
            }
        }
    }

    /**
     * Runs on the handler thread. It replaces the progress dialog with the filled info dialog and
     * records by analytics whether the uri was a new one or matched lastBadHtml.
     */
    public static class ShowMetadataRunnable implements Runnable {
        final Podcast17308 activity;
        final AudioItem item;
        final LoadedTrack info;

        public ShowMetadataRunnable(Podcast17308 activity, AudioItem item, LoadedTrack info) {
            super();
            this.activity = activity;
            this.item = item;
            this.info = info;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_PROGRESS);
            activity.setTrackInfo(item, info);
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_INFO);
            // lastBadHtml may have just been set to this uri by MetadataCallback.onError, which
            // makes this report "Invalid 7.html".
            if (activity.hasNewBadHtml(item.getUri())) {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
            } else {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
            }
        }
    }

    // The asset could not be opened: only the item's own title and description are shown.
    public static class InfoErrorRunnable implements Runnable {
        final Podcast17308 activity;
        final AudioItem item;

        public InfoErrorRunnable(Podcast17308 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_PROGRESS);
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_INFO);
            Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runs when the progress dialog had no item to fetch. It removes the dialog and shows the
     * unable_to_get_track_info toast.
     */
    public static class NullItemRunnable implements Runnable {
        final Podcast17308 activity;

        public NullItemRunnable(Podcast17308 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted from onPrepareDialog so it runs after layout and applies the saved vertical scroll to
     * the info dialog.
     */
    public static class ScrollRunnable implements Runnable {
        final Podcast17308 activity;
        final ScrollView scrollView;

        public ScrollRunnable(Podcast17308 activity, ScrollView scrollView) {
            super();
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    // Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
    public static class MetadataCallback implements InfoLoadCallback {
        final Podcast17308 activity;
        final AudioItem item;

        public MetadataCallback(Podcast17308 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(final LoadedTrack track) {
            activity.showMetadata(item, track);
        }

        @Override
        public void onError(final String uri, final int reasonCode) {
            switch (reasonCode) {
                case -3:
                case -1:
                    // Remembering the uri makes hasNewBadHtml false for it, so the next info
                    // request for the same stream skips the network fetch.
                    activity.lastBadHtml = uri;
                    break;
                default:
                    break;
            }
            // Every error, whatever its code, still opens the info dialog with
            // LoadedTrack.empty(), which setTrackInfo treats as no server data.
            activity.showMetadata(item, LoadedTrack.empty());
        }
    }

    // Tags read from an asset or file; null metadata leaves artist, album and year empty.
    public static class TrackInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
        final Podcast17308 activity;
        final AudioItem item;

        public TrackInfoCallback(Podcast17308 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(final MediaMetadataInfo metadata) {
            // The fetch state is cleared first, so a state save after this does not record a
            // running fetch.
            activity.infoTask = null;
            activity.infoItem = null;
            activity.removeDialog(DIALOG_PROGRESS);
            activity.trackInfoTitle = item.getTitle();
            if (null != metadata) {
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
            activity.showDialog(DIALOG_INFO);
            Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
        }
    }
}

/*
 * Runs the podcast episode list screen: it shows the playlist, binds the audio playback service
 * and the audio cache service, and drives playback, downloads, ringtone setting and sharing from
 * buttons, the options menu and a per-row context menu. onCreate gets the playlist either straight
 * from resource arrays or by asking the playlist manager service to load or expand it; the answers
 * arrive in PlaylistManagerReceiver. onStart binds both services and registers four receivers, and
 * onStop saves the playlist, unbinds and unregisters in turn. The package-private fields
 * (playlist, audioService, audioCacheService, seekBar, the track* fields) are shared with those
 * receivers and with the nested helper classes, and each may be null depending on binding and
 * loading. Track info flows from the context menu to the DIALOG_GETTING_TRACK_INFO dialog, whose
 * onPrepareDialog starts a fetch; the callback then posts the DIALOG_TRACK_INFO dialog, which is
 * filled from the track* fields.
 */
package com.mivorio.dev295341.app292358;

import android.os.IBinder;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class Podcast17346 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost
{
    /**
     * Set from Playlist.isExpandable in onCreate and kept in the saved state; it decides whether
     * the playlist comes through the manager service and whether onStop saves it.
     */
    private boolean playlistExpandable = false;
    /**
     * The refresh menu item, non-null only after onCreateOptionsMenu has built a menu that keeps
     * it; the progress methods put the spinner on it.
     */
    private MenuItem refreshItem = null;
    /**
     * Records a spinner request made before refreshItem existed, so that onCreateOptionsMenu can
     * show the spinner once the item is built.
     */
    private boolean progressWhenReady = false;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu removes the refresh item unless it
     * is true.
     */
    private boolean needRefreshAction = false;
    /**
     * Shared with the receivers and the service connection; it is replaced when a load or
     * expansion finishes, and swapped for the service's own instance when both hold the same
     * playlist.
     */
    Playlist playlist;
    CacheSource cacheSource;
    /**
     * Kept so that onStop can cancel a running cache sync.
     */
    CacheStateSyncTask cacheLoadTask;
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String LIST_STATE = "listState";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * -1 means the action bar theme index has not been resolved yet; onCreate resolves it once.
     */
    int styleId = -1;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * True while the track info dialog should be showing; it is saved, cleared by the dialog's OK
     * and cancel listeners, and checked by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the sections of the track info dialog; they are saved and restored across
     * recreation, and an empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the track info text, read from the live view on save and reapplied after
     * layout by TrackInfoScrollRunnable.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and used again by onPrepareDialog and onSaveInstanceState to
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, so it is saved and
     * makes onCreate treat a details dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, held so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed with status -1 or -3; volatile so that a
     * write from another thread is visible to later reads.
     */
    volatile String lastHtml;
    private static ResourceLookup themeHelper = new ResourceLookup();
    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_NULL = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Static, so it is shared by every instance; it gates the download entries of the context menu
     * and is passed to the service's setActive on connect.
     */
    private static boolean downloadEnabled = true;
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Read from the preferences in each onStart.
     */
    private PlayMode playbackType = PlayMode.STREAM;
    private ImageView backgroundImage;
    /**
     * Last status line text, saved so that onCreate can show it again.
     */
    private String statusText;
    /**
     * Found lazily by setStatusText and dropped in playTrack and onStop so the next use looks it
     * up again.
     */
    private TextView trackTitleView;

    /**
     * Non-null only between onServiceConnected and onDestroy; serviceBound and bindingInProgress
     * together keep bindService from being called twice.
     */
    AudioService audioService;
    private Podcast17346$AudioServiceReceiver audioServiceReceiver;
    boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Set on connect; like its flags it mirrors the audio service binding, and many context-menu
     * actions fall back to intents while it is null.
     */
    AudioCacheService audioCacheService;
    private Podcast17346$AudioCacheServiceReceiver audioCacheReceiver;
    boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;

    /**
     * Used as menu group ids; the item id of each context menu entry carries the list position, so
     * onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_AUDIOITEM_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Each flag enables one context menu entry and is checked again when the entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Reset in onCreate; when set, updateList starts track 0 once the service is bound, and the
     * service connection calls updateList again for that purpose.
     */
    boolean pendingAutoPlay;
    /**
     * One Toast is reused so that repeated repeat-mode taps update its text instead of stacking
     * new toasts.
     */
    private Toast statusToast = null;

    boolean pendingFlag = false;

    /**
     * Sets the playlist item at index as ringtone, notification or alarm sound through
     * SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver. It needs mounted
     * external storage, refuses live streams, and refuses only the ringtone type on devices whose
     * phone type is PHONE_TYPE_NONE; each refusal is shown as a toast. mode must be one of the
     * three RingtoneManager types, because getSoundTypeName throws for any other value.
     */
    private void setAsSound(int index, int mode)
    {
        if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            Playlist pl = playlist;
            if(pl != null)
            {
                AudioItem item = null;
                // An index outside the playlist leaves item null and ends in the
                // could-not-get-item toast.
                if(pl.isValidIndex(index))
                    item = pl.getItem(index);
                if(item != null)
                {
                    if(item.getTrackType().isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean noPhoneRadio = false;
                        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        if(tm != null)
                        {
                            int phoneState = tm.getPhoneType();
                            if(phoneState == TelephonyManager.PHONE_TYPE_NONE)
                                noPhoneRadio = true;
                        }
                        // Notification and alarm sounds go ahead without a phone radio; only the
                        // ringtone type is blocked there.
                        if(!noPhoneRadio || mode != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent rsIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item itself and the playlist folder, so it can
                            // find asset tracks stored under that folder.
                            rsIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                            rsIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", pl.getFolder());
                            rsIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(rsIntent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current playlist in the list. The adapter is created once and later calls only
     * swap its playlist and status source. The saved scroll position is then restored, and a
     * pending autoplay is run when the service is bound.
     */
    void updateList(ListView listView)
    {
        if(listView != null)
        {
            if(getListAdapter() == null)
            {
                // A null audioCacheService is passed along as it is; PodcastCacheServiceConnection
                // sets the status source later.
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17346);
                setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if(audioCacheService != null)
                        adapter.setStatusSource(audioCacheService);
                }
            }
            // listIndex and listTop are written by saveListState; for example, index 7 with top
            // -12 scrolls row 7 to 12 pixels above the list's top edge.
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            int savedOffset = 0;
            int savedTop = 0;
            if(sharedPrefs != null)
            {
                savedOffset = sharedPrefs.getInt("listIndex", 0);
                savedTop = sharedPrefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(savedOffset, savedTop);
            }
            if(pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean selectedIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !selectedIsPlaying): a stopped service,
                // or a service paused on another playlist, starts this list at track 0, while a
                // service paused on this playlist is left paused.
                if(audioService.isStopped() || audioService.isPaused() && !selectedIsPlaying)
                    playTrack(0);
                // Cleared once the check has run, whether or not it played, so the autoplay
                // happens at most once.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Entry point for the fetch callbacks: it clears the pending fetch, which keeps
     * onSaveInstanceState from restarting it, and posts the dialog switch to the handler so that
     * it runs later on the main thread's queue.
     */
    void loadTrackInfo(AudioItem item, LoadedTrack contents)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        Handler localHandler = handler;
        if(localHandler != null)
            localHandler.post(new ShowTrackInfoRunnable(this, item, contents));
    }

    /**
     * Fills the track info fields for item. A real LoadedTrack (contents is compared by reference
     * with the empty sentinel) appends the song title after a blank line and builds a multi-line
     * stream block: online when the status is non-zero, then current/unique listeners, peak, max
     * and bitrate. Otherwise only the item title is used and the stream block is empty. Artist,
     * album and year are always cleared, so their sections stay hidden.
     */
    void setTrackInfo(AudioItem item, LoadedTrack contents)
    {
        if(contents != null && contents != LoadedTrack.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(contents.getSongTitle().length() > 0)
                trackTitle = item.getTitle() + lineSeparator + lineSeparator + contents.getSongTitle();
            else
                trackTitle = item.getTitle();
            trackShoutcast = new StringBuilder()
                    .append(contents.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(contents.getCurrentListeners()), Integer.valueOf(contents.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(contents.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(contents.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(contents.getBitrate())))
                    .toString();
        }
        else
        {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in the shared preference file that the repeat button reads back. A non-empty
     * status is shown in the reused toast; null shows nothing, which is how the options menu calls
     * it.
     */
    private void setRepeatMode(RepeatMode mode, String status)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously, so the next repeat-button tap reads the new mode.
                editor.commit();
            }
        }
        if(status != null && status.length() > 0)
        {
            if(status != null && status.length() > 0)
            {
                if(statusToast == null)
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if(statusToast != null)
                {
                    statusToast.setText(status);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * service's path for that URI exists on disk.
     */
    public boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedFilePath(uri)).exists();
    }

    /**
     * False for a null URI or for the URI last recorded as failing, which makes onPrepareDialog
     * skip a new fetch for that stream and show empty info instead.
     */
    boolean hasNewHtml(String newHtml)
    {
        return (newHtml != null && !newHtml.equals(lastHtml));
    }

    /**
     * Stores the text for saving and shows it in the track title view, looking that view up when
     * it has been dropped.
     */
    void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        TextView tv = trackTitleView;
        if(tv != null)
            tv.setText(text);
    }

    void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Selects index in the playlist and asks the audio service to play it. getListAdapter() must
     * already be set, since the item comes from the adapter while TRACK_INDEX refers to the
     * playlist, so both must list tracks in the same order. Nothing happens while the service is
     * unbound.
     */
    void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setActive(true);
            // The action string comes from the service itself, so the intent matches whichever
            // action the service answers to.
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast17346.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
            if(audioCacheService != null)
            {
                int resumePos = audioCacheService.getPosition(item.getUri());
                // Only a non-negative saved position is sent as SEEK_TO; 0 is sent too, so a
                // rewound track starts from its beginning.
                if(resumePos >= 0)
                {
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", resumePos);
                }
            }
            startService(intent);
            trackTitleView = null;
            // bindingInProgress is set first so that a startAudioService call before the
            // connection arrives does not bind a second time.
            if(!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Moves the bound service onto newPlaylist while keeping its playback context. When the
     * service's playlist is a different list altogether, the method returns and the service is
     * left untouched. For the same list, the service's current track is selected in newPlaylist:
     * the old index is reused when it still points at the service's current item, otherwise that
     * item is looked up by equality and then by URI. The player state is then copied, and finally
     * the service receives the new playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null)
            {
                Playlist.checkState();
                // The comparison is with the activity's current playlist field, not newPlaylist;
                // when the service already holds an identical playlist, the index remapping is
                // skipped and only the player state is copied.
                if(!oldPlaylist.isIdentical(playlist))
                {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track the service is on selected in the new playlist
                    int savedTrack = oldPlaylist.getCurrentIndex();
                    // Example: old index -1 and the service playing item X, which sits at index 2
                    // of the new list (found by URI), gives savedTrack 2.
                    if(savedTrack == -1 || !AudioItem.isSame(oldPlaylist.getItem(savedTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            savedTrack = newPlaylist.indexOf(currentItem);
                            if(savedTrack == -1)
                                savedTrack = newPlaylist.indexOfUri(currentItem.getUri());
                        }
                        else
                            savedTrack = -1;
                    }
                    // A track that was not found (-1) leaves the new playlist's own current index
                    // as it was.
                    if(newPlaylist.isValidIndex(savedTrack))
                        newPlaylist.setCurrentIndex(savedTrack);
                }
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Localized name of a RingtoneManager type for the refusal toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mode)
    {
        switch(mode)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + mode);
        }
    }

    /**
     * Asks the playlist manager to expand this podcast's playlist. A bare playlist carrying only
     * folder, modes and detail activity is published as the manager's current playlist, and the
     * intent carries the ids of the four track resource arrays plus the file to save to
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which reads the playlist from the same static slot.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast17346_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Podcast17346/podcast_playlist_292358_295341_17346").
                setExpandMode(ExpandMode.MANUAL).
                setShuffleMode(getShuffleMode()).
                setRepeatMode(RepeatMode.OFF).
                setDetailActivity("com.mivorio.dev295341.app292358.Podcast17346_Episode").build();
        if(newPlaylist != null)
        {
            // Published before startService so that the manager finds it when it handles the
            // intent.
            Podcast17346_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17346_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17346_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17346_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17346_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17346_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PlaylistManagerReceiver hides it on EXPANDED or on an
            // expansion error, or until onStop.
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // The list is redrawn with whatever playlist the screen already has.
            updateList(getListView());
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the bound service's, and falls back to SEQUENTIAL
     * when neither exists.
     */
    final ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.getShuffleMode();
            else
                if(audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its pixel offset for updateList to restore, plus the
     * playlist's player state and current track. For example, a first row scrolled 30 pixels up
     * stores listTop -30.
     */
    private void saveListState()
    {
        ListView listView = getListView();
        int pos = listView.getFirstVisiblePosition();
        View topChild = listView.getChildAt(0);
        int top = (topChild == null) ? 0 : topChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", pos);
                editor.putInt("listTop", top);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service holds the same
     * playlist; AudioServiceReceiver and the prev/next buttons branch on it.
     */
    final boolean isPlayingPlaylist()
    {
        boolean isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingPlaylist;
    }

    /**
     * Builds the plain-text share intent. While the service is prepared, the text is the
     * listening-to line for the now-playing text (skipped when it equals the no-track string)
     * followed by the current item's URI. Otherwise it is the playlist's current track through
     * buildTrackText. When everything is empty it falls back to listening to the activity title.
     */
    private Intent createShareIntent()
    {
        String shareText = "";
        if(audioService != null && audioService.isPrepared())
        {
            String trackName = audioService.getNowPlayingText();
            if(trackName != null && trackName.length() > 0)
            {
                String noTrackString = getString(R.string.no_track);
                if(!trackName.equals(noTrackString))
                    shareText = getString(R.string.listening_to, trackName);
            }
            AudioItem item = audioService.getCurrentItem();
            if(item != null)
            {
                if(shareText.length() > 0)
                    shareText += " ";
                shareText += item.getUri();
            }
        }
        else
        {
            Playlist pl = playlist;
            if(pl != null && pl.getCurrentIndex() != -1)
            {
                AudioItem item = playlist.getCurrentItem();
                shareText = buildTrackText(item);
            }
        }
        if(shareText.length() == 0)
        {
            String appName = ActionBarHelper.getActivityTitle(this, styleId);
            shareText = getString(R.string.listening_to, appName);
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return sendIntent;
    }

    /**
     * Shows the spinner on the refresh item, or records the request in progressWhenReady when the
     * menu is not built yet; onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress()
    {
        if(refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also clears a deferred request, so a menu built later shows no spinner.
     */
    final void hideRefreshProgress()
    {
        if(refreshItem != null)
            refreshItem.setActionView(null);
        progressWhenReady = false;
    }

    /**
     * Each call replaces cacheLoadTask with a fresh task; a task that is already running is not
     * cancelled here.
     */
    void startCacheLoadTask()
    {
        cacheLoadTask = new CacheStateSyncTask(this);
        if(cacheLoadTask != null)
            cacheLoadTask.execute();
    }

    /**
     * The intent carries only the file name; the playlist itself is published through the
     * manager's static current playlist just before the service is started.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.SAVE", null, this, Podcast17346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17346_playlist.json");
        Podcast17346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service unless it is already bound or being bound; both flags are cleared
     * again by the connection callbacks and by onStop.
     */
    final void startAudioService()
    {
        if(!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * One connection object each is reused for every bind and unbind, which unbindService needs in
     * order to match the earlier bindService.
     */
    private ServiceConnection audioServiceConnection = new PodcastServiceConnection(this);
    private ServiceConnection audioCacheConnection = new PodcastCacheServiceConnection(this);

    private Podcast17346$SetRingtoneReceiver setRingtoneReceiver;

    private Podcast17346$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * A ProgressTimer whose tick blinks the elapsed-time text through ProgressTimerCallback.
     */
    private ProgressTimer trackInfoCallback = new ProgressTimer(new ProgressTimerCallback(this));
    /**
     * Rotation of the default display, recorded in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat boxes. Play, pause and stop go to
     * the service as intents and need it bound. Previous and next go to the service only when it
     * plays this playlist; otherwise they just move the playlist's selection and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int viewId = v.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast17346.this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17346");
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast17346.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast17346.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev)
            {
                // When the service is not on this list, only the selection moves and nothing
                // starts playing.
                if(isPlayingPlaylist())
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast17346.this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                        if(baseAdapter != null)
                            baseAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast17346.this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(TrackAdvance.MANUAL);
                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                        if(baseAdapter != null)
                            baseAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle_box)
            {
                ShuffleMode currentMode = getShuffleMode();
                String status;
                if(currentMode == ShuffleMode.SEQUENTIAL)
                {
                    currentMode = ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    currentMode = ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(viewId == R.id.indicator_repeat_box)
            {
                // The current mode is read back from the preference that setRepeatMode writes,
                // defaulting to OFF when none is stored.
                SharedPreferences repeatPrefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
                RepeatMode currentMode = RepeatMode.valueOf(repeatPrefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
                String status;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                // step; for example, a stored ALL_TRACKS becomes OFF with the repeat-is-off
                // message.
                switch(currentMode)
                {
                    case OFF:
                        currentMode = RepeatMode.ONE_TRACK;
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(currentMode, status);
                        break;
                    case ONE_TRACK:
                        currentMode = RepeatMode.ALL_TRACKS;
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(currentMode, status);
                        break;
                    case ALL_TRACKS:
                        currentMode = RepeatMode.OFF;
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(currentMode, status);
                        break;
                }
            }
        }
    }

    /**
     * Runs the chosen context menu entry. The item id holds the list position and listOffset turns
     * it into a playlist index, the same mapping onCreateContextMenu uses; the group id selects
     * the action. For example, group 12 with id 3 downloads playlist item 3 + listOffset. Unknown
     * groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean retVal;
        int menuItemIndex = item.getItemId();
        if(menuItemIndex != -1)
        {
            int listItemIndex = menuItemIndex;
            listItemIndex += listOffset;
            int groupId = item.getGroupId();
            switch(groupId)
            {
                case CONTEXT_MENU_RINGTONE:
                    // Each flag is checked again here, so a disabled entry does nothing even when
                    // chosen.
                    if(ringtoneMenuEnabled)
                        setAsSound(listItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if(notificationMenuEnabled)
                        setAsSound(listItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    if(alarmMenuEnabled)
                        setAsSound(listItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case CONTEXT_MENU_SHARE:
                    if(shareContextEnabled)
                    {
                        Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(listItemIndex);
                            if(item1 != null)
                            {
                                String shareText = buildTrackText(item1);
                                // buildTrackText wraps even an empty track in the listening-to
                                // string, so this fallback only applies when that wrapped text is
                                // empty.
                                if(shareText.length() == 0)
                                {
                                    String appName = ActionBarHelper.getActivityTitle(this, styleId);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_MENU_AUDIOITEM_INFO:
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(listItemIndex);
                        if(item1 != null)
                        {
                            item1.getTrackType().isLiveStream();
                            trackInfoItem = item1;
                            // The progress dialog's onPrepareDialog reads trackInfoItem and starts
                            // the fetch, so the item must be set before showDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(listItemIndex);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17346");
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(listItemIndex);
                        // Only remote, non-live items can be downloaded; anything else is ignored
                        // silently.
                        if(item1 != null && item1.isRemote() && !item1.getTrackType().isLiveStream())
                        {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with AUTOPLAY true, and
                            // AudioCacheServiceReceiver starts playback when DOWNLOADED or
                            // ALREADY_IN_CACHE arrives.
                            if(audioCacheService != null)
                                audioCacheService.download(item1.getUri(), false, true);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, Podcast17346.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item1.getUri());
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17346");
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(listItemIndex);
                        if(item1 != null && item1.isRemote() && !item1.getTrackType().isLiveStream())
                        {
                            if(audioCacheService != null)
                                audioCacheService.download(item1.getUri(), false, false);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, Podcast17346.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item1.getUri());
                                // AUTOPLAY false: the finished download only updates the list.
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if(playlist != null)
                    {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if(audioCacheService != null)
                        {
                            AudioItem item1 = playlist.getItem(listItemIndex);
                            if(item1 != null)
                            {
                                audioCacheService.cancelDownload(item1.getUri());
                            }
                        }
                    }
                    break;
                // Streaming plays the remote track through the same path as Play.
                case CONTEXT_MENU_STREAM:
                    playTrack(listItemIndex);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17346");
                    break;
                case CONTEXT_MENU_PAUSE:
                    if(audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track; a stale menu on another row does
                        // nothing.
                        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isPlayingItem)
                            isPlayingItem = playlist.isCurrentIndex(listItemIndex);
                        if(isPlayingItem)
                        {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Podcast17346.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if(audioService != null && playlist != null)
                    {
                        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isPlayingItem)
                            isPlayingItem = playlist.isCurrentIndex(listItemIndex);
                        if(isPlayingItem)
                        {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, Podcast17346.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_REWIND:
                    boolean refreshListAdapter = false;
                    if(audioService != null && playlist != null)
                    {
                        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isPlayingItem)
                            isPlayingItem = playlist.isCurrentIndex(listItemIndex);
                        // The playing item is sought to 0 and its saved cache position reset; any
                        // other item only has its saved position reset, which needs the cache
                        // service bound.
                        if(isPlayingItem)
                        {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUri(listItemIndex), 0);
                            }
                            refreshListAdapter = true;
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUri(listItemIndex), 0);
                                refreshListAdapter = true;
                            }
                        }
                        // The redraw makes the row show the cleared position.
                        if(refreshListAdapter)
                        {
                            BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                            if(baseAdapter != null)
                                baseAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(listItemIndex);
                        if(item1 != null)
                        {
                            // The DELETED broadcast that follows shows the deleted-file toast when
                            // the URI is in this playlist.
                            if(audioCacheService != null)
                                audioCacheService.delete(item1.getUri());
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, Podcast17346.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item1.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns at once, bypassing retVal.
                    return super.onContextItemSelected(item);
            }
            retVal = true;
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Added to list positions to get playlist indices in onCreateContextMenu,
     * onContextItemSelected and onListItemClick, which must all agree on it.
     */
    private int listOffset;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The steps below rely on setContentView having run first, since they look up views in
        // R.layout.audio_list.
        Analytics.init(this);

        if(styleId == -1)
        {
            styleId = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            ActionBarHelper.setHomeButton(actionBar, false, themeHelper.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, styleId);
        }

        ListView listView = getListView();

        // Long-press on a row now builds the menu in onCreateContextMenu, whose menuInfo cast
        // depends on this list registration.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17346_background_image);
        View frostingView = findViewById(R.id.background_frosting);
        if(frostingView != null)
            frostingView.setBackgroundColor(0x7F333333);

        boolean showingDetailsDialog = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            // A track info dialog, or a fetch still pending (trackInfoItem), counts as a details
            // dialog being restored.
            showingDetailsDialog = showingTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            String message = "got mLastBad7Html: " + lastHtml;
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(trackInfoItem != null)
                showingDetailsDialog = true;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is written to the title view right away.
            if(statusText != null)
            {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingAutoPlay = false;
        // While the manager is already loading, for example after a rotation, no second load is
        // started; its broadcast updates this new instance instead.
        if(!Podcast17346_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17346_track_types, R.array.Podcast17346_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;

                long loadIfOlderThan = 0l;
                // A restored dialog passes 0 as the maximum age; otherwise 86,400,000 ms, which is
                // 24 hours.
                if(!showingTrackInfo && !showingDetailsDialog)
                    loadIfOlderThan = 86400000L;
                Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.LOAD", null, Podcast17346.this, Podcast17346_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17346_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThan);
                startService(intent);
            }
            else
            {
                // A non-expandable playlist is built straight from the four track resource arrays
                // and shown at once, with no manager service involved.
                playlist = new PlaylistBuilder(this).setFolder("Podcast17346/podcast_playlist_292358_295341_17346").
                        setTracks(this, R.array.Podcast17346_track_files, R.array.Podcast17346_track_titles, R.array.Podcast17346_track_descriptions, R.array.Podcast17346_track_types).
                        setExpandMode(ExpandMode.MANUAL).
                        setShuffleMode(getShuffleMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setDetailActivity("com.mivorio.dev295341.app292358.Podcast17346_Episode").build();
                updateList(listView);
            }
        }
        else
        {
            // With a saved bundle, playlistExpandable and needRefreshAction were already restored
            // above.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17346_track_types, R.array.Podcast17346_track_files);
                if(playlistExpandable)
                {
                    needRefreshAction = true;
                }
            }
            // An expansion still running shows the spinner, deferred until the menu exists.
            if(Podcast17346_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.setupLayout(this, (LinearLayout)findViewById(R.id.contentLayout));

        BannerHelper.setup(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the context menu for one row. A remote, non-live track that is not cached gets
     * download, cancel, stream, pause, stop and rewind entries according to its cache status. Any
     * other track gets play, pause, stop, rewind and delete entries according to the playlist's
     * player state. Every entry uses the raw list position as its item id and its action as the
     * group. Only share (and the title) appears while the cache service is unbound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int listItemIndex = info.position;
        listItemIndex += listOffset;
        // An index outside the playlist adds nothing at all, not even a title or share.
        if(playlist != null && playlist.isValidIndex(listItemIndex))
        {
            AudioItem pItem = playlist.getItem(listItemIndex);
            if(pItem != null)
                menu.setHeaderTitle(pItem.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(audioCacheService != null)
            {
                if(pItem != null && pItem.isRemote() && !pItem.isLiveStream() && !audioCacheService.isCached(pItem.getUri()))
                {
                    if(downloadEnabled)
                    {
                        String audioUri = pItem.getUri();
                        boolean canDownload = false;
                        if(audioCacheService != null)
                        {
                            CacheStatus cacheStatus = audioCacheService.getStatus(audioUri);
                            // Download is offered only for tracks that are not queued,
                            // downloading, downloaded or playing; download-and-play is
                            // additionally hidden while the track streams.
                            canDownload = cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
                                    && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
                        }
                        if(canDownload)
                        {
                            if(audioCacheService.getStatus(pItem.getUri()) != CacheStatus.STREAMING)
                            {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, info.position, android.view.Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, info.position, android.view.Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancelDownload = false;
                    // Cancel appears only during an active download.
                    if(audioCacheService != null && audioCacheService.getStatus(pItem.getUri()) == CacheStatus.DOWNLOADING)
                    {
                        canCancelDownload = true;
                    }
                    if(canCancelDownload)
                    {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, info.position, android.view.Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if(audioCacheService != null)
                    {
                        CacheStatus cacheStatus = audioCacheService.getStatus(pItem.getUri());
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING
                                && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
                    }
                    if(canStream)
                    {
                        menu.add(CONTEXT_MENU_STREAM, info.position, android.view.Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean isPlayingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listItemIndex);
                    // Pause needs the service actually playing this row; stop also allows paused,
                    // and rewind additionally needs a position above 0.
                    if(isPlayingItem && audioService.isPlaying())
                        menu.add(CONTEXT_MENU_PAUSE, info.position, android.view.Menu.NONE, R.string.audio_context_menu_pause);
                    if(isPlayingItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXT_MENU_STOP, info.position, android.view.Menu.NONE, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(CONTEXT_MENU_REWIND, info.position, android.view.Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(audioCacheService.getPosition(pItem.getUri()) > 0)
                    {
                        menu.add(CONTEXT_MENU_REWIND, info.position, android.view.Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isPlayingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listItemIndex);
                    PlayerState playerState = playlist.getPlayerState();
                    // Play is shown unless this row is the current track and the playlist's state
                    // is Playing.
                    boolean canPlay = (!isPlayingItem || (playerState != PlayerState.Playing));
                    if(canPlay)
                    {
                        menu.add(CONTEXT_MENU_PLAY, info.position, android.view.Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if(isPlayingItem)
                    {
                        // In this branch the playlist's player state (copied from the service in
                        // syncServicePlaylist) decides: Preparing also allows pause, and anything
                        // but Stopped allows stop.
                        if(playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
                        {
                            menu.add(CONTEXT_MENU_PAUSE, info.position, android.view.Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if(playerState != PlayerState.Stopped)
                        {
                            menu.add(CONTEXT_MENU_STOP, info.position, android.view.Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(CONTEXT_MENU_REWIND, info.position, android.view.Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(audioCacheService.getPosition(pItem.getUri()) > 0)
                    {
                        menu.add(CONTEXT_MENU_REWIND, info.position, android.view.Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks already in the cache.
                    if(pItem != null && audioCacheService.isCached(pItem.getUri()))
                    {
                        menu.add(CONTEXT_MENU_DELETE, info.position, android.view.Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareContextEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, info.position, android.view.Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the managed dialogs once per id; their content is filled each time in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_NULL:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // the text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(Podcast17346.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch behind it.
                pd.setOnCancelListener(new GettingTrackInfoCancelListener(this));
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share provider gets an intent built now, so its text reflects
     * the moment the menu was built until invalidateOptionsMenu rebuilds it. The refresh item is
     * kept only for expandable playlists, and a spinner requested earlier is shown on it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent sendIntent = createShareIntent();
                    shareActionProvider.setShareIntent(sendIntent);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The common items are added after the share handling and before the refresh lookup.
        ActionBarHelper.addCommonMenuItems(inflater, menu);
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a pending track info fetch, clears the audio service reference, and releases the
        // background image's drawables so the bitmap is no longer held by this view.
        LifecycleTracker.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Later callbacks that check audioService then see null; unbinding itself already happened
        // in onStop.
        this.audioService = null;

        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row, handing the playlist over through the manager's
     * static current playlist and the index through TRACK_INDEX.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int listItemIndex = position;
        listItemIndex += listOffset;
        if(listItemIndex >= 0)
        {
            Intent intent = new Intent(this, Podcast17346_Episode.class);
            // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", listItemIndex);
            Podcast17346_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleTracker.runTask(Podcast17346.this, new StartActivityTask(Podcast17346.this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles options menu items; anything not handled here goes to ActionBarHelper and then to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved first so that updateList can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast17346");
                Analytics.sendEventAll("Podcast", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    handled = false;
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    // Repeat items from the menu apply only with a playlist loaded and show no
                    // toast, since status is null.
                    if(playlist != null)
                        setRepeatMode(repeatMode, null);
                    else
                        handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    if(playlist != null)
                        setRepeatMode(repeatMode, null);
                    else
                        handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    if(playlist != null)
                        setRepeatMode(repeatMode, null);
                    else
                        handled = false;
                    break;
                }
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast17346.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                {
                    Intent shareIntent = createShareIntent();
                    startActivity(shareIntent);
                    break;
                }
            case R.id.goto_current_track:
            {
                boolean playingPlaylist = false;
                int currentTrack = -1;
                // Without the service on this playlist, or without a current track, only the
                // no-current-track toast appears; onPrepareOptionsMenu hides this item in those
                // same cases.
                if(playlist != null && audioService != null)
                {
                    playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if(playlist == null || !playingPlaylist || currentTrack == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, Podcast17346_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast17346_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                break;
            }
            default:
                handled = false;
        }
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so that the next updateList can restore it.
     */
    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);

        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before each showing. For the track info dialog, each optional
     * section (artist, album, year, stream info, description) is shown with its heading and
     * divider only when its text is non-empty. For the progress dialog, the info fetch is started
     * here, so a progress dialog restored after recreation restarts the fetch for the saved
     * trackInfoItem. The null dialog is prepared by DialogFactory.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            String audioTitle;
            TextView textView;
            View lineView;
            View headerView;
            // Fields are applied only while the dialog is meant to show and the view has been
            // built by onCreateDialog.
            if(showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    audioTitle = trackTitle;
                    if(audioTitle != null && audioTitle.length() > 0)
                        textView.setText(trackTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                audioTitle = trackArtist;
                if(audioTitle != null && audioTitle.length() > 0)
                {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                audioTitle = trackAlbum;
                if(audioTitle != null && audioTitle.length() > 0)
                {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                audioTitle = trackYear;
                if(audioTitle != null && audioTitle.length() > 0)
                {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                audioTitle = trackShoutcast;
                if(audioTitle != null && audioTitle.length() > 0)
                {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                audioTitle = trackDescription;
                if(audioTitle != null && audioTitle.length() > 0)
                {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                    }
                }
                else
                {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = trackInfoItem;
            if(item != null)
            {
                // Live streams fetch stream metadata unless the URI is the one that failed last;
                // in that case the dialog goes straight to empty info.
                if(item.getTrackType().isLiveStream())
                {
                    if(hasNewHtml(item.getUri()))
                    {
                        trackInfoItem = item;
                        StreamMetadataCallback fetchCallback = new StreamMetadataCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(fetchCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.getUri());
                    }
                    else
                    {
                        loadTrackInfo(item, LoadedTrack.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    TrackMetadataCallback infoCallback = new TrackMetadataCallback(this, item);
                    // Non-asset tracks read their tags through CacheMetadataTask by URI; bundled
                    // assets are opened as file descriptors.
                    if(!item.isAsset())
                    {
                        CacheMetadataTask htmlTask =
                                new CacheMetadataTask(infoCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.getUri());
                    }
                    else
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor afd;
                        try
                        {
                            String trackFile = item.getUri();
                            String assetFolder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder F and URI a.mp3 open asset F/a.mp3; with no folder,
                            // or an empty one, the URI is used as it is.
                            if(assetFolder != null && !"".equals(assetFolder))
                                trackFile = assetFolder + "/" + trackFile;
                            afd = getAssets().openFd(trackFile);
                            assetTask.execute(afd);
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Handler localHandler = handler;
                            if(localHandler != null)
                                localHandler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    }
                }
            }
            else
            {
                // A restored progress dialog without a saved item cannot fetch anything, so the
                // dialog is removed and a toast shown.
                Handler localHandler = handler;
                if(localHandler != null)
                    localHandler.post(new MissingTrackInfoRunnable(this));
                Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if(id == DIALOG_NULL)
        {
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and it has a current
     * track, matching the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                item.setVisible(playingPlaylist && currentTrack != -1);
            }
            else
                item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stored here; onResume applies it once the list exists.
        listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(listState != null)
        {
            // Cleared after use so later resumes do not jump back to the old scroll position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending fetch item, the failed-stream URI, the track info
     * fields and flags, the spinner and refresh flags, and the status text, all of which onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        AudioItem item = trackInfoItem;
        if(item != null)
            outState.putParcelable(GETTING_TRACK_INFO, item);
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), styleId);

        // startAudioService binds only when no bind is in place or pending, so repeated starts do
        // not bind twice.
        playbackType = PodcastPreferences.getPlayMode(this);
        startAudioService();

        // The cache service is bound with its own pair of flags; the connection requests this
        // screen's cache file on connect.
        if(!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so start/stop cycles never register the same receiver twice.
        if(audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast17346$AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, filter);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17346$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast17346$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast17346$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        Analytics.trackScreen(this, "Podcast");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are saved on stop, and not while a save is already in
        // progress.
        if(playlistExpandable)
        {
            if(!Podcast17346_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if(cacheLoadTask != null)
        {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // A pending bind is unbound too, because the connection was registered when bindService
        // was called.
        if(serviceBound || bindingInProgress)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // The adapter is detached from the cache service before unbinding it, so rows stop reading
        // status from an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if(adapter != null)
            adapter.setStatusSource((CacheSource)null);

        if(audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if(audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so that receivers and runnables that fire after stop find null and skip their
        // view updates.
        trackTitleView = null;
        seekBar = null;

        // Also clears a deferred spinner request.
        hideRefreshProgress();
        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    /**
     * Found lazily by setCurrentTimeText and PodcastUpdateRunnable; blinked by
     * ProgressTimerCallback.
     */
    TextView timeCurrentView;

    /**
     * Nulled in onStop; AudioServiceReceiver and PodcastUpdateRunnable check it before use.
     */
    SeekBar seekBar;

    /**
     * Builds the listening-to text for one item. With a title the text is the title, then an
     * optional parenthesised part holding artist, album and a short date in that order, each
     * joined with commas, then a space and the URI. Example: title Ep 5, artist Ann, no album or
     * date, URI u gives listening-to "Ep 5 (Ann) u". Without a title only the URI is used, and a
     * null item gives an empty track text, still wrapped in the listening-to string.
     */
    private String buildTrackText(AudioItem item)
    {
        String trackText = "";
        if(item != null)
        {
            String stringFileName = item.getTitle();
            if(stringFileName != null && stringFileName.length() > 0)
            {
                trackText = stringFileName;
                String itemArtist = item.getArtist();
                String itemAlbum = item.getAlbum();
                String albumYear = item.getDate();
                boolean hasArtist = false;
                if(itemArtist != null && itemArtist.length() > 0)
                    hasArtist = true;
                boolean hasAlbum = false;
                if(itemAlbum != null && itemAlbum.length() > 0)
                    hasAlbum = true;
                boolean hasYear = false;
                if(albumYear != null && albumYear.length() > 0)
                    hasYear = true;
                // The parentheses appear only when at least one of artist, album or date is
                // present.
                if(hasArtist || hasAlbum || hasYear)
                {
                    trackText += " (";
                    if(hasArtist)
                    {
                        trackText += itemArtist;
                        if(hasAlbum)
                        {
                            trackText += ", ";
                            trackText += itemAlbum;
                        }
                        if(hasYear)
                        {
                            trackText += ", ";
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale.
                            String fYear = DateUtils.formatDateTime(this, DateParser.parse(albumYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackText += fYear;
                        }
                    }
                    else if(hasAlbum)
                    {
                        trackText += itemAlbum;
                        if(hasYear)
                        {
                            trackText += ", ";
                            String fYear = DateUtils.formatDateTime(this, DateParser.parse(albumYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackText += fYear;
                        }
                    }
                    else if(hasYear)
                    {
                        String fYear = DateUtils.formatDateTime(this, DateParser.parse(albumYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        trackText += fYear;
                    }
                    trackText += ")";
                }
                // The title is non-empty in this branch, so the space before the URI is always
                // added.
                if(trackText.length() > 0)
                    trackText += " ";
                trackText += item.getUri();
            }
            else
            {
                stringFileName = item.getUri();
                if(stringFileName != null && stringFileName.length() > 0)
                {
                    trackText = item.getUri();
                }
                else
                    trackText = "";
            }
        }
        String fullText = getString(R.string.listening_to, trackText);
        return fullText;
    }

    /**
     * A single instance is kept so that it can repost itself with postDelayed every second while
     * the service plays.
     */
    Runnable updateRunnable = new PodcastUpdateRunnable(this);

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }

    /**
     * Returns the list currently shown, which is null until a playlist has been built or loaded
     * and is replaced when a load finishes or the service connects.
     */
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
     * Takes the service's playlist when it holds the same one, or hands it this playlist when it
     * holds none; a different non-empty service playlist is left alone.
     */
    static final class PodcastServiceConnection implements ServiceConnection {
        final Podcast17346 activity;

        PodcastServiceConnection(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder wrapping an AudioService; any other
            // binder makes this cast throw.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.serviceBound = true;
            activity.bindingInProgress = false;
            if (activity.playlist != null && activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(downloadEnabled);
                }
                else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means later index and state changes made by
                    // either side are seen by both.
                    activity.playlist = servicePlaylist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(downloadEnabled);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay could not run in onCreate without the service, so updateList
                // is run again now that audioService is set.
                if (activity.pendingAutoPlay) {
                    activity.updateList(activity.getListView());
                }
            }
            // Rebuilds the menu so that go-to-current-track and the share intent reflect the bound
            // service.
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService itself is kept; only the flags are cleared, so the next
            // startAudioService binds again.
            activity.serviceBound = false;
            activity.bindingInProgress = false;
        }
    }

    /**
     * Loads this podcast's cache file; its LOADED broadcast starts the sync task. While bound,
     * the rows read their status from the cache service.
     */
    static final class PodcastCacheServiceConnection implements ServiceConnection {
        final Podcast17346 activity;

        PodcastCacheServiceConnection(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBinding = false;
            // Only this screen's cache file is requested; the LOADED broadcast for that exact file
            // name starts the sync task in AudioCacheServiceReceiver.
            activity.audioCacheService.requestCache("Podcast17346_cache.dat");
            // isPlayingPlaylist guarantees audioService is non-null before it is used.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource(activity.audioCacheService);
            }
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheBound = false;
            activity.audioCacheBinding = false;
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    /**
     * Blinks the elapsed-time text on each ProgressTimer tick.
     */
    static final class ProgressTimerCallback implements Runnable {
        final Podcast17346 activity;

        ProgressTimerCallback(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Each tick flips the text between VISIBLE and INVISIBLE, so two ticks return it to
            // where it started.
            if (activity.timeCurrentView != null) {
                activity.timeCurrentView.setVisibility(
                        activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Moves the seek bar to the service position, again every second while playing.
     */
    static final class PodcastUpdateRunnable implements Runnable {
        final Podcast17346 activity;

        PodcastUpdateRunnable(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Nothing is done, and the loop stops, while the service is unbound or the seek bar
            // was dropped in onStop.
            if (activity.audioService != null && activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                if (activity.timeCurrentView == null) {
                    activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
                }
                // A position of -1 shows as 0:00.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
                else {
                    activity.seekBar.setProgress(0);
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText("0:00");
                    }
                }
                // Reposts itself only while playing; after a pause or stop, something else must
                // post updateRunnable again to restart the updates.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.updateRunnable, 1000);
                }
            }
        }
    }

    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Podcast17346 activity;

        TrackInfoOkListener(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag keeps the dialog from being refilled or restored after it was
            // dismissed.
            activity.showingTrackInfo = false;
        }
    }

    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17346 activity;

        TrackInfoCancelListener(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog stops the fetch behind it.
     */
    static final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Podcast17346 activity;

        GettingTrackInfoCancelListener(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Without a running task, cancelling leaves the state alone.
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                // removeDialog discards the managed dialog, so the next showDialog builds it again
                // and onPrepareDialog starts a fresh fetch.
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Podcast17346 activity;
        final AudioItem item;
        final LoadedTrack track;

        ShowTrackInfoRunnable(Podcast17346 activity, AudioItem item, LoadedTrack track) {
            this.activity = activity;
            this.item = item;
            this.track = track;
        }

        /**
         * Order matters: the progress dialog is removed and the fields and flag are set before
         * showDialog, because onPrepareDialog fills the view from them.
         */
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.setTrackInfo(item, track);
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
            // hasNewHtml is checked after the fetch, so a stream whose failure was just recorded
            // is logged as invalid.
            if (activity.hasNewHtml(item.getUri())) {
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
    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast17346 activity;
        final AudioItem item;

        TrackInfoErrorRunnable(Podcast17346 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Same sequence as ShowTrackInfoRunnable, but the fields are set directly, with empty
            // metadata.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackTitle = item.getTitle();
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.getDescription();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
            Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    static final class MissingTrackInfoRunnable implements Runnable {
        final Podcast17346 activity;

        MissingTrackInfoRunnable(Podcast17346 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Runs when the progress dialog had no item to fetch.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    static final class TrackInfoScrollRunnable implements Runnable {
        final Podcast17346 activity;
        final ScrollView scrollView;

        TrackInfoScrollRunnable(Podcast17346 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            // Reapplies the offset saved in onSaveInstanceState.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Stream server status for a live stream. Error codes -1 and -3 mark the URI as a bad 7.html.
     */
    static final class StreamMetadataCallback implements InfoLoadCallback {
        final Podcast17346 activity;
        final AudioItem item;

        StreamMetadataCallback(Podcast17346 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(LoadedTrack track) {
            activity.loadTrackInfo(item, track);
        }

        @Override
        public void onError(String url, int status) {
            switch (status) {
            case -3:
            case -1:
                // Recording the URI makes hasNewHtml false for it, so the next info request for
                // this stream skips the fetch and shows empty info.
                activity.lastHtml = url;
                break;
            default:
                break;
            }
            // Other error codes just show empty info and allow a retry next time.
            activity.loadTrackInfo(item, LoadedTrack.empty());
        }
    }

    /**
     * Tags read from an asset or file; null metadata leaves artist, album and year empty.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Podcast17346 activity;
        final AudioItem item;

        TrackMetadataCallback(Podcast17346 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(MediaMetadataInfo metadata) {
            // Clearing the pending fetch keeps onSaveInstanceState from saving it and restarting
            // it after recreation.
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackTitle = item.getTitle();
            if (metadata != null) {
                activity.trackArtist = metadata.getArtist();
                activity.trackAlbum = metadata.getAlbum();
                activity.trackYear = metadata.getYear();
            }
            else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            activity.trackDescription = item.getDescription();
            activity.showingTrackInfo = true;
            // Shown only after the fields are set, because onPrepareDialog reads them.
            activity.showDialog(DIALOG_TRACK_INFO);
            Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
        }
    }
}

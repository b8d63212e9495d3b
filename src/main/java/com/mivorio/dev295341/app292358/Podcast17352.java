/*
 * Shows a podcast's episode list and lets the user play, stream, download, delete, share and
 * inspect episodes from list clicks, a context menu, on-screen buttons and the action bar.
 * Playback runs in AudioService and downloads in AudioCacheService. onStart binds both through
 * PlaybackConnection and CacheConnection and registers four broadcast receivers, and onStop
 * unbinds and unregisters them. The playlist is either built at once from resource arrays or
 * loaded and expanded by Podcast17352_PlaylistManager, which hands it over through its static
 * current-playlist slot plus a broadcast. Playlist, service references and track-info fields are
 * package-private so the receivers and nested callbacks update them directly.
 */
package com.mivorio.dev295341.app292358;

import com.actionbarsherlock.widget.ShareActionProvider;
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

import java.io.File;
import java.io.IOException;

/**
 * The receivers, service connections and nested callbacks all hold this activity and change its
 * package-private state; CacheStateSyncTask is constructed with it as its host.
 */
public class Podcast17352
        extends SherlockListActivity
        implements View.OnClickListener, CacheSyncHost {

    /**
     * Context-menu group ids: onCreateContextMenu passes one of these as the group and the adapter
     * position as the item id, and onContextItemSelected switches on the group. Groups 1 to 4 and
     * 6 appear there as bare numbers, so new constants must not reuse those values.
     */
    private static final int DOWNLOAD_MENU = 11;
    private static final int DOWNLOAD_AND_STREAM_MENU = 12;
    private static final int STOP_DOWNLOAD_MENU = 13;
    private static final int STREAM_MENU = 14;
    private static final int START_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int PLAYER_STOP_MENU = 17;
    private static final int REWIND_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * Static, so shared by every instance: it enables the download entries in the context menu and
     * is also the flag PlaybackConnection passes to AudioService.setActive.
     */
    private static boolean showDownloadOption = true;

    /**
     * Used in onCreate to find the home-button drawable by resource name.
     */
    private static ResourceLookup resourceHelper = new ResourceLookup();

    /**
     * A value of -1 means the theme is not resolved yet; onCreate fills it once, and onStart, the
     * share fallback text and the menu helpers reuse it.
     */
    int themeStyle = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode sourceType = PlayMode.STREAM;

    /**
     * Controller for the audio player.
     */
    AudioService audioService;

    /**
     * Flag indicating whether we have called bind on the service.
     */
    boolean serviceBound = false;

    /**
     * Flag set when bindService has been called to prevent starting the service twice.
     */
    private boolean bindingRequested = false;

    CacheSource adapterListener;

    /**
     * Gate, in order, the ringtone, notification-sound and alarm actions of context-menu groups 1,
     * 2 and 3; shareEnabled gates both adding the share entry and handling it.
     */
    private boolean playEnabled = false;
    private boolean downloadEnabled = false;
    private boolean streamEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of giving it a
     * ShareActionProvider.
     */
    private boolean shareMenuVisible = false;

    /**
     * Created when the activity is constructed, which Android does on the main thread, so
     * runnables posted from metadata callbacks change dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sub-title text.
     */
    private String statusText;

    /**
     * Contains all the information we need about our track list.
     */
    Playlist playlist;

    /**
     * Set by CacheConnection once bound and null before that; most cache actions then fall back to
     * sending intents to AudioCacheService.
     */
    AudioCacheService audioCacheService;

    /**
     * Flag indicating if the share action in the action bar is visible.
     */
    boolean shareVisible = false;

    /**
     * Looked up lazily by whichever of the position receiver, ScrollRunnable or ProgressCallback
     * needs it first; seekBar is cleared in onStop, and while it is null no position update
     * reaches the screen.
     */
    TextView currentTimeView;
    SeekBar seekBar;

    /**
     * Released in onDestroy by clearing both drawables.
     */
    private ImageView backgroundImage;

    /**
     * Audio item whose track info is being loaded.
     */
    AudioItem trackInfoItem;
    /**
     * Flag indicating that the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * Metadata task started by onPrepareDialog for dialog 3; each completion path clears it, and
     * onDestroy cancels it if still running.
     */
    TrackInfoTask pendingTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Cached lookup for setStatusText; playTrack and onStop reset it to null so the next status
     * update finds the view again.
     */
    private TextView titleView;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -1 or -3; isNewTrack
     * compares against it so that stream is not fetched again, and it survives recreation under
     * the saved key LastBad7Html. Volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the track info dialog (id 2): setTrackInfo or InfoCallback fill them,
     * onPrepareDialog shows them, and they are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackYear;
    String trackArtist;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows; defaults to 0 on restore.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    /**
     * One connection object is reused for every bind and unbind of AudioService, since
     * unbindService needs the same instance that was bound.
     */
    private ServiceConnection playbackConnection = new PlaybackConnection(this);
    /**
     * Same bound/binding pair as serviceBound and bindingRequested, for AudioCacheService.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * Created lazily by setRepeatMode and reused for every repeat-mode message.
     */
    private Toast toast = null;
    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Scroll state of the list view: captured in onSaveInstanceState, stored in
     * onRestoreInstanceState, then applied and cleared in onResume once the list exists.
     */
    private Parcelable listState;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters and nulls it, so repeated onStart calls never register
     * twice.
     */
    private Podcast17352$AudioCacheServiceReceiver cacheReceiver;
    private Podcast17352$AudioServiceReceiver audioReceiver;
    private Podcast17352$SetRingtoneReceiver ringtoneReceiver;
    private Podcast17352$PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, refreshList may start track 0 and then clears it; the playback connection also
     * calls refreshList while it is set. onCreate sets it to false.
     */
    boolean restoringState;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Added to every list position to get a playlist index in clicks and both context-menu
     * callbacks; at its initial 0, positions and indices are equal.
     */
    private int playlistOffset;
    /**
     * True when the track arrays describe a playlist the manager must load or expand; it decides
     * whether onStop saves and whether onRestart notifies LifecycleTracker.
     */
    private boolean playlistExpandable;

    /**
     * Wraps ProgressCallback, which flips the time view between visible and invisible each time it
     * runs.
     */
    private ProgressTimer callbackWrapper = new ProgressTimer(new ProgressCallback(this));

    /**
     * Task for loading the current states and status of items in the cache.
     */
    CacheStateSyncTask cacheLoadTask;

    /**
     * ScrollRunnable reposts this same instance every second while the service is playing.
     */
    Runnable scrollRunnable = new ScrollRunnable(this);

    /**
     * Builds the share text for the given item from its title, details and URI.
     *
     * @param item The item to describe.
     *
     * @return The text for the item.
     */
    private String buildTitle(AudioItem item) {
        // Starts empty, so a null item still yields the listening_to text, with an empty argument.
        String title = "";

        if (item != null) {
            title = item.getTitle();
            // With no title, the uri alone is the text and is not appended a second time; with
            // neither, the text stays empty.
            if ((title == null) || (title.length() == 0)) {
                String url = item.getUri();
                if ((url != null) && (url.length() > 0)) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            } else {
                // Example: title T, artist A, album B and no date gives "T (A, B)", and the uri U
                // is then added to give "T (A, B) U".
                String author = item.getArtist();
                String album = item.getAlbum();
                String pubDate = item.getDate();

                boolean hasAuthor = ((author != null) && (author.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));

                // The bracket is added only when at least one detail exists, so a bare title stays
                // unbracketed.
                if (hasAuthor || hasAlbum || hasPubDate) {
                    StringBuilder sb = new StringBuilder();

                    sb.append(title);
                    sb.append(" (");
                    if (hasAuthor) {
                        sb.append(author);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasPubDate) {
                            sb.append(", ");
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date without time; the same format is used in all three branches.
                            long when = DateParser.parse(pubDate).getTime();
                            String text = DateUtils.formatDateTime(
                                    this,
                                    when,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            sb.append(text);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasPubDate) {
                            sb.append(", ");
                            long when = DateParser.parse(pubDate).getTime();
                            String text = DateUtils.formatDateTime(
                                    this,
                                    when,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            sb.append(text);
                        }
                    } else {
                        // Reached only with neither artist nor album, so the date must be the
                        // detail that opened the bracket.
                        long when = DateParser.parse(pubDate).getTime();
                        String text = DateUtils.formatDateTime(
                                this,
                                when,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        sb.append(text);
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                // Don't add trailing space if we have no title.
                if (title.length() > 0) {
                    title += ' ';
                }
                // The uri is appended even when no details exist, so title T becomes "T U".
                title += item.getUri();
            }
        }

        // Every path ends in the listening_to format string, which the share context menu entry
        // sends as plain text.
        return getString(R.string.listening_to, title);
    }

    /**
     * Attempts to start the {@link SetRingtoneService} to set one of the ringtones
     * using the currently selected audio file.
     *
     * @param position The position of the item in the player's play list.
     * @param type     The type of change in the database to be made, can be:
     *                 {@link RingtoneManager#TYPE_RINGTONE}
     *                 {@link RingtoneManager#TYPE_NOTIFICATION}
     *                 {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtone(int position, int type) {

        // Requires mounted external storage; otherwise a toast names the ringtone type through
        // ringtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // Get the selected audio item.
                AudioItem item = null;
                // An invalid position leaves item null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // We can not set the ringtone on live audio streams.
                    if (item.getTrackType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (cannotSetRingtone(type)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Send the intent to the SetRingtoneService.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the ringtone type;
                        // its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A ringtone can not be set on a device without a phone.
     */
    private boolean cannotSetRingtone(int type) {
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // combined with TYPE_RINGTONE returns true.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasNoPhone = manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

        return hasNoPhone &&
                type == RingtoneManager.TYPE_RINGTONE;
    }

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards points the existing adapter at
     * the current playlist and cache service, then restores the scroll position saved by
     * saveListPosition. A null list view makes it do nothing at all.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast17352));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // With no bound cache service the adapter keeps its current status source;
                    // CacheConnection sets it once the service binds.
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // Restore the last position the user saw the list at and scroll to it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 and 0 show the top of the list when no position was ever saved.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Do we need to start the current track.
            if (restoringState && playlist != null && audioService != null) {
                // When restoring, track 0 starts if the service is stopped, or paused on a
                // different playlist; the flag is then cleared so this happens at most once per
                // restore.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                restoringState = false;
            }
        }
    }

    /**
     * Clears the in-flight task and item first, so a later request starts fresh, then posts the UI
     * work to the handler, so callers on any thread end up showing the dialog on the handler's
     * thread.
     */
    void applyTrackInfo(AudioItem item, LoadedTrack track) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            ApplyTrackInfoRunnable runnable = new ApplyTrackInfoRunnable(this, item, track);
            handler.post(runnable);
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     *
     * @param item  The item the info is for.
     * @param track The stream metadata, may be <code>null</code>.
     */
    void setTrackInfo(AudioItem item, LoadedTrack track) {
        // LoadedTrack.empty() is compared by reference, so only that shared instance counts as no
        // data. Example: item title Show and song Song give a title of Show, a blank line, then
        // Song.
        if ((track != null) && (track != LoadedTrack.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + lineSeparator + lineSeparator + track.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            // Builds five lines: online or offline from a non-zero status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackShoutcast = new StringBuilder()
                    .append(track.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(track.getCurrentListeners()),
                            Integer.valueOf(track.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(track.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(track.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(track.getBitrate())))
                    .toString();
        } else {
            // Without stream data the stream section text is empty, so onPrepareDialog hides that
            // section.
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those dialog sections are hidden for
        // live streams.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

    /**
     * Sets the repeat mode for play and remembers it for use next time the player restarts.
     *
     * @param mode The new repeat mode to set.
     * @param msg  The message to display in a toast, if empty no message is displayed.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        // Applied to the service and the playlist when present, then persisted under REPEAT_MODE
        // in the SoundBoardActivity preferences file, where onClick reads it to choose the next
        // mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev295341.app292358.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows nothing; the options menu passes null, and only the repeat
        // button passes text.
        if ((msg != null) && (msg.length() > 0)) {
            if ((msg != null) && (msg.length() > 0)) {
                // One toast is created lazily and reused, each call setting its text before
                // showing it.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks if the downloaded file of the given URI exists in the cache.
     *
     * @param uri The URI of the track.
     * @return <code>true</code> if the cached file exists.
     */
    public boolean cachedFileExists(String uri) {
        // False when the cache service is unbound or the uri is null or empty; otherwise checks
        // the file at the path the cache service gives for that uri.
        return (audioCacheService != null) &&
                (uri != null) &&
                (uri.length() > 0) &&
                new File(audioCacheService.getCachedFilePath(uri)).exists();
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
     * False for a null id; otherwise true unless the id equals the uri last recorded as a failed
     * stream fetch.
     */
    boolean isNewTrack(String trackId) {
        return ((trackId != null) && !trackId.equals(lastBadHtml));
    }

    /**
     * Starts playing the indicated track. Note that we also have to start the
     * service to pass it the list of tracks we've got in our playlist.
     *
     * @param index index of track in the playlist to play.
     */
    private void playTrack(int index) {
        // Marks the index as current in the playlist before anything else; the item is then read
        // from the list adapter, which must already be set.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            // Without a bound service nothing is sent; only the playlist's current index has
            // changed.
            if (audioService != null) {
                // Set the track list in the audio service.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setActive(true);

                // Send the command to the service.
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // SEEK_TO is added only for a non-negative remembered position, e.g. 90000 resumes
                // 90 seconds in; a negative value leaves the extra out.
                intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getPosition(item.getUri());
                    if (seekTo >= 0) {
                        intent.putExtra(
                                "com.mivorio.dev295341.app292358.extra.SEEK_TO",
                                seekTo);
                    }
                }
                startService(intent);

                // Forces setStatusText to look the title view up again.
                titleView = null;

                // Bind to the player service if we haven't already done so.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Makes the audio service use the given playlist, keeping the current track
     * selected when the service was playing the same playlist.
     *
     * @param newPlaylist The playlist to pass to the service.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing if the service is unbound or newPlaylist is null. If the service's playlist
        // matches the displayed one, only the player state is copied and the list is reapplied.
        if ((audioService != null) && (newPlaylist != null)) {
            // When the service holds no playlist, the new one is handed over directly, without
            // copying any player state.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Comparing against the displayed playlist: when the service already holds that
                // very list, index matching is skipped and only the player state is copied.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item there is the service's current item.
                    // Otherwise the current item is searched in the new list by equality and then
                    // by uri, and -1 results when it is absent.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(
                            current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so its rows show what is
                // playing or paused.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Sets the sub-title status.
     *
     * @param statusText The sub-title message.
     */
    void setStatusText(String statusText) {
        // Stored for onSaveInstanceState before the view is touched, so the text survives even
        // when the title view is not found.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private String ringtoneTypeName(int type) {
        String typeName = "";
        // Maps the three RingtoneManager types to display labels and throws
        // IllegalArgumentException for any other value.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Asks the playlist manager to fill a new playlist without tracks from the four Podcast17352
     * resource arrays. The playlist object travels through the manager's static slot, while the
     * intent carries the array ids, the JSON file name and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED
     * or an ERROR broadcast reaches PlaylistManagerReceiver and hides the spinner started here.
     */
    final void expandPlaylist() {
        // Start the play list manager service.
        Intent intent = new Intent(
                "com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast17352_PlaylistManager.class);

        // Initialise the new (empty) play list.
        Playlist playlist = new PlaylistBuilder(this)
                .setFolder("Podcast17352/podcast_playlist_292358_295341_17352")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17352_Episode")
                .build();

        // If the builder returns null, a toast appears and the list is redrawn with whatever
        // playlist is already held.
        if (playlist != null) {
            // Pass the new playlist to the play list manager.
            Podcast17352_PlaylistManager.setCurrentPlaylist(playlist);

            // Pass the descriptor of the play list to the play list manager.
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Podcast17352_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Podcast17352_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Podcast17352_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Podcast17352_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17352_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Start expanding.
            startService(intent);

            // Shown now or deferred until the refresh menu item exists.
            showRefreshProgress();
        } else {
            Toast msg = Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG);
            msg.show();

            refreshList(getListView());
        }
    }

    /**
     * Precedence is the displayed playlist, then the bound service, then SEQUENTIAL when neither
     * exists.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset; e.g. row 5 scrolled 30 pixels up saves 5
     * and -30, and refreshList later restores exactly that view. The playlist's player state and
     * current track are saved with them.
     */
    private void saveListPosition() {
        // Remember what this list showed so we can show it the same next time.
        int first = getListView().getFirstVisiblePosition();
        int top;
        // An empty list has no first child, so the offset is saved as 0.
        View v = getListView().getChildAt(0);
        if (v == null) {
            top = 0;
        } else {
            top = v.getTop();
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Checks if we are currently playing the playlist being displayed.
     *
     * @return <code>true</code> if the track being played is in the current
     * playlist, <code>false</code> otherwise.
     */
    final boolean isPlayingPlaylist() {
        // Used to gate AudioServiceReceiver updates and to decide whether prev and next go to the
        // service or only move the local selection.
        boolean isPlaying = (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The text comes first from the service's now-playing text and current uri when the service is
     * prepared, next from buildTitle on the playlist's current item, and last from the activity
     * title.
     */
    private Intent buildShareIntent() {
        String title = "";

        // The now-playing text is skipped when empty or equal to the no_track string, so a
        // placeholder is never shared.
        if ((audioService != null) && (audioService.isPrepared())) {
            String extra = audioService.getNowPlayingText();
            if ((extra != null) &&
                    (extra.length() > 0) &&
                    (!extra.equals(getString(R.string.no_track)))) {
                title = getString(R.string.listening_to, extra);
            }

            // The current item's uri is appended after a space, or stands alone when there was no
            // now-playing text.
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Only reached when the service is unbound or not prepared and the playlist has a
            // current index.
            title = buildTitle(playlist.getCurrentItem());
        }

        // The activity title fallback means the shared text is never empty.
        if (title.length() == 0) {
            title = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeStyle));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * The menu is built after onCreate, so a request made earlier is remembered in
     * refreshProgressPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later onCreateOptionsMenu does not show the spinner again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * The intent carries only the file name; the playlist to save goes through the manager's
     * static current-playlist slot.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.SAVE",
                null,
                Podcast17352.this,
                Podcast17352_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17352_playlist.json");

        Podcast17352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service if
     * needed, and PlaybackConnection fills audioService once connected.
     */
    final void startAudioService() {
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev295341.app292358.audio.action.START",
                    null,
                    Podcast17352.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                            2);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Called when the user presses the Back button.
     */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v != null) {
            int id = v.getId();
            // Play resumes the playlist's current index, or index 0 when there is no playlist;
            // with no bound service the button does nothing.
            if (id == com.mivorio.dev295341.app292358.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    // Send the command to the service.
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(
                            "com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra(
                            "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                            2);

                    startService(intent);

                    Analytics.sendEvent("Podcast", "Play", "Podcast17352");
                }
            } else if (id == com.mivorio.dev295341.app292358.R.id.pause) {
                // Pause and stop need a bound service and send only the action, with no track
                // index.
                if (audioService != null) {
                    // Send the command to the service.
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev295341.app292358.R.id.stop) {
                if (audioService != null) {
                    // Send the command to the service.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev295341.app292358.R.id.prev) {
                // When the service plays this playlist the command goes to the service; otherwise
                // only the local selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    // Send the command to the service.
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    msg.show();
                }
            } else if (id == com.mivorio.dev295341.app292358.R.id.next) {
                if (isPlayingPlaylist()) {
                    // Send the command to the service.
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks this as a user step; the choice of next track is left to
                    // Playlist.next.
                    playlist.next(TrackAdvance.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    msg.show();
                }
            } else if (id == com.mivorio.dev295341.app292358.R.id.indicator_shuffle_box) {
                // Picks the opposite of the current shuffle mode and its message text.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == com.mivorio.dev295341.app292358.R.id.indicator_repeat_box) {
                // Cycles the saved repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // setRepeatMode writes the new value under the same preference key, so each tap
                // advances one step.
                SharedPreferences repeatPrefs = getSharedPreferences(
                        "com.mivorio.dev295341.app292358.SoundBoardActivity",
                        Context.MODE_PRIVATE);
                RepeatMode mode = RepeatMode.valueOf(
                        repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id holds the adapter position set in onCreateContextMenu, and the group holds
        // the action.
        final int menuItemResourceId = menuItem.getItemId();
        // An id of -1 is not a row entry from this menu and goes to the default handling.
        if (menuItemResourceId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Converts the adapter position to a playlist index.
        int position = menuItemResourceId + playlistOffset;

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the item as phone ringtone, notification sound or alarm, each
            // gated by its own enable flag.
            case 1: {
                if (playEnabled) {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (downloadEnabled) {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (streamEnabled) {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Builds the same text and fallback as the share action bar item, but for the chosen
            // row instead of the current track.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String title = buildTitle(item);
                            if (title.length() == 0) {
                                title = getString(
                                        R.string.listening_to,
                                        ActionBarHelper.getActivityTitle(this, themeStyle));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast msg = Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            msg.show();
                        }
                    } else {
                        Toast msg = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        msg.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Stores the chosen item and shows progress dialog 3; onPrepareDialog then starts the
            // metadata load that ends by showing dialog 2.
            case 6: {
                // Display the track info for this track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.getTrackType().isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }

                break;
            }
            // Only remote, non-live items download. A bound cache is called directly; otherwise
            // the intent sets AUTOPLAY true, and the cache receiver starts playback when
            // DOWNLOADED or ALREADY_IN_CACHE arrives.
            case DOWNLOAD_MENU: {
                // 11 - Download and play.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) &&
                            item.isRemote() &&
                            (!item.getTrackType().isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
                            downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        Analytics.sendEvent("Podcast", "Play", "Podcast17352");
                    }
                }
                break;
            }

            // Same checks as download-and-play, but AUTOPLAY is false, so the file is only cached.
            case DOWNLOAD_AND_STREAM_MENU: {
                // 12 - Just download.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) &&
                            item.isRemote() &&
                            (!item.getTrackType().isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
                            downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback.
            case STOP_DOWNLOAD_MENU: {
                // 13 - Stop download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }
                break;
            }

            // Streaming and playing both go through playTrack with the playlist index.
            case STREAM_MENU: {
                // 14 - Stream this track.
                playTrack(position);

                Analytics.sendEvent("Podcast", "Play", "Podcast17352");
                break;
            }

            case START_MENU: {
                // 15 - Play this item
                playTrack(position);

                Analytics.sendEvent("Podcast", "Play", "Podcast17352");
                break;
            }

            // Pause is sent only when the service holds this playlist and the row is its current
            // track.
            case PAUSE_MENU: {
                // 16 - Pause this track
                if (audioService != null) {
                    boolean doPause = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            doPause = true;
                        }
                    }
                    if (doPause) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);

                        // Send the command to the service.
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Same condition as pause, but sends the stop action.
            case PLAYER_STOP_MENU: {
                // 17 - Stop this track
                if (audioService != null) {
                    boolean doStop = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            doStop = true;
                        }
                    }
                    if (doStop) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);

                        // Send the command to the service.
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // For the current track of this playlist, the service seeks to 0 and the remembered
            // cache position is reset. For any other row only the cache position is reset. Rows
            // are redrawn only when something was reset.
            case REWIND_MENU: {
                // 18 - Rewind from the beginning.
                if (audioService != null && playlist != null) {
                    boolean resetCurrentPos = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        resetCurrentPos = true;
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        resetCurrentPos = true;
                    }
                    if (resetCurrentPos) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // The cache replies with a DELETED broadcast, which shows a toast when the uri is in
            // the displayed playlist.
            case DELETE_MENU: {
                // 19 - Delete the downloaded file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.getUri());
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev295341.app292358.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups fall through to the default handling; every handled group returns
            // true below, even when its action did nothing.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        Analytics.init(this);

        // Set the theme resource.
        if (themeStyle == -1) {
            // Resolved only on first creation, while the field still holds -1.
            themeStyle = ActionBarHelper.getThemeIndex(Podcast17352.this);
        }

        // Set the action bar resources.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int imageResourceId = resourceHelper.getDrawableId(Podcast17352.this, "button_grid");
            ActionBarHelper.setHomeButton(actionBar, false, imageResourceId);
            ActionBarHelper.applyTheme(Podcast17352.this, actionBar, themeStyle);
        }

        ListView list = getListView();

        // Long-pressing a row then calls onCreateContextMenu.
        registerForContextMenu(list);

        // Set the background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(
                    backgroundImage,
                    getResources(),
                    R.drawable.podcast17352_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info texts, the status text and the refresh flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            // Check if we were restoring a previous track info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String diag = "got mLastBad7Html: " + lastBadHtml;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info load was in progress or the info dialog was showing.
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on each creation, so the automatic start in refreshList and the playback
        // connection only runs if something sets it later.
        restoringState = false;

        // Load the playlist.
        if (!Podcast17352_PlaylistManager.isLoading(this)) {
            // Only checked when the manager is not already loading, so a running load is never
            // restarted.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast17352_track_types,
                    R.array.Podcast17352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Start the play list manager service.
                long maxAge = ((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L;
                // MAX_AGE_MILLISECS is 86400000, which is 24 hours, on a normal start, and 0 when
                // the track info dialog is being restored. A PLAYLIST_NOT_LOADED reply makes the
                // receiver call expandPlaylist.
                Intent intent = new Intent(
                        "com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.LOAD",
                        null,
                        Podcast17352.this,
                        Podcast17352_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17352_playlist.json");
                intent.putExtra(
                        "com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);

            } else {
                // Initialise the new play list.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Podcast17352/podcast_playlist_292358_295341_17352")
                        .setTracks(
                                this,
                                R.array.Podcast17352_track_files,
                                R.array.Podcast17352_track_titles,
                                R.array.Podcast17352_track_descriptions,
                                R.array.Podcast17352_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17352_Episode")
                        .build();
                // A non-expandable playlist is built straight from the resource arrays and shown
                // at once, without the manager service.
                refreshList(list);
            }
        } else {
            // With a load already running, the flags are recomputed only on a fresh start, since
            // saved state restored them otherwise; the spinner returns if the load is an
            // expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast17352_track_types,
                        R.array.Podcast17352_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast17352_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleTracker.setupLayout(this, layout);
        BannerHelper.setup(this);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // A null display leaves the rotation at -1.
            displayRotation = display.getRotation();
        }
    }

    /**
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // The list view registered in onCreate supplies an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = info.position + playlistOffset;
        // An invalid index or missing playlist leaves the menu with no entries, not even share.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share entry is offered.
            if (audioCacheService != null) {
                // This branch covers items that cannot be downloaded: null, local, live, or
                // already cached.
                if (item == null ||
                        !item.isRemote() ||
                        item.isLiveStream() ||
                        audioCacheService.isCached(item.getUri())) {

                    // Item can't be downloaded.
                    boolean isPlaying = false;
                    if (audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isPlaying = true;
                            }
                        }
                    }

                    // The player state belongs to the whole playlist, so it only describes this
                    // row when isPlaying says the row is the service's current track.
                    PlayerState itemState = playlist.getPlayerState();
                    // Play is offered unless this row is current and actually playing.
                    if (!isPlaying || itemState != PlayerState.Playing) {
                        menu.add(
                                START_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if ((itemState == PlayerState.Playing) ||
                                (itemState == PlayerState.Preparing)) {
                            menu.add(
                                    PAUSE_MENU,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (itemState != PlayerState.Stopped) {
                            menu.add(
                                    PLAYER_STOP_MENU,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Rewind is offered for the current row once the service position passes
                        // 0, and for other rows when the cache remembers a position past 0.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(
                                    REWIND_MENU,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.getUri()) > 0) {
                        menu.add(
                                REWIND_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the file is in the cache.
                    if ((item != null) && (audioCacheService.isCached(item.getUri()))) {
                        menu.add(
                                DELETE_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    // Item can be downloaded.
                    String id;
                    // Download entries need showDownloadOption and a status other than queued,
                    // downloading, downloaded or playing; download-and-play is also hidden while
                    // the item streams.
                    if (showDownloadOption) {
                        id = item.getUri();
                        boolean showDownload = false;
                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(id);
                            if ((status != CacheStatus.QUEUED) &&
                                    (status != CacheStatus.DOWNLOADING) &&
                                    (status != CacheStatus.DOWNLOADED) &&
                                    (status != CacheStatus.PLAYING)) {

                                showDownload = true;
                            }
                        }

                        if (showDownload) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(
                                        DOWNLOAD_MENU,
                                        info.position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    DOWNLOAD_AND_STREAM_MENU,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    boolean isDownloading = false;
                    id = item.getUri();
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(id);
                        if (status == CacheStatus.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }

                    if (isDownloading) {
                        menu.add(
                                STOP_DOWNLOAD_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream appears unless the item is already streaming, downloading, downloaded
                    // or playing.
                    boolean isStreamable = true;
                    id = item.getUri();
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(id);
                        if ((status == CacheStatus.STREAMING) ||
                                (status == CacheStatus.DOWNLOADING) ||
                                (status == CacheStatus.DOWNLOADED) ||
                                (status == CacheStatus.PLAYING)) {

                            isStreamable = false;
                        }
                    }

                    if (isStreamable) {
                        menu.add(
                                STREAM_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_stream);
                    }

                    boolean isPlaying = false;
                    if (audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isPlaying = true;
                            }
                        }
                    }

                    // Unlike the other branch, this uses the service's own playing flag rather
                    // than the playlist's player state.
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(
                                PAUSE_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop and service-position rewind need the row to be current and the service
                    // playing or paused; otherwise rewind depends on the cache's remembered
                    // position.
                    if (isPlaying &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                PLAYER_STOP_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(
                                    REWIND_MENU,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.getUri()) > 0) {
                        menu.add(
                                REWIND_MENU,
                                info.position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Share is added for every valid row, in both branches.
            if (shareEnabled) {
                menu.add(
                        4,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the platform needs to create a managed dialog.
     *
     * @param id Unique ID of the dialog to return.
     * @return Existing dialog or a new one or <code>null</code> if unknown ID.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 the progress
        // dialog while track info loads.
        Dialog dlg;

        switch (id) {
            case 0:
                dlg = DialogFactory.createDialog(this);
                break;

            case 2: {
                // Inflate the custom view containing the track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the
                // dialog's children through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build a custom alert dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClearFlagOnClickListener(this))
                        .setOnCancelListener(new DismissFlagOnCancelListener(this));
                dlg = builder.create();
            }
            break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog is handled by CancelTaskOnCancelListener.
                progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(com.mivorio.dev295341.app292358.R.menu.podcast_list_options_menu, menu);

        // Add the share action menu item.
        if (shareMenuVisible) {
            // The share provider's intent is built once when the menu is created.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
                if (shareAction != null) {
                    // Share history is stored under this file name.
                    shareAction.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    shareAction.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonMenuItems(inflater, menu);

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancels the pending metadata task, drops the service reference and releases the
        // background image.
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        AudioService temp = audioService;

        // Cancel any pending metadata load.
        if (pendingTask != null) {
            // Cancelling here keeps a late callback from showing dialogs on a destroyed activity
            // through the cleared fields.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // Both foreground and background drawables are cleared so the view no longer holds the
        // image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * @see SherlockListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(
            ListView l,
            View v,
            int position,
            long id) {

        // Negative indices are ignored; the default click handling runs either way.
        int itemIndex = position + playlistOffset;
        if (itemIndex >= 0) {
            // Create an intent to start the detail activity.
            Intent intent = new Intent(this, Podcast17352_Episode.class);
            // With CLEAR_TOP, an Episode activity already in the task is brought forward and the
            // activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            // The intent carries only the index; the playlist itself is placed in the manager's
            // static slot.
            Podcast17352_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A true result means handled here; false lets ActionBarHelper and then the superclass try
        // the item.
        boolean ret = true;

        switch (menuItem.getItemId()) {
            case com.mivorio.dev295341.app292358.R.id.stop:
                if (audioService != null) {
                    // Send the command to the service.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev295341.app292358.R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case com.mivorio.dev295341.app292358.R.id.refresh:
                // The list position is saved first, so refreshList restores it once the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast17352");
                Analytics.sendEventAll("Podcast", "Refresh", null);
                break;

            case R.id.share: {
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                break;
            }

            // Shuffle items report false, so the common handlers below still see them.
            case com.mivorio.dev295341.app292358.R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                ret = false;
                break;
            }

            case com.mivorio.dev295341.app292358.R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                ret = false;
                break;
            }

            // Repeat items need a playlist and show no toast, since they pass a null message.
            case com.mivorio.dev295341.app292358.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;

            case com.mivorio.dev295341.app292358.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;

            case com.mivorio.dev295341.app292358.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;

            // Uses the same test that onPrepareOptionsMenu uses for this item's visibility, plus a
            // toast when it fails anyway.
            case R.id.goto_current_track: {
                boolean playing = false;
                int currentIndex = -1;

                if ((playlist != null) && (audioService != null)) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }

                if ((playing) && (currentIndex != -1)) {
                    // Create an intent to return to the detail activity.
                    Intent intent = new Intent(this, Podcast17352_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast17352_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                ret = false;
                break;
        }

        return ret ||
                ActionBarHelper.handleMenuItem(this, menuItem) ||
                super.onOptionsItemSelected(menuItem);
    }

    /**
     * Perform any final cleanup before an activity is paused.
     */
    @Override
    protected void onPause() {
        // Saves the scroll position and player state each time the activity pauses.
        LifecycleTracker.onPause(this);
        super.onPause();

        // Remember what this list showed so we can show it the same next time.
        saveListPosition();
        // Cleared on every pause; only onRetainNonConfigurationInstance sets it again.
        retainingConfig = false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set and the view exists. Each section of
                // artist, album, year, stream status and description shows its heading, line and
                // text when the text is non-empty, and hides all three otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtTitle != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            txtTitle.setText(trackTitle);
                        } else {
                            txtTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view, so it runs later on the UI thread
                                // rather than inside onPrepareDialog.
                                scrollView.post(new ScrollToPositionTask(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
            }
            break;

            case 3: {
                // Picks a loader by item kind: stream metadata for live streams, an asset
                // descriptor for assets, and the cache for everything else.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // A new stream uri is fetched; a uri recorded as failed gets empty info at
                        // once, with no fetch.
                        if (isNewTrack(item.getUri())) {
                            trackInfoItem = item;

                            MetadataCallback callback = new MetadataCallback(this, item);

                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.getUri()});
                        } else {
                            applyTrackInfo(item, LoadedTrack.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        InfoCallback callback = new InfoCallback(this, item);

                        // The asset path is prefixed with the playlist folder, e.g. folder F and
                        // uri a.mp3 give F/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String path = item.getUri();
                                String assetsPath = (playlist != null) ? playlist.getFolder() : null;
                                if ((assetsPath != null) && (!"".equals(assetsPath))) {
                                    path = assetsPath + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch block.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // Clears the load state and posts TrackInfoLoadedTask instead, so
                                // the error path also runs on the handler.
                                pendingTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    TrackInfoLoadedTask runnable = new TrackInfoLoadedTask(this, item);
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            // Any other item is read through the cache by its uri.
                            CacheMetadataTask cacheTask = new CacheMetadataTask(callback);
                            pendingTask = cacheTask;
                            cacheTask.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // With no item the progress dialog is resolved by an error runnable, and the
                    // failure is logged to analytics.
                    if (handler != null) {
                        TrackInfoErrorTask runnable = new TrackInfoErrorTask(this);
                        handler.post(runnable);
                    }
                    Analytics.sendEventAll(
                            "Podcast",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
            }
            break;

            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is shown only while the service plays this playlist and it
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playing = false;
            int currentIndex = -1;

            if ((playlist != null) && (audioService != null)) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }

            item.setVisible(playing && (currentIndex != -1));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker is told of restarts only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only stored here; onResume applies it once the list is ready.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Activity entering the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    /**
     * Called to retrieve any non-configuration instance object that the activity will
     * like to retain across configuration changes.
     *
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, until the next
        // onPause.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // List state, track-info fields, status text and refresh flags are written under the keys
        // onCreate and onRestoreInstanceState read back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The item is saved only while a load is pending, so onCreate can tell that a load was
        // interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows and its view exists; otherwise
        // the key is absent and restores as 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Resolves the play mode, binds the audio and cache services, and registers the four
        // receivers; onStop undoes each step.
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.refreshTheme(actionBar, themeStyle);

        sourceType = PodcastPreferences.getPlayMode(this);

        startAudioService();

        // The cache service is bound only when neither bound nor already binding; CacheConnection
        // clears cacheBinding once connected.
        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev295341.app292358.AudioCache.action.START",
                    null,
                    Podcast17352.this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to the audio cache service.
        if (cacheReceiver == null) {
            // Covers every action AudioCacheServiceReceiver checks, so no branch there is
            // unreachable.
            IntentFilter filters = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filters.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filters.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filters.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filters.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filters.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast17352$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                this.registerReceiver(cacheReceiver, filters);
            }
        }

        // Listen to the audio service.
        if (audioReceiver == null) {
            // Registered even for other playlists; AudioServiceReceiver itself drops updates that
            // do not belong to this playlist.
            IntentFilter filters = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filters.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast17352$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filters);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast17352$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filters);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast17352$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filters);
            }
        }

        Analytics.trackScreen(this, "Podcast");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Only expandable playlists are saved, and only when the manager is not already
            // saving.
            if (!Podcast17352_PlaylistManager.isSaving(this)) {
                // Save the playlist to file.
                savePlaylist();
            }
        }

        if (cacheLoadTask != null) {
            // Stops the cache sync task started by the LOADED broadcast.
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Disconnect from the audio service.
        if (serviceBound || bindingRequested) {
            // Unbinds when a bind is pending too, since bindService was already called with this
            // connection.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter's status source is cleared before unbinding, so it holds no cache
            // service reference after the connection ends.
            adapter.setStatusSource((CacheSource) null);
        }

        // Disconnect from the cache service.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregistered and nulled, so the next onStart registers fresh receivers.
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // While the seek bar is null, position broadcasts and ScrollRunnable leave the display
        // alone.
        seekBar = null;

        // Clears both the spinner and the pending flag.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService temp = audioService;
    }

    public static class PlaybackConnection implements ServiceConnection {

        final Podcast17352 activity;

        public PlaybackConnection(Podcast17352 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its service is cast to AudioService.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.serviceBound = true;
            // The bind has completed, so the pending flag is cleared for the next
            // startAudioService check.
            activity.bindingRequested = false;
            if (activity.playlist != null && activity.audioService != null) {
                // An idle service gets this playlist. One holding the same playlist is adopted, so
                // the rows show the state the service keeps on it. A different one is left alone.
                Playlist svcPlaylist = activity.audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(showDownloadOption);
                } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
                    activity.playlist = svcPlaylist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(showDownloadOption);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // While restoring, refreshList may start track 0 now that the service is known.
                if (activity.restoringState) {
                    activity.refreshList(activity.getListView());
                }
            }
            // The menu is rebuilt so items that depend on the service, such as
            // go-to-current-track, are reevaluated.
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; the audioService reference stays until onDestroy.
            activity.serviceBound = false;
            activity.bindingRequested = false;
        }
    }

    public static class CacheConnection implements ServiceConnection {

        final Podcast17352 activity;

        public CacheConnection(Podcast17352 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose service is an AudioCacheService.
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.cacheBound = true;
            activity.cacheBinding = false;
            // Its LOADED broadcast starts the cache sync task in the cache receiver.
            activity.audioCacheService.requestCache("Podcast17352_cache.dat");
            // The service is made active again when it already holds the displayed playlist.
            if (activity.audioService != null && activity.playlist != null
                    && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                activity.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                // The adapter now reads download status from the bound cache.
                adapter.setStatusSource(activity.audioCacheService);
            }
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.cacheBound = false;
            activity.cacheBinding = false;
            // The adapter stops reading status from a cache service that is gone.
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    // Blinks the time view on each ProgressTimer tick.
    public static class ProgressCallback implements Runnable {

        final Podcast17352 activity;

        public ProgressCallback(Podcast17352 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Does nothing until the time view has been looked up.
            if (activity.currentTimeView != null) {
                activity.currentTimeView.setVisibility(activity.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class ScrollRunnable implements Runnable {

        final Podcast17352 activity;

        public ScrollRunnable(Podcast17352 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs only with a bound service and a seek bar; without them it also stops
            // rescheduling.
            if (activity.audioService != null && activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                if (activity.currentTimeView == null) {
                    activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                }
                // A position of 0 or less resets the bar and shows 0:00.
                if (position > 0) {
                    activity.seekBar.setProgress(position);
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    activity.seekBar.setProgress(0);
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText("0:00");
                    }
                }
                // Reposts itself 1000 ms later only while the service is playing, so pausing or
                // stopping ends the loop.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.scrollRunnable, 1000);
                }
            }
        }
    }

    /**
     * Finishes a track info load on the handler's thread: the progress dialog goes away and the
     * info dialog appears.
     */
    public static class ApplyTrackInfoRunnable implements Runnable {

        final Podcast17352 activity;
        final AudioItem item;
        final LoadedTrack info;

        public ApplyTrackInfoRunnable(Podcast17352 activity, AudioItem item, LoadedTrack info) {
            this.activity = activity;
            this.item = item;
            this.info = info;
        }

        @Override
        public void run() {
            // removeDialog discards dialog 3, so the next track info request builds a fresh
            // progress dialog.
            activity.removeDialog(3);
            activity.setTrackInfo(item, info);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // The analytics label tells fetched stream data from a uri already known to fail.
            if (activity.isNewTrack(item.getUri())) {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
            } else {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
            }
        }
    }

    // Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
    public static class MetadataCallback implements InfoLoadCallback {

        final Podcast17352 activity;
        final AudioItem item;

        public MetadataCallback(Podcast17352 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(LoadedTrack track) {
            // Goes through applyTrackInfo, which clears the load state and posts the dialog work
            // to the handler.
            activity.applyTrackInfo(item, track);
        }

        @Override
        public void onError(String uri, int reasonCode) {
            // Codes -1 and -3 record the uri, so isNewTrack blocks another fetch of it; every
            // error still shows the dialog with empty stream info.
            switch (reasonCode) {
            case -3:
            case -1:
                activity.lastBadHtml = uri;
                break;
            default:
                break;
            }
            activity.applyTrackInfo(item, LoadedTrack.empty());
        }
    }

    // Tags read from an asset or file; null metadata leaves artist, album and year empty.
    public static class InfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {

        final Podcast17352 activity;
        final AudioItem item;

        public InfoCallback(Podcast17352 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(MediaMetadataInfo metadata) {
            // Does inline what applyTrackInfo and ApplyTrackInfoRunnable do, but on the thread
            // that calls onMetadata instead of posting to the handler.
            activity.pendingTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
            activity.trackTitle = item.getTitle();
            if (metadata != null) {
                activity.trackArtist = metadata.getArtist();
                activity.trackAlbum = metadata.getAlbum();
                activity.trackYear = metadata.getYear();
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // Stream status is always cleared, so that section stays hidden for assets and cached
            // files.
            activity.trackShoutcast = "";
            activity.trackDescription = item.getDescription();
            activity.showingTrackInfo = true;
            // showingTrackInfo must be set before showDialog, since onPrepareDialog fills dialog 2
            // only while it is true.
            activity.showDialog(2);
            Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
        }
    }

}

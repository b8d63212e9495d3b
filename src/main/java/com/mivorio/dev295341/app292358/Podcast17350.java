/*
 * Runs the podcast episode list screen. It builds or loads a playlist and shows it through a
 * PlaylistAdapter, drives an AudioService bound through playbackConnection for playback, and uses
 * an AudioCacheService bound through cacheConnection for downloads and saved positions. Commands
 * reach the services as intents via startService, and results return through four broadcast
 * receivers registered in onStart and released in onStop. The playlist field is shared state:
 * receivers, menus and the list read it, and the playlist manager service receives and returns it
 * through a static holder rather than through intents.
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
import android.os.Build;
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
import java.util.concurrent.TimeUnit;

public class Podcast17350 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {
    /**
     * Static, so it applies to every instance. When it is false, onCreateContextMenu adds no
     * download or download-and-play entries.
     */
    static boolean downloadEnabled = true;

    private static ResourceLookup resourceLookup = new ResourceLookup();

    /**
     * Created by the cache receiver once this activity's cache file has loaded. onStop cancels it
     * and clears the reference.
     */
    CacheStateSyncTask loadTask;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate with a default of 0, and reapplied by RestoreScrollRunnable when dialog
     * 2 is prepared.
     */
    int trackInfoScrollY;

    /**
     * Track info texts for dialog 2 are filled by setTrackInfo, FileMetadataListener or
     * AssetErrorRunnable, and survive recreation through the saved bundle. In onPrepareDialog a
     * null or empty field hides its whole row.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose info dialog 3 is fetching. It is saved under GettingTrackInfo, so a
     * recreated activity knows a fetch was under way, and cleared when a result, an error or a
     * cancel arrives.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task, kept so that ProgressCancelListener and onDestroy can cancel it.
     * Result callbacks set it back to null.
     */
    TrackInfoTask currentInfoTask;

    /**
     * Uri of the last live stream whose status lookup failed in StreamMetadataListener.
     * isNewBadHtml uses it to skip a repeat lookup, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources allow expansion. It decides whether onCreate loads through the
     * manager, whether onStop saves, and whether onRestart notifies LifecycleTracker.
     */
    private boolean playlistExpandable;

    /**
     * When true and both the playlist and service exist, refreshList may start track 0 and then
     * resets the flag. onCreate sets it to false.
     */
    boolean needsListRefresh;

    private boolean retainingConfig;

    /**
     * List scroll state from the saved bundle. onResume applies it once and drops it, so later
     * resumes keep the current scroll.
     */
    private Parcelable listState;

    /**
     * The refresh action item, present only while the menu keeps a refresh entry and null
     * otherwise. showRefreshProgress falls back to refreshProgress when it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * A pending spinner request: true means the spinner should appear as soon as the refresh item
     * exists. It is saved as StartProgressWhenActionReady and honoured in onCreateOptionsMenu.
     */
    private boolean refreshProgress;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should show its content. It is saved across recreation,
     * checked in onPrepareDialog, and cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;

    /**
     * Added to list row positions wherever they become playlist indices, in the context menu, item
     * clicks and list taps.
     */
    private int indexOffset;

    /**
     * The current playlist. It is null until onCreate builds it or the playlist manager's
     * broadcast delivers one.
     */
    Playlist playlist;

    CacheSource listSource;

    /**
     * Cleared in onStop. The service receiver and RefreshRunnable skip their updates while it is
     * null.
     */
    SeekBar seekBar;

    /**
     * The current-time label, looked up lazily by the service receiver and RefreshRunnable and
     * then cached here.
     */
    TextView timeCurrentView;

    /**
     * The cached status label. playTrack and onStop clear it, so the next setStatusText looks it
     * up again.
     */
    private TextView trackTitleView;

    private ImageView backgroundImage;

    /**
     * The last status text, saved under StatusText and reapplied in onCreate.
     */
    private String statusText;

    /**
     * The bound playback service. It is null before the connection delivers it and again after
     * onDestroy, so callers test it before use.
     */
    AudioService audioService;

    private Podcast17350$AudioServiceReceiver audioServiceReceiver;

    /**
     * audioCacheBound becomes true once connected. audioCacheBinding covers the gap between
     * bindService and the connection, so onStart does not bind twice and onStop unbinds in either
     * state.
     */
    boolean audioCacheBound;

    private boolean audioCacheBinding;

    AudioCacheService audioCacheService;

    private Podcast17350$AudioCacheServiceReceiver audioCacheReceiver;

    private Podcast17350$SetRingtoneReceiver ringtoneReceiver;

    private Podcast17350$PlaylistManagerReceiver playlistReceiver;

    /**
     * Theme index for the action bar. It is -1 until onCreate reads it from ActionBarHelper.
     */
    int playerType = -1;

    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * A single reusable toast, so repeated taps on the repeat box replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound and bindRequested together guard the playback binding. startAudioService binds
     * only when both are false, and onStop unbinds when either is true, then clears both.
     */
    boolean serviceBound = false;

    boolean bindRequested = false;

    /**
     * The ringtone, notification and alarm flags gate context-menu groups 1, 2 and 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = false;

    boolean sortAscending = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * The same connection objects must be passed to unbindService in onStop, or the binding would
     * not be released.
     */
    private ServiceConnection playbackConnection = new PodcastListServiceConnection(this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    Runnable refreshRunnable;

    private ProgressTimer listenerWrapper;

    public Podcast17350() {
        listenerWrapper = new ProgressTimer(new WrapperListener(this));
        refreshRunnable = new RefreshRunnable(this);
    }

    /**
     * Builds the share text for one item: the title, then album, artist and date in parentheses,
     * then the uri, all inside the listening_to string. For example, title "Ep 1", no album,
     * artist "Talk" and a date give "Ep 1 (Talk, <short date>) <uri>". With no title only the uri
     * is used, and a null item yields listening_to with an empty label.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String trackLabelTmp = "";
        if (audioItem != null) {
            trackLabelTmp = audioItem.getTitle();
            if (trackLabelTmp != null && trackLabelTmp.length() > 0) {
                final String album = audioItem.getAlbum();
                final String artist = audioItem.getArtist();
                final String date = audioItem.getDate();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    trackLabelTmp += " (";
                    if (hasAlbum) {
                        trackLabelTmp += album;
                        if (hasArtist) {
                            trackLabelTmp += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates go through DateParser and are formatted with the show-date and
                            // abbreviate-all flags, so the label holds a short localized date
                            // instead of the raw string.
                            final String dateString = DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackLabelTmp += ", " + dateString;
                        }
                    } else if (hasArtist) {
                        trackLabelTmp += artist;
                        if (hasDate) {
                            final String dateString = DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackLabelTmp += ", " + dateString;
                        }
                    } else if (hasDate) {
                        final String dateString = DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        trackLabelTmp += dateString;
                    }
                    trackLabelTmp += ")";
                }
                // The title is non-empty on this path, so a space always separates the label from
                // the uri.
                if (trackLabelTmp.length() > 0) {
                    trackLabelTmp += " ";
                }
                trackLabelTmp += audioItem.getUri();
            } else {
                // Without a title the label is just the uri, or empty when the item has no uri
                // either.
                trackLabelTmp = audioItem.getUri();
                if (trackLabelTmp == null || trackLabelTmp.length() <= 0) {
                    trackLabelTmp = "";
                } else {
                    trackLabelTmp = audioItem.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackLabelTmp);
    }

    /**
     * Checks the request and hands the chosen track to SetRingtoneService. It needs mounted
     * external storage, a playlist, a valid index and a track that is not a live stream, and it
     * refuses TYPE_RINGTONE when the phone type is NONE. Each failure shows a long toast. type
     * must be one of the three RingtoneManager types, because getRingtoneTypeName throws for any
     * other value while building those toasts.
     */
    private void setAsRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.getTrackType().isLiveStream()) {
                        Toast.makeText(Podcast17350.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                        boolean telephoneEnabled = true;
                        // A missing telephony service counts as a phone, so only an explicit
                        // PHONE_TYPE_NONE blocks ringtones. Notification and alarm sounds are
                        // allowed either way.
                        if (telephonyManager != null) {
                            switch (telephonyManager.getPhoneType()) {
                                case TelephonyManager.PHONE_TYPE_NONE:
                                    telephoneEnabled = false;
                                    break;
                                case TelephonyManager.PHONE_TYPE_CDMA:
                                case TelephonyManager.PHONE_TYPE_GSM:
                                default:
                                    break;
                            }
                        }
                        if (!telephoneEnabled && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Podcast17350.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The item, the playlist's folder and the sound type travel to the
                            // service as extras. Its reply comes back through SetRingtoneReceiver.
                            final Intent setRingtone = new Intent(Podcast17350.this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            setRingtone.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            setRingtone.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(Podcast17350.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast17350.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast17350.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call. Later calls swap in the current playlist and,
     * when bound, the cache service as the status source. It then restores the scroll saved by
     * saveListPosition. A null listView makes the call do nothing. When needsListRefresh is set
     * and both playlist and service exist, it starts track 0 if the service reports stopped, or
     * reports paused while holding a different playlist, and then clears the flag.
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(Podcast17350.this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast17350));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        playlistAdapter.setStatusSource(audioCacheService);
                    }
                }
            }
            // The keys match saveListPosition: listIndex is the first visible row and listTop its
            // pixel offset. Both default to 0, which is the top of the list.
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                final int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean startPlayback = false;
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isPlaying = audioService.isStopped();
                final boolean isPrepared = audioService.isPaused();
                if (isPlaying || (isPrepared && !playingPlaylist)) {
                    startPlayback = true;
                }
                if (startPlayback) {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }

    /**
     * Called when a live-stream lookup ends. It clears the in-flight task and pending item, so a
     * cancel has nothing left to stop, then posts TrackInfoRunnable2 to the main-thread handler to
     * update the dialogs there.
     */
    void postMetadata(final AudioItem audioItem, final LoadedTrack loadedTrack) {
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable2(this, audioItem, loadedTrack));
        }
    }

    /**
     * Fills the track info fields for a live stream. With real data, the current song follows the
     * item title after two line separators: "Radio" with song "Tune" becomes "Radio", a blank
     * line, then "Tune". The status text then lists online state, listener counts, peak, max and
     * bitrate. With null or LoadedTrack.empty() only the title is kept. getSongTitle must not
     * return null here, since its length is read.
     */
    void setTrackInfo(final AudioItem audioItem, final LoadedTrack loadedTrack) {
        if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
            final String newline = System.getProperty("line.separator");
            if (loadedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.getTitle() + newline + newline + loadedTrack.getSongTitle();
            } else {
                trackInfoTitle = audioItem.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(loadedTrack.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(loadedTrack.getCurrentListeners()),
                            Integer.valueOf(loadedTrack.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(loadedTrack.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(loadedTrack.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(loadedTrack.getBitrate()))).toString();
        } else {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared on this path, so onPrepareDialog hides those
        // rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Applies a repeat mode to the service and playlist when they exist. It stores the mode's name
     * under REPEAT_MODE in the shared preferences file that the repeat box reads back, so the next
     * tap cycles on from it. A null or empty repeatText skips the toast, which is how the
     * options-menu items call it.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String repeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        final SharedPreferences mainPreferences = getSharedPreferences(
                "com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
        if (mainPreferences != null) {
            final SharedPreferences.Editor editor = mainPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new value is in place before the next
                // onClick reads it.
                editor.commit();
            }
        }
        if (repeatText != null && repeatText.length() > 0) {
            if (repeatText != null && repeatText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatText);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the
     * service's cache path for that uri exists. With the service unbound it answers false even for
     * files that are on disk.
     */
    public boolean cachedFileExists(final String uri) {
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
     * False for null and for the uri of the last failed stream lookup, so dialog 3 goes straight
     * to the plain info for a stream that already failed.
     */
    boolean isNewBadHtml(final String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBadHtml);
    }

    /**
     * Starts one track. It sets the track as current in the playlist, hands the playlist to the
     * service and sends the service's play action with TRACK_INDEX. When the cache service holds a
     * saved position for the uri, SEEK_TO is added so playback resumes there. Nothing is sent when
     * the service is unbound or the adapter has no item at that index, although the playlist's
     * current index has already changed. If not bound, it also binds using the same intent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setActive(true);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast17350.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                final int seekTo = audioCacheService.getPosition(selectedItem.getUri());
                // Only non-negative saved positions are passed: a saved 0 still sends SEEK_TO 0,
                // while -1 leaves the extra out.
                if (seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            // Clearing the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // bindRequested is set first, so startAudioService does not bind a second time
                // before the connection arrives.
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state when both
    // playlists describe the same content.
    void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's list is neither identical to the activity's playlist field nor
                // the same playlist as newPlaylist, the method returns and the service keeps what
                // it has.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current track is recovered from the service. The service's own index is
                    // kept when it still points at the item being played. Otherwise the playing
                    // item is searched in the new list, first by item and then by uri, giving -1
                    // when it is absent or nothing is playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's player state is copied, so the new list reports the same state as
                // the service. The context menu reads that state from the playlist.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // A service without a playlist skips all of the above, and the new list is installed
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Stores the text so it survives recreation and shows it in the track_title view, which is
     * looked up once and cached. Without that view only the field changes.
     */
    void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass ALARM, NOTIFICATION or RINGTONE.
     */
    private String getRingtoneTypeName(final int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays. A
     * playlist built with no setTracks call, carrying the folder, MANUAL expand mode, the current
     * shuffle and repeat OFF, goes into the manager's static holder. The intent names the
     * resources and the output json file, with SAVE_AFTER_EXPANDING set. The spinner starts now,
     * and PlaylistManagerReceiver stops it on EXPANDED or an expansion error. If the builder
     * returns null, a toast shows and the existing list is refreshed.
     */
    final void expandPlaylist() {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast17350_PlaylistManager.class);
        // This local shadows the field, so the activity's own playlist is only replaced when the
        // manager broadcasts its result.
        final Playlist playlist = new PlaylistBuilder(this).setFolder("Podcast17350/podcast_playlist_292358_295341_17350")
                .setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17350_Episode").build();
        if (playlist != null) {
            Podcast17350_PlaylistManager.setPlaylist(playlist);
            playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast17350_track_files);
            playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast17350_track_titles);
            playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast17350_track_descriptions);
            playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast17350_track_types);
            playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                    "Podcast17350_playlist.json");
            playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(Podcast17350.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Takes shuffle from the activity's playlist, else from the bound service, else SEQUENTIAL. A
     * fresh screen with neither object therefore starts sequential.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.getShuffleMode();
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Records the first visible row and its pixel offset under listIndex and listTop, which
     * refreshList reads back, along with the playlist's player state name and current index. For
     * example, row 12 scrolled 30 px above the top is stored as 12 and -30. An empty list stores
     * offset 0.
     */
    private void saveListPosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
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
     * True only when the service is bound, the activity has a playlist, and the service holds the
     * same playlist. The service receiver and the prev and next buttons use it to decide whether
     * to talk to the service.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a plain-text ACTION_SEND intent describing what is playing. A prepared service
     * supplies its now-playing text, unless that is the no_track placeholder, followed by the
     * current item's uri. Otherwise the playlist's current item is passed through
     * formatTrackLabel. If both give nothing, the text falls back to listening_to with the
     * activity title.
     */
    private Intent buildShareIntent() {
        String sharedTrackLabel = "";
        if (audioService != null && audioService.isPrepared()) {
            final String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                sharedTrackLabel = getString(R.string.listening_to, trackTitle);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (sharedTrackLabel.length() > 0) {
                    sharedTrackLabel += " ";
                }
                sharedTrackLabel += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sharedTrackLabel = formatTrackLabel(playlist.getCurrentItem());
        }
        if (sharedTrackLabel.length() == 0) {
            sharedTrackLabel = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(Podcast17350.this, playerType));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedTrackLabel);
        return shareIntent;
    }

    /**
     * Puts an indeterminate spinner in place of the refresh action. If that menu item does not
     * exist yet, refreshProgress remembers the request, and onCreateOptionsMenu calls back here
     * once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists and always drops any pending request, so a
     * spinner asked for before the menu existed will not appear later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgress = false;
    }

    /**
     * Saves the current playlist through the manager's SAVE action. The playlist goes through the
     * manager's static holder, not the intent, and is set there before the service is started.
     */
    final void savePlaylist() {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.action.SAVE", null, Podcast17350.this,
                Podcast17350_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                "Podcast17350_playlist.json");
        Podcast17350_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Binds to AudioService at most once per start. bindRequested blocks repeat binds until onStop
     * unbinds and clears both flags, and BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    final void startAudioService() {
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null,
                    Podcast17350.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered. Older versions have no such flag and use the plain call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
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
     * Handles the player buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop forward the service's own actions. Prev and
     * next go through the service when it holds this playlist, and otherwise only move the
     * playlist's current index and redraw. Without a bound service, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast17350.this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17350");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast17350.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast17350.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Podcast17350.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast17350.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast17350.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast17350.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                String shuffleText = null;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                final SharedPreferences repeatPreferences = getSharedPreferences(
                        "com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
                // valueOf throws if the stored text is not a RepeatMode name. A missing key falls
                // back to OFF, so the first tap selects ONE_TRACK, then ALL_TRACKS, then OFF
                // again.
                final RepeatMode repeatMode = RepeatMode.valueOf(repeatPreferences.getString("REPEAT_MODE",
                        RepeatMode.OFF.name()));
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the list row and the group id picks the action, matching the groups
     * added in onCreateContextMenu. Group 11 downloads and plays, 12 only downloads, 13 cancels,
     * 14 and 15 play, 16 and 17 pause and stop the current track, 18 rewinds to 0, 19 deletes the
     * cached file, 4 shares, and 6 opens the track info progress dialog. Groups 1 to 3 set sounds
     * when allowed, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        // An item id of -1 carries no row, so the item is passed to the superclass.
        if (itemId != -1) {
            final int position = itemId + indexOffset;
            final int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String sharedTrackLabel = formatTrackLabel(selectedItem);
                                if (sharedTrackLabel.length() == 0) {
                                    sharedTrackLabel = getString(R.string.listening_to,
                                            ActionBarHelper.getActivityTitle(Podcast17350.this, playerType));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedTrackLabel);
                            } else {
                                Toast.makeText(Podcast17350.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast17350.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote()
                                && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an intent with AUTOPLAY true is sent, and
                                // the cache receiver starts playback once DOWNLOADED or
                                // ALREADY_IN_CACHE arrives.
                                audioCacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                                        selectedItem.getUri());
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17350");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote()
                                && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                                        selectedItem.getUri());
                                // AUTOPLAY is false here, so the cache receiver will not start
                                // playback when this download completes.
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17350");
                    break;
                case 15:
                    playTrack(position);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17350");
                    break;
                case 16:
                    // Pause and stop act only on the service's current track of this same
                    // playlist. For any other row the item is consumed without effect.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast17350.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setActive(true);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast17350.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Rewind resets the position to 0. For the current track it seeks the player
                    // and clears the cache's saved position; for other rows it clears only the
                    // saved position, so playTrack later sends SEEK_TO 0. The list redraws only
                    // when something was reset.
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            refresh = true;
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            refresh = true;
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        if (refresh) {
                            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, the delete goes out as an intent,
                                // and the DELETED broadcast later produces the toast in the cache
                                // receiver.
                                audioCacheService.delete(selectedItem.getUri());
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the list screen, restores track-info and menu state from the bundle, and obtains the
     * playlist. An expandable playlist is loaded asynchronously by the manager, whose broadcast
     * later fills the list. A fixed one is built at once from the track resource arrays and shown.
     * If the manager is already loading or expanding, only the refresh flags and spinner are
     * reinstated.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        Analytics.init(this);
        // playerType is -1 only before the first read, so the theme index is read once per
        // instance.
        if (playerType == -1) {
            playerType = ActionBarHelper.getThemeIndex(Podcast17350.this);
        }
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setHomeButton(bar, false, Podcast17350.resourceLookup.getDrawableId(Podcast17350.this,
                    "button_grid"));
            ActionBarHelper.applyTheme(this, bar, playerType);
        }
        final ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17350_background_image);
        }
        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }
        boolean needRedownload = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            final String logMsg = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was interrupted. needRedownload then
            // keeps maxAge at 0 below.
            if (pendingItem != null) {
                needRedownload = true;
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
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsListRefresh = false;
        if (!Podcast17350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17350_track_types,
                    R.array.Podcast17350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge stays 0 while track info is showing or a fetch was interrupted. Otherwise
                // 24 hours, which is 86,400,000 ms, is sent as MAX_AGE_MILLISECS.
                long maxAge = 0L;
                if (!showingTrackInfo && !needRedownload) {
                    maxAge = TimeUnit.MILLISECONDS.convert(24L, TimeUnit.HOURS);
                }
                final Intent playlistIntent = new Intent(
                        "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.action.LOAD", null, this,
                        Podcast17350_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                        "Podcast17350_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(playlistIntent);
            } else {
                // A non-expandable playlist is built from all four resource arrays right away, so
                // no manager round trip or spinner is involved.
                playlist = new PlaylistBuilder(this).setFolder("Podcast17350/podcast_playlist_292358_295341_17350")
                        .setTracks(this,
                        R.array.Podcast17350_track_files, R.array.Podcast17350_track_titles,
                        R.array.Podcast17350_track_descriptions, R.array.Podcast17350_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.mivorio.dev295341.app292358.Podcast17350_Episode").build();
                refreshList(listView);
            }
        } else {
            // A recreated activity keeps the flags restored from the bundle. Only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17350_track_types,
                        R.array.Podcast17350_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast17350_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleTracker.setupLayout(this, adLayout);
        BannerHelper.setup(this);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-track actions for a long-pressed row, using the row position as item id and
     * the action as group id for onContextItemSelected. An invalid position leaves the menu empty,
     * and without a bound cache service only the header and share are added. A remote, uncached,
     * non-live track gets download, cancel, stream, pause, stop and rewind entries chosen by cache
     * status. Any other track gets play, pause, stop, rewind and delete chosen by player state.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem selectedItem = null;
        final int position = info.position + indexOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean gotAudioStatus = false;
                CacheStatus audioStatus = null;
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLiveStream() &&
                        !audioCacheService.isCached(selectedItem.getUri())) {
                    if (downloadEnabled) {
                        gotAudioStatus = false;
                        audioStatus = null;
                        final String fromUri = selectedItem.getUri();
                        if (audioCacheService != null) {
                            audioStatus = audioCacheService.getStatus(fromUri);
                            // The download entries are offered only when the cache is not already
                            // queued, downloading, downloaded or playing the uri.
                            // Download-and-play is also withheld while the uri is streaming.
                            if (audioStatus == CacheStatus.QUEUED || audioStatus == CacheStatus.DOWNLOADING
                                    || audioStatus == CacheStatus.DOWNLOADED || audioStatus == CacheStatus.PLAYING) {
                                gotAudioStatus = true;
                            }
                        }
                        if (!gotAudioStatus) {
                            if (audioCacheService.getStatus(selectedItem.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean gotAudioStatus2 = false;
                    final String fromUri2 = selectedItem.getUri();
                    if (audioCacheService != null) {
                        audioStatus = audioCacheService.getStatus(fromUri2);
                        // Cancel appears only while a download is in progress.
                        gotAudioStatus2 = audioStatus == CacheStatus.DOWNLOADING;
                    }
                    if (gotAudioStatus2) {
                        menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    gotAudioStatus = false;
                    audioStatus = null;
                    final String fromUri3 = selectedItem.getUri();
                    if (audioCacheService != null) {
                        audioStatus = audioCacheService.getStatus(fromUri3);
                        // Stream is offered only when the uri is not already streaming,
                        // downloading, downloaded or playing.
                        if (audioStatus == CacheStatus.STREAMING || audioStatus == CacheStatus.DOWNLOADING
                                || audioStatus == CacheStatus.DOWNLOADED || audioStatus == CacheStatus.PLAYING) {
                            gotAudioStatus = true;
                        }
                    }
                    if (!gotAudioStatus) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop requires the current track to be playing or paused, and rewind then
                    // also requires a position above 0. For a track that is not current, rewind
                    // depends on the position saved in the cache.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(selectedItem.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        isCurrentTrack = true;
                    }
                    final PlayerState playerState = playlist.getPlayerState();
                    // Play is hidden only for the current track while the playlist says Playing.
                    // Pause shows while Playing or Preparing, and stop shows for any state except
                    // Stopped.
                    if (!isCurrentTrack || playerState != PlayerState.Playing) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(selectedItem.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks that have a cached copy.
                    if (selectedItem != null && audioCacheService.isCached(selectedItem.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 is the track info view, filled later in onPrepareDialog. Dialog 3 is an
     * indeterminate progress whose cancel stops the fetch, and dialog 0 comes from DialogFactory.
     * The inflated info view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogType) {
        Dialog result = null;
        switch (dialogType) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(Podcast17350.this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Podcast17350.this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            case 0:
                result = DialogFactory.createDialog(this);
                break;
            default:
                result = super.onCreateDialog(dialogType);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu, wires or removes the share item, and keeps or removes the refresh
     * item. A spinner requested before this point is applied now through refreshProgress. The
     * share intent is computed when the menu is built, so it describes what was playing at the
     * last invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any metadata fetch, clears the pending item and the service reference, and releases
     * the background image's drawables before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        final AudioService audioSvc = audioService;
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row, with the playlist passed through the manager's
     * static holder and the index as TRACK_INDEX. CLEAR_TOP brings an episode screen already in
     * the task to the front instead of stacking another.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        final int targetIndex = position + indexOffset;
        if (targetIndex >= 0) {
            final Intent viewTrack = new Intent(Podcast17350.this, Podcast17350_Episode.class);
            viewTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewTrack.putExtra("TRACK_INDEX", targetIndex);
            Podcast17350_PlaylistManager.setPlaylist(playlist);
            LifecycleTracker.runTask(this, new StartActivityTask(this, viewTrack));
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Repeat items apply without a toast and only when a playlist exists. Refresh saves the scroll
     * position and then starts an expansion. Go-to-current-track opens the episode screen for this
     * playlist's current index while the service holds it, and otherwise shows no_current_track.
     * Items not handled here go to ActionBarHelper, then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int menuItem = item.getItemId();
        switch (menuItem) {
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast17350");
                Analytics.sendEventAll("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast17350.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                final Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(audioPlaylist);
                    final int currentTrack = playlist.getCurrentIndex();
                    if (playingPlaylist && currentTrack != -1) {
                        final Intent viewTrack = new Intent(Podcast17350.this, Podcast17350_Episode.class);
                        viewTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewTrack.putExtra("TRACK_INDEX", currentTrack);
                        Podcast17350_PlaylistManager.setPlaylist(playlist);
                        startActivity(viewTrack);
                    } else {
                        Toast.makeText(Podcast17350.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast17350.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                final Intent settingsIntent = new Intent(Podcast17350.this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it after a
        // reload or recreation.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, and only while showingTrackInfo is set and the view exists, each info row
     * (heading, line and text) is shown when its field is non-empty and hidden otherwise. For
     * dialog 3 it starts the fetch for pendingItem: live streams query stream status unless the
     * uri last failed, assets are opened from the playlist folder for AssetInfoTask, and other
     * files go to CacheMetadataTask. A missing pendingItem closes the progress with a toast.
     */
    @Override
    protected void onPrepareDialog(final int dialogType, final Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        switch (dialogType) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View fieldItem = null;
                    TextView fieldText = null;
                    View headerItem = null;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text rather than an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    headerItem = trackInfoView.findViewById(R.id.artist_heading);
                    fieldItem = trackInfoView.findViewById(R.id.artist_line);
                    fieldText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldText != null) {
                            fieldText.setText(trackInfoArtist);
                            fieldText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.GONE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.GONE);
                        }
                        if (fieldText != null) {
                            fieldText.setVisibility(View.GONE);
                        }
                    }
                    headerItem = trackInfoView.findViewById(R.id.album_heading);
                    fieldItem = trackInfoView.findViewById(R.id.album_line);
                    fieldText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldText != null) {
                            fieldText.setText(trackInfoAlbum);
                            fieldText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.GONE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.GONE);
                        }
                        if (fieldText != null) {
                            fieldText.setVisibility(View.GONE);
                        }
                    }
                    headerItem = trackInfoView.findViewById(R.id.year_heading);
                    fieldItem = trackInfoView.findViewById(R.id.year_line);
                    fieldText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldText != null) {
                            fieldText.setText(trackInfoYear);
                            fieldText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.GONE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.GONE);
                        }
                        if (fieldText != null) {
                            fieldText.setVisibility(View.GONE);
                        }
                    }
                    headerItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                    fieldItem = trackInfoView.findViewById(R.id.shoutcast_line);
                    fieldText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldText != null) {
                            fieldText.setText(trackInfoShoutcast);
                            fieldText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.GONE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.GONE);
                        }
                        if (fieldText != null) {
                            fieldText.setVisibility(View.GONE);
                        }
                    }
                    headerItem = trackInfoView.findViewById(R.id.description_heading);
                    fieldItem = trackInfoView.findViewById(R.id.description_line);
                    fieldText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        final ScrollView scrollView;
                        if (headerItem != null) {
                            headerItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.VISIBLE);
                        }
                        if (fieldText != null) {
                            fieldText.setText(trackInfoDescription);
                            fieldText.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied at once, so it runs
                                // after the new description text is in place.
                                scrollView.post(new RestoreScrollRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (headerItem != null) {
                            headerItem.setVisibility(View.GONE);
                        }
                        if (fieldItem != null) {
                            fieldItem.setVisibility(View.GONE);
                        }
                        if (fieldText != null) {
                            fieldText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem dataSource = pendingItem;
                if (dataSource != null) {
                    if (dataSource.getTrackType().isLiveStream()) {
                        // A stream whose uri last failed is not queried again; the dialog receives
                        // the empty result at once.
                        if (isNewBadHtml(dataSource.getUri())) {
                            pendingItem = dataSource;
                            final StreamMetadataListener listener = new StreamMetadataListener(this, dataSource);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentInfoTask = task;
                            task.execute(new String[]{dataSource.getUri()});
                        } else {
                            postMetadata(dataSource, LoadedTrack.empty());
                        }
                    } else {
                        pendingItem = dataSource;
                        final FileMetadataListener msl2 = new FileMetadataListener(this, dataSource);
                        if (dataSource.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(msl2);
                            currentInfoTask = task;
                            try {
                                String openAssetFilename = dataSource.getUri();
                                // Asset uris are relative to the playlist folder: folder
                                // "Podcast17350/x" and uri "a.mp3" open "Podcast17350/x/a.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                final String filePath = playlist != null ? playlist.getFolder() : null;
                                if (filePath != null && !"".equals(filePath)) {
                                    openAssetFilename = filePath + "/" + openAssetFilename;
                                }
                                final AssetFileDescriptor descriptor = getAssets().openFd(openAssetFilename);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, dataSource));
                                }
                            }
                        } else {
                            final CacheMetadataTask task = new CacheMetadataTask(msl2);
                            currentInfoTask = task;
                            task.execute(new String[]{dataSource.getUri()});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new MissingItemRunnable(this));
                    }
                    Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
            default:
                break;
        }
    }

    /**
     * Go-to-current-track is visible only while the service holds this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean isPlayingPlaylist = false;
        boolean hasCurrentTrack = false;
        int currentTrack = -1;
        final MenuItem trackPosition = menu.findItem(R.id.goto_current_track);
        if (trackPosition != null) {
            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                isPlayingPlaylist = playlist.isSamePlaylist(audioPlaylist);
                currentTrack = playlist.getCurrentIndex();
                hasCurrentTrack = isPlayingPlaylist && currentTrack != -1;
                trackPosition.setVisible(hasCurrentTrack);
            } else {
                trackPosition.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved list state is applied once and then dropped, so later resumes keep whatever
        // scroll the user left.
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
     * Writes the keys that onCreate and onRestoreInstanceState read back. The info dialog's scroll
     * offset is captured only while the dialog is showing; otherwise TrackInfoScrollY is not
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen to its services each time it becomes visible. It reads the play mode,
     * binds playback through startAudioService, binds the cache service unless it is already bound
     * or binding, then registers the four receivers. Each receiver is guarded by a null check so a
     * repeated start does not register it twice, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.refreshTheme(getSupportActionBar(), playerType);
        playerMode = PodcastPreferences.getPlayMode(this);
        startAudioService();
        if (!audioCacheBound && !audioCacheBinding) {
            // audioCacheBinding is set before binding, so another onStart before the connection
            // arrives does not bind again.
            audioCacheBinding = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
                    Podcast17350.this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast17350$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerAppReceiver(audioCacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17350$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast17350$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast17350$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }
        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds both services when bound or binding,
     * detaches the adapter from the cache service, and unregisters the receivers. It then clears
     * cached views and the spinner. The binding flags are reset right after unbinding, so the next
     * onStart binds afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast17350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setStatusSource((CacheSource) null);
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService audioSvc = audioService;
    }

    /**
     * Receives the cache service binding. On connect it stores the service, marks it bound, asks
     * it to load this activity's cache file, reactivates the playback service when that holds this
     * playlist, and makes the cache service the adapter's status source. On disconnect it clears
     * both flags and detaches the adapter.
     */
    public static class AudioCacheServiceConnection implements ServiceConnection {

        final Podcast17350 activity;

        public AudioCacheServiceConnection(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // here.
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBinding = false;
            // Its LOADED broadcast starts the cache sync task in the cache receiver.
            activity.audioCacheService.requestCache("Podcast17350_cache.dat");
            if (activity.audioService != null && activity.playlist != null
                    && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                activity.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource(activity.audioCacheService);
            }
            // Rebuilding the options menu lets it reflect the newly available cache service.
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

    // Blinks the time view on each ProgressTimer tick.
    public static class WrapperListener implements Runnable {

        final Podcast17350 activity;

        public WrapperListener(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.timeCurrentView != null) {
                activity.timeCurrentView.setVisibility(activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class RefreshRunnable implements Runnable {

        final Podcast17350 activity;

        public RefreshRunnable(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.audioService != null && activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                if (activity.timeCurrentView == null) {
                    activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
                }
                // A position of 0 or below resets the bar and shows "0:00" without calling the
                // formatter.
                if (position > 0) {
                    activity.seekBar.setProgress(position);
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    activity.seekBar.setProgress(0);
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText("0:00");
                    }
                }
                if (activity.audioService.isPlaying()) {
                    // The runnable reposts itself on the seek bar only while the service is
                    // playing. Once playback stops, or onStop clears the bar, it runs again only
                    // when posted anew.
                    activity.seekBar.postDelayed(activity.refreshRunnable, 1000);
                }
            }
        }
    }

    /**
     * Closing the info dialog with OK clears showingTrackInfo, so neither a later prepare nor a
     * saved state treats the dialog as showing.
     */
    public static class TrackInfoOkListener implements DialogInterface.OnClickListener {

        final Podcast17350 activity;

        public TrackInfoOkListener(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the info dialog with back or an outside touch has the same effect as OK.
     */
    public static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

        final Podcast17350 activity;

        public TrackInfoCancelListener(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    // Cancelling the "getting track info" dialog stops the fetch behind it.
    public static class ProgressCancelListener implements DialogInterface.OnCancelListener {

        final Podcast17350 activity;

        public ProgressCancelListener(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.currentInfoTask != null) {
                activity.currentInfoTask.cancel(true);
                activity.currentInfoTask = null;
                activity.pendingItem = null;
                // The progress dialog is removed only when a fetch was actually running. After a
                // result has arrived there is no task, and the cancel leaves the state as the
                // result set it.
                activity.removeDialog(3);
            }
        }
    }

    // The asset could not be opened: only the item's own title and description are shown.
    public static class AssetErrorRunnable implements Runnable {

        final Podcast17350 activity;
        final AudioItem item;

        public AssetErrorRunnable(Podcast17350 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Runs on the main thread through the handler. The progress dialog is removed before
            // dialog 2 is shown with the plain title and description.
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

    /**
     * Closes the progress dialog and tells the user that track info is unavailable. It is posted
     * when dialog 3 is prepared with no pending item.
     */
    public static class MissingItemRunnable implements Runnable {

        final Podcast17350 activity;

        public MissingItemRunnable(Podcast17350 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the saved vertical offset to the info dialog's scroll view; the horizontal offset is
     * always 0.
     */
    public static class RestoreScrollRunnable implements Runnable {

        final Podcast17350 activity;
        final ScrollView scrollView;

        public RestoreScrollRunnable(Podcast17350 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    // Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
    public static class StreamMetadataListener implements InfoLoadCallback {

        final Podcast17350 activity;
        final AudioItem item;

        public StreamMetadataListener(Podcast17350 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(LoadedTrack track) {
            activity.postMetadata(item, track);
        }

        @Override
        public void onError(String uri, int reasonCode) {
            switch (reasonCode) {
            case -3:
            case -1:
                activity.lastBadHtml = uri;
                break;
            default:
                break;
            }
            // Every error still ends in postMetadata with the empty result, so the info dialog
            // shows the plain title and description.
            activity.postMetadata(item, LoadedTrack.empty());
        }
    }

    // Tags read from an asset or file; null metadata leaves artist, album and year empty.
    public static class FileMetadataListener implements MetadataCallback {

        final Podcast17350 activity;
        final AudioItem item;

        public FileMetadataListener(Podcast17350 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(MediaMetadataInfo metadata) {
            // The task and pending item are cleared first, so a later cancel of dialog 3 finds
            // nothing to stop, and the progress is removed before dialog 2 opens.
            activity.currentInfoTask = null;
            activity.pendingItem = null;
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

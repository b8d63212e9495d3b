/*
 * A list screen for one podcast playlist that plays tracks through a bound audio service and
 * downloads them through a bound cache service. onCreate either asks the playlist manager service
 * to load or expand the list, with results arriving as broadcasts at PlaylistManagerReceiver, or
 * builds it at once from resource arrays; onStart binds both services and registers four
 * receivers, and onStop undoes each of those steps. State is shared through package-visible fields
 * such as playlist, audioService, audioCacheService, seekBar and the trackInfo strings, which the
 * receivers, service connections and nested Runnable and callback classes read and write for the
 * activity. Track Info runs as a chain: context group 6 shows dialog 3, onPrepareDialog starts a
 * background reader, a callback fills the trackInfo fields and dialog 2 displays them.
 */
package com.mivorio.dev295341.app292358;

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
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.IBinder;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Row positions from the list view become playlist indexes by adding listOffset; nothing in this
 * class assigns that field, so it stays 0 and a row position equals its index.
 */
public class Podcast17335 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {
    /**
     * Static, so one value is shared by every instance; it gates the Download and
     * Download-and-play entries in the context menu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Static lookup used to resolve drawable ids by name, as for the home button icon in onCreate.
     */
    private static ResourceLookup resourceLookup = new ResourceLookup();

    /**
     * Created with the activity so the same connection object is passed to bindService in onStart
     * and to unbindService in onStop, as the platform requires.
     */
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    /**
     * Set by the cache receiver when the cache file has loaded; onStop cancels it and clears the
     * reference.
     */
    CacheStateSyncTask cacheLoadTask;
    /**
     * Null whenever the receiver is not registered; onStart only registers while it is null, which
     * keeps the receiver from being registered twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Inflated layout of dialog 2, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * -1 means no theme chosen yet; onCreate replaces it with the theme index from
     * ActionBarHelper.
     */
    int themeId = -1;

    private ImageView backgroundImage;
    private TextView trackTitleView;
    /**
     * Last text shown on the status line, saved in onSaveInstanceState so onCreate can show it
     * again after recreation.
     */
    private String statusText;

    private Parcelable listState; // used to remember list state after minimizing or switching screen orientation
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no display was available.
     */
    private int lastRotation = -1;

    // Context menu actions
    private boolean ringtoneEnabled = false;
    /**
     * While false, onContextItemSelected still reports group 2 as handled but does not call
     * setAsSound; the ringtone and alarm flags work the same way for groups 1 and 3.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true; // enables or disables Share on context menu
    /**
     * Read in onCreateOptionsMenu; when false the Share item is removed from the inflated menu,
     * when true it gets a ShareActionProvider intent.
     */
    private boolean shareMenuVisible = false; // if true, shows Share option in actionbar

    // Info for "Track Info" dialog
    AudioItem trackInfoItem;
    /**
     * Background reader behind dialog 3; cleared when a result or error arrives, and cancelled by
     * ProgressCancelListener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should be shown; saved across recreation, set by the result tasks and
     * cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the Track Info text, captured in onSaveInstanceState and applied again by
     * ScrollTask after the dialog is laid out.
     */
    int trackInfoScrollY;

    // Remembers the last source whose metadata couldn't be parsed, so it isn't fetched again
    volatile String lastBadHtml;

    // Service that plays audio in the background
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by AudioCacheConnection on connect and cleared on disconnect or in onStop.
     */
    boolean audioCacheBound;
    /**
     * True from bindService until the connection callback fires; with audioCacheBound it keeps
     * onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean audioCacheBinding;
    /**
     * Null until the cache connection completes; several context actions fall back to explicit
     * intents to AudioCacheService while it is null.
     */
    AudioCacheService audioCacheService;
    boolean serviceBound = false; // True if we're currently connected to a running audio service
    private boolean serviceBinding = false; // True if we're currently binding to a running audio service, but haven't completed binding yet

    /**
     * Each tick of the timer runs ProgressTimerListener, which toggles the current-time label
     * between visible and invisible.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerListener(this));
    /**
     * onStop sets this to null, which stops both the position broadcasts and RefreshTask from
     * touching the bar.
     */
    SeekBar seekBar;
    TextView timeCurrentView;

    // Handles notifications from SetRingtoneService about the results of setting a ringtone or notification sound
    private SetRingtoneReceiver setRingtoneReceiver;

    // Handles notifications from PlaylistManager about the status of loading, expanding, or saving a playlist
    private PlaylistManagerReceiver playlistManagerReceiver;
    Playlist playlist; // list of audio items used by this activity
    CacheSource listSource; // cache source and status source for adapter
    private boolean playlistExpandable; // Is there need to expand this playlist?
    boolean pendingSync; // True if the list needs to be synced with the audio service
    private int listOffset; // offset added to list positions

    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Assigned in onCreateOptionsMenu; null until the options menu exists, which is why
     * showRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;

    private boolean needRefreshAction; // If true, show Refresh menu option and track state of the option so we can set and clear progress indicator
    private boolean startProgressWhenReady; // If true, a playlist expansion is running but refreshMenuItem isn't set yet
    private boolean configChanging; // set while the activity is retained for a configuration change

    /**
     * Read again from the preferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM; // playback source read from the preferences

    boolean fromStart = false;

    // Posts track info results on the UI thread
    private final Handler handler = new Handler();

    /**
     * A single shared instance, so RefreshTask can repost the same object to the seek bar every
     * second.
     */
    Runnable refreshTask = new RefreshTask(this);

    // Connection to the audio service
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    /**
     * Lets LifecycleTracker see the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    // Used to create a message describing a track: "Listening to ..."
    // If track title is null or empty, then the item's URI is used instead.
    // If more info is available, a detailed message is created with the track name followed by
    // details in parentheses, in this order:
    // 1. Album
    // 2. Album, Artist
    // 3. Album, Artist, Year
    // 4. Artist
    // 5. Artist, Year
    // 6. Year
    private String describeTrack(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URI; even then the result is
        // wrapped in the listening_to string.
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getDate();
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validYear = (year != null && year.length() > 0);
                // Example: title Ep 1, artist Band, no album or year gives Ep 1 (Band), then a
                // space and the item's URI.
                if (validAlbum || validArtist || validYear) {
                    trackTitle += " (";
                    if (validAlbum) {
                        trackTitle += album;
                        if (validArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (validYear) {
                            // The stored date is parsed and reformatted as a date with an
                            // abbreviated month, so the raw value is not shown as stored.
                            String formattedDate = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            trackTitle += ", " + formattedDate;
                        }
                    } else if (validArtist) {
                        trackTitle += artist;
                        if (validYear) {
                            String formattedDate = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            trackTitle += ", " + formattedDate;
                        }
                    } else if (validYear) {
                        String formattedDate = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        trackTitle += formattedDate;
                    }
                    trackTitle += ")";
                }
                // Always true here because the title was non-empty; the space separates the
                // description from the URI appended next.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.getUri();
                trackInfo = trackTitle;
            } else {
                String path = item.getUri();
                if (path != null && path.length() > 0) {
                    trackInfo = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    // Sets the track at the given position as ringtone, notification sound or alarm sound.
    private void setAsSound(int position, int ringtoneType) {
        // Checked first, so with no writable external storage the toast names the sound type and
        // no other check runs.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {	// Use MEDIA_MOUNTED rather than MEDIA_MOUNTED_READ_ONLY, since we need write capability
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves the item null and ends in the could-not-get-item
                // toast instead of a failed lookup.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no fixed file, so they are refused with a message naming
                    // the chosen sound type.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Check if phone supports setting ringtones on WiFi
                        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        boolean isPhone = false;
                        // A missing TelephonyManager counts as a phone, so only a device that
                        // reports PHONE_TYPE_NONE is blocked, and only when the type is
                        // TYPE_RINGTONE.
                        if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            isPhone = true;
                        }
                        if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) { // Attempting to set ringtone on a non-phone? Print error message.
                            // SetRingtoneService does the work; its outcome comes back as the
                            // RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver is
                            // registered for.
                            Intent audioIntent = new Intent(this, SetRingtoneService.class);
                            audioIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
                            audioIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            audioIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(audioIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so callers pass only those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handles player button clicks.
    @Override
    public void onClick(View src) {
        // Null views are ignored; buttons are told apart by view id.
        if (src != null) {
            int srcId = src.getId();
            if (srcId == R.id.play) {
                // Play needs a bound service; the playlist is pushed to it first so the track
                // index sent below refers to this list, and a missing playlist sends index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist); // Make sure service knows what's playing
                    audioService.refreshPlaylist();
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17335");
                }
            } else if (srcId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (srcId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (srcId == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the list's own current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (srcId == R.id.next) {
                // Mirrors the previous button: the service advances when it holds this list,
                // otherwise the list advances with TrackAdvance.MANUAL and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (srcId == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (srcId == R.id.indicator_repeat_box) {
                // The mode is read from preferences, not from the playlist, and cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode writes the new value
                // under the same key. A stored name that is not a RepeatMode constant makes
                // valueOf throw IllegalArgumentException.
                SharedPreferences repeatPrefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
                RepeatMode repeatMode = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Runs the action chosen from the row context menu built in onCreateContextMenu, where each
     * item's group is its action and its id is the raw row position.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        if (id != -1) {						// If no context menu item was selected, the id will be -1
            Intent shareIntent = null;
            int position = id + listOffset;		// The item id holds the list position of the selected row
            // Every listed group is reported handled even when its action is skipped; an unknown
            // group returns straight from the superclass without setting handled.
            switch (menuItem.getGroupId()) {
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2: // Set as notification sound
                    if (notificationSoundEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3: // Set as alarm sound
                    if (alarmSoundEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            // No isValidIndex check here; the position comes from an item added in
                            // onCreateContextMenu, which only adds items for valid indexes.
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String trackInfo = describeTrack(item);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            trackInfoItem = item;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // background reader for the item stored just above.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.getTrackType().isLiveStream()) { // Live streams can't be downloaded
                            // With the cache service bound, download is called on it directly;
                            // otherwise a DOWNLOAD intent starts it, and the AUTOPLAY extra set
                            // true here is read back by the cache receiver when DOWNLOADED
                            // arrives.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.sendEvent("Podcast", "Play", "Podcast17335");
                        }
                    }
                    handled = true;
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Same as group 11 except that the intent path sets AUTOPLAY false, so the
                        // cache receiver does not start playback when DOWNLOADED arrives, and no
                        // analytics event is sent.
                        if (item != null && item.isRemote() && !item.getTrackType().isLiveStream()) { // Live streams can't be downloaded
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
                                downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound service; there is no intent fallback, so the
                    // action does nothing while it is unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 14: // Stream
                    // Stream and Play both call playTrack; they differ only in which conditions
                    // made onCreateContextMenu offer them.
                    playTrack(position);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17335");
                    handled = true;
                    break;
                case 15: // Play
                    playTrack(position);
                    Analytics.sendEvent("Podcast", "Play", "Podcast17335");
                    handled = true;
                    break;
                case 16: // Pause
                    if (audioService != null) {
                        // Pause acts only when the chosen row is the current index of a playlist
                        // the service holds; the Stop case below uses the same test.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        // When this row is current in the service, the service seeks to 0; in
                        // every case with the cache bound, position 0 is stored for the URI, so a
                        // later playTrack resumes from the start.
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The DELETED broadcast that follows is what shows the deleted-file
                            // toast in the cache receiver.
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    // Returning here skips the handled flag and the final return.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the list screen, restores saved Track Info state and decides how the playlist is
     * obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        Analytics.init(this);

        // Only a fresh instance has -1, so the theme index is looked up once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeIndex(this);	//  default theme
        }

        // Set up Actionbar
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setHomeButton(ab, false, resourceLookup.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }

        ListView listView = getListView();
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        setBackgroundImage();

        // Restore saved state
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; a stored status text is shown
            // again right away.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String msg = "got mLastBad7Html: " + lastBadHtml;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSync = false; // Assume list is already synced with service
        // While the playlist manager is already loading, its result broadcast arrives later and
        // the list is not built here.
        if (!Podcast17335_PlaylistManager.isLoading(this)) {
            // Expandable lists come from the playlist manager service; others are built at once
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17335_track_types, R.array.Podcast17335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // Need to show Refresh option in dropdown (only show if this list is expandable)

                // Start PlaylistManager service
                long maxAgeMillis = 0; // default to force-expand playlist
                // With Track Info open or pending the max age sent stays 0; otherwise it is 24 *
                // 60 * 60 * 1000 = 86,400,000 ms.
                if (!showingTrackInfo && trackInfoItem == null) {
                    maxAgeMillis = 24L * 60 * 60 * 1000; // use 24-hour limit for max age of expandable list
                }
                // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
                // PlaylistManagerReceiver adopts the loaded list or calls expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.LOAD", null, this, Podcast17335_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17335_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else { // not expandable? create regular playlist like always
                // Built synchronously with the same folder, modes and detail activity that
                // expandPlaylist uses, so refreshList can show it at once.
                playlist = new PlaylistBuilder(this).setFolder("Podcast17335/podcast_playlist_292358_295341_17335")
                        .setTracks(this, R.array.Podcast17335_track_files, R.array.Podcast17335_track_titles, R.array.Podcast17335_track_descriptions, R.array.Podcast17335_track_types)
                        .setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.mivorio.dev295341.app292358.Podcast17335_Episode")
                        .build();
                refreshList(listView);
            }
        } else { // PlaylistManager service already running?
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the flags restored from the bundle are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17335_track_types, R.array.Podcast17335_track_files);
            }
            if (Podcast17335_PlaylistManager.isExpanding(this)) { // Playlist is already expanding? Show indeterminate progress indicator
                showRefreshProgress();
            }
        }

        // Volume buttons should change music volume, not ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        BannerHelper.setup(this);

        // Remembers the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Chooses the context menu items from the row's track type, its cache status and the player
     * state; menu item ids hold the raw row so onContextItemSelected adds listOffset exactly once.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            boolean trackIsPlaying;
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());  // show title of selected track in context menu
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only Share can be added.
            if (audioCacheService != null) { // if download service is running
                // First branch: a remote, non-live track the cache does not hold; second branch:
                // local, live or already cached tracks.
                if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCached(item.getUri())) {
                    // Downloadable and not already in cache...
                    if (downloadMenuEnabled) {
                        // Show download options if the file hasn't already been queued or downloaded.
                        boolean okToResumeCaching = false;
                        String fromUri = item.getUri();
                        CacheStatus cacheStatus;
                        // Download items appear unless the track is queued, downloading,
                        // downloaded or playing; Download-and-play is also held back while it
                        // streams.
                        if (audioCacheService != null && (cacheStatus = audioCacheService.getStatus(fromUri)) != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
                            okToResumeCaching = true;
                        }
                        if (okToResumeCaching) {
                            CacheStatus status = audioCacheService.getStatus(item.getUri());
                            if (status != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // If download pending, add "Cancel Download" option
                    boolean downloadPending = false;
                    String fromUri = item.getUri();
                    // Cancel is offered only in the DOWNLOADING state, not while QUEUED.
                    if (audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING) {
                        downloadPending = true;
                    }
                    if (downloadPending) {
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean okToStream = false;
                    String fromUri2 = item.getUri();
                    CacheStatus cacheStatus2;
                    // Stream is held back while streaming, downloading, downloaded or playing;
                    // QUEUED still allows it.
                    if (audioCacheService != null && (cacheStatus2 = audioCacheService.getStatus(fromUri2)) != CacheStatus.STREAMING && cacheStatus2 != CacheStatus.DOWNLOADING && cacheStatus2 != CacheStatus.DOWNLOADED && cacheStatus2 != CacheStatus.PLAYING) {
                        okToStream = true;
                    }
                    if (okToStream) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);    //"Stream"
                    }
                    // This only means the row is the current index of the service's playlist;
                    // whether audio runs is asked of the service in the checks below.
                    trackIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (trackIsPlaying && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);    //"Pause"
                    }
                    // Stop and a service-based Rewind need the service playing or paused;
                    // otherwise Rewind depends on a position the cache stored for the URI.
                    if (trackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);    //"Stop"
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);    //"Rewind"
                            }
                        }
                    } else {
                        if (audioCacheService.getPosition(item.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);    //"Rewind"
                        }
                    }
                } else {
                    // Add Play item if it's not already playing
                    trackIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the player state from the playlist, not the service; Play
                    // stays available unless this row is current and Playing.
                    PlayerState playerState = playlist.getPlayerState();
                    if (!trackIsPlaying || playerState != PlayerState.Playing) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);    //"Play"
                    }
                    if (trackIsPlaying) {
                        // Pause also covers Preparing, and Stop appears in every state except
                        // Stopped.
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);    //"Pause"
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);    //"Stop"
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);    //"Rewind"
                            }
                        }
                    } else {
                        if (audioCacheService.getPosition(item.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);    //"Rewind"
                        }
                    }

                    // If track is already cached, give user a DELETE option
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);    //"Delete"
                    }
                }
            }

            // Share is added whenever enabled, even without the cache service.
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);    //"Share"
            }
        }
    }

    /**
     * Creates dialogs by id: 0 comes from DialogFactory, 2 shows Track Info, 3 is the progress
     * dialog; onPrepareDialog fills 2 and starts the reader for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;
        case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView because onPrepareDialog fills this view each time the dialog
            // is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                    .setOnCancelListener(new CancelListener(this))
                    .create();
            break;
        case 3: // Getting track info
            ProgressDialog dialog2 = new ProgressDialog(this);
            dialog = dialog2;
            dialog2.setMessage(getString(R.string.getting_track_info));
            dialog2.setIndeterminate(true);
            // Cancelling it stops the background reader behind it.
            dialog2.setOnCancelListener(new ProgressCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The Share provider gets an intent built now, so it describes the track playing when the menu
     * is created.
     */
    @Override // Create menu
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {	// Is Share in menu?
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonMenuItems(inflater, menu);
        // Refresh is kept only for expandable lists; a progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(menu));
    }

    /**
     * Cancels any running Track Info reader and drops references to it, the item, the service and
     * the background image.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        this.audioService = null;

        // Both drawables are removed from the view before the reference is cleared.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Opens the episode screen; the playlist travels through the playlist manager's static
        // current playlist, and the intent carries only the index.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast17335_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast17335_PlaylistManager.setCurrentPlaylist(playlist); 	// Pass list to episode activity via Playlist manager
            LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Handles options menu items; anything not handled here goes to ActionBarHelper first and then
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first, since refreshList restores it when the expanded
            // list arrives.
            saveListPosition();
            expandPlaylist();
            Analytics.sendEvent("Podcast", "Refresh", "Podcast17335");
            Analytics.sendEventAll("Podcast", "Refresh", null);
            handled = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only with a playlist; otherwise they fall through to
            // ActionBarHelper. No toast text is passed.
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
        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service holds this list
            // and the list has a current index.
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                if (trackIsPlaying && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast17335_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast17335_PlaylistManager.setCurrentPlaylist(playlist); 	// Pass list to episode activity via Playlist manager
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position, and the playlist's player state and index when present, to the
     * activity preferences.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        saveListPosition();
        // Reset here after onRetainNonConfigurationInstance set it.
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the reader whose callback
     * later fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section shows its heading, line and text only when its field is non-empty;
        // otherwise all three views are GONE. A missing title shows track_has_no_title.
        if (id == 2) { // Track info
            // Skipped when the view was never inflated or the dialog is no longer meant to be
            // showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // This view can be very long, so scroll to top
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after layout; it applies trackInfoScrollY,
                        // which is 0 unless a saved offset was restored.
                        if (scrollView != null) {
                            scrollView.post(new ScrollTask(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Getting track info
            // Starts one of three background readers and stores it in trackInfoTask; each success
            // or error path ends by removing dialog 3 and showing dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) { // internet radio station?
                    // A live source whose metadata failed before is not fetched again; an empty
                    // result is shown at once.
                    if (isNewBadHtml(item.getUri())) {
                        trackInfoItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {item.getUri()}); // download metadata in AsyncTask
                    } else {
                        showTrackInfo(item, LoadedTrack.empty()); // Metadata of this source couldn't be parsed before
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback callback = new InfoCallback(this, item);
                    if (item.isAsset()) { // playing app asset file?
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.getUri();
                            // Asset names are relative to the playlist folder: folder a with URI
                            // b.mp3 opens a/b.mp3, and a null or empty folder leaves the name as
                            // it is.
                            String assetPath = (playlist != null) ? playlist.getFolder() : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                filename = assetPath + "/" + filename; // prepend folder to filename, if the playlist has one
                            }
                            // openFd throws IOException when the asset can't be opened; the catch
                            // clears the request and posts ShowErrorTask, which shows only the
                            // title and description.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowErrorTask(this, item));
                            }
                        }
                    } else { // playing external resource?
                        // Non-asset tracks are read through the cache metadata reader.
                        CacheMetadataTask metadataTask = new CacheMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.getUri()});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new ShowNullItemTask(this)); // Internal error; this shouldn't happen
                }
                Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * Visible only when the service holds this list and the list has a current index, the same
     * test the goto_current_track handler uses.
     */
    @Override // Run whenever options menu is opened, to show the "go to current track" option only while this list is playing.
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean trackIsPlaying = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                item.setVisible(trackIsPlaying && currentTrack != -1);
            } else {
                item.setVisible(false);
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists report restarts to LifecycleTracker.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which hands it to the list view and then drops it.
        listState = savedInstanceState.getParcelable("listState");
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

    /**
     * Marks that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the Track Info scroll offset is only captured while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Get scroll position of Track Info dialog, if one is open
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded by its flag or
     * null field, so repeated starts do not duplicate them, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);

        // Make sure activity theme didn't change
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        // Read on each start, so changes made in the preferences screen apply on return.
        playbackSource = PodcastPreferences.getPlayMode(this);

        // Bind to the audio background service.
        startAudioService();

        // The binding flag is set before bindService, so a second start before the callback fires
        // does not bind again.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register cache service receiver
        if (audioCacheReceiver == null) {
            // The receiver is only created and registered while the field is null; onStop
            // unregisters it and sets it back to null.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register SetRingtoneService receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Saves the playlist if expandable, cancels the cache sync, unbinds both services, unregisters
     * every receiver and clears the views that broadcasts update.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved unless the playlist manager is already saving.
        if (playlistExpandable) {
            if (!Podcast17335_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Also unbinds while a bind is still pending; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter stops reading cache status before the cache service is unbound.
            adapter.setStatusSource((CacheSource) null);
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

        // These views are looked up again when next needed; a null seekBar stops position updates
        // from broadcasts and RefreshTask.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    // Binds to the audio service if it isn't already bound or binding.
    final void startAudioService() {
        // The two flags keep a second bind from being issued; AudioServiceConnection clears
        // serviceBinding and sets serviceBound on connect.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the value every play request from this activity uses.
            audioIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Starts playing the track at the given index through the audio service.
    void playTrack(int trackIndex) {
        // The playlist index moves first, so it changes even if playback is skipped below for a
        // null item or an unbound service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the list adapter, not the playlist, with the same index.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); // Make sure service knows what's playing
            audioService.refreshPlaylist();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) { // If we're already bound to cache
                // A stored cache position of 0 or more is sent as SEEK_TO; after Rewind it is 0.
                int playPosition = audioCacheService.getPosition(item.getUri());
                if (playPosition >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", playPosition);
                }
            }
            startService(intent);

            // Track title view is looked up again when next needed
            trackTitleView = null;

            // When not yet bound, the play intent itself is used for the binding as well.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Clears the pending track info request and shows the result on the UI thread.
    void showTrackInfo(AudioItem item, LoadedTrack track) {
        trackInfoTask = null; // Task is finished now
        trackInfoItem = null; // Task is finished now
        if (handler != null) {
            // ShowTrackInfoTask removes dialog 3, fills the fields and shows dialog 2 on the UI
            // thread.
            handler.post(new ShowTrackInfoTask(this, item, track));
        }
    }

    // Fills the Track Info fields from the item and, if available, the stream metadata.
    void setTrackInfo(AudioItem item, LoadedTrack track) {
        // LoadedTrack.empty() is compared by identity, so only a real stream result adds the song
        // title and server status lines.
        if (track != null && track != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                // Example: item title Radio and song title Tune give Radio, two line separators,
                // then Tune.
                trackInfoTitle = item.getTitle() + newline + newline + track.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads online, zero offline; then current and unique listeners,
            // peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = new StringBuilder()
                    .append(track.getStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(track.getCurrentListeners()), Integer.valueOf(track.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(track.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(track.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(track.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so those sections are hidden in dialog
        // 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    // Hands the given playlist to the audio service, carrying over its current track and player state.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compared with the activity's current playlist, not newPlaylist; when identical,
                // the index search is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service holding a different list keeps it; returning here skips
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service index is kept only while it still points at the item the service
                    // plays; otherwise that item is looked up in the new list, first as an item,
                    // then by URI. Example: an item at 4 that sits at 2 in the rebuilt list ends
                    // at 2.
                    if (currentTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // -1 or an index past the end leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // Also reached when the service has no playlist, which simply hands newPlaylist over.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    // True if the given URI has a downloaded file in the cache.
    public boolean cachedFileExists(String fromUri) {
        // Asks the disk, not just the cache's records, whether the file for the URI exists; false
        // while the cache service is unbound or the URI is null or empty.
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getCachedFilePath(fromUri)).exists();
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

    // Returns the name of the specified ringtone type (ringtone, alarm, or notification sound)
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);	// ringtone
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound); //"notification sound"
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound); // alarm sound
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return(name);
    }

    /**
     * A builder playlist without setTracks becomes the manager's current playlist; the EXPAND
     * intent carries the resource array ids to fill it and asks for a save afterwards.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast17335_PlaylistManager.class);
        Playlist expandablePlaylist = new PlaylistBuilder(this).setFolder("Podcast17335/podcast_playlist_292358_295341_17335").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.mivorio.dev295341.app292358.Podcast17335_Episode").build();
        if (expandablePlaylist != null) {
            Podcast17335_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17335_track_files);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17335_track_titles);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17335_track_descriptions);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17335_track_types);
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17335_playlist.json");
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status makes
            // PlaylistManagerReceiver call hideRefreshProgress.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    // Returns the shuffle mode of the current playlist, audio service, or whichever one gets the mode first.
    final ShuffleMode getShuffleMode() {
        // Order of preference: the activity's playlist, then the service, then SEQUENTIAL.
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL; // pick any default mode
            }
        }
        return(shuffleMode);
    }

    /**
     * Stores the first visible row and its pixel offset for refreshList's setSelectionFromTop;
     * with no child view the offset is 0.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Initializes playlist adapter, sets list adapter, then restores the saved list position,
    // then syncs the list with the AudioService (if a sync is pending)
    void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls swap in the current playlist and
            // attach the cache service if it is bound.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17335));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // Read list position that was saved in onPause
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // Restores the position saveListPosition wrote; with nothing saved both values are
                // 0, the top of the list.
                getListView().setSelectionFromTop(index, top);
            }

            // A pending sync starts track 0 when the service is stopped or paused on another list;
            // the flag is cleared after one check whether or not playback starts.
            if (pendingSync && playlist != null && audioService != null) {
                boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackIsPlaying)) { // service stopped, or paused on another list?
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * True for the same list even when nothing is audible; a stopped service holding this list
     * counts too.
     */
    final boolean isPlayingThisPlaylist() {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Builds the Share intent describing what's currently playing.
    private Intent buildShareIntent() {
        // Prefers the service's now-playing text plus its current item's URI; without a prepared
        // service it describes the list's current item, and with neither it falls back to the
        // activity title.
        String trackInfo = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no_track placeholder counts as no text.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                trackInfo = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (trackInfo.length() > 0) {
                    trackInfo = trackInfo + " ";
                }
                trackInfo = trackInfo + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackInfo = describeTrack(playlist.getCurrentItem());
        }
        String shareText = trackInfo.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId)) : trackInfo;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    // Sets the repeat mode to the specified setting.
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and the playlist, then persists it under the key onClick
        // reads when cycling.
        if (audioService != null) { // Make sure service sees new repeat mode
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One toast is created lazily and reused, so repeated changes update its text.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText so it survives recreation, and looks up the title view lazily.
     */
    void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setBackgroundImage() {
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17335_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }
    }

    // Indicates whether the given source differs from the last one whose metadata couldn't be parsed.
    boolean isNewBadHtml(String fromUri) {
        // A null URI counts as not new, so no fetch is started for it.
        return(fromUri != null && !fromUri.equals(lastBadHtml));
    }

    // Hands the current playlist to the PlaylistManager service and asks it to save the list.
    final void savePlaylist() {
        // The playlist reaches the manager through its static current playlist; the intent carries
        // only the file name.
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.SAVE", null, this, Podcast17335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17335_playlist.json");
        Podcast17335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Sets the progress indicator in the action bar
    private void showRefreshProgress() {
        // Without the menu yet, the request is remembered and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // Show it once the options menu has been created
        }
    }

    /**
     * Also clears the pending flag, so a later menu creation does not start the indicator.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binding callbacks for the audio service; they store the service and binding flags on the
     * activity and reconcile its playlist with the one the service holds.
     */
    public static class AudioServiceConnection implements ServiceConnection {
        final Podcast17335 activity;

        public AudioServiceConnection(Podcast17335 activity) {
            this.activity = activity;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder fails the cast.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.serviceBound = true;
            activity.serviceBinding = false;
            if (activity.playlist != null && activity.audioService != null) {
                // An idle service gets this playlist; one holding the same playlist is adopted, so
                // the rows show the state the service keeps on it. A different one is left alone.
                Playlist svcPlaylist = activity.audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this list; one holding
                // the same list is adopted so the rows show the state the service keeps; a
                // different list is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(true);
                } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
                    activity.playlist = svcPlaylist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A pending sync runs now that the service is available.
                if (activity.pendingSync) {
                    activity.refreshList(activity.getListView());
                }
            }
            activity.invalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; audioService keeps its last value.
            activity.serviceBound = false;
            activity.serviceBinding = false;
        }
    }

    /**
     * Binding callbacks for the cache service; on connect it requests the cache file whose LOADED
     * broadcast starts the sync task, and points the adapter at the service.
     */
    public static class AudioCacheConnection implements ServiceConnection {
        final Podcast17335 activity;

        public AudioCacheConnection(Podcast17335 activity) {
            this.activity = activity;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBinding = false;
            // Its LOADED broadcast starts the sync task in the cache receiver.
            activity.audioCacheService.requestCache("Podcast17335_cache.dat");
            // Marks the service active when it already holds this list.
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource(activity.audioCacheService);
            }
            activity.invalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its status source until the next connect.
            activity.audioCacheBound = false;
            activity.audioCacheBinding = false;
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setStatusSource((CacheSource) null);
            }
        }
    }

    // Blinks the time view on each ProgressTimer tick.
    public static class ProgressTimerListener implements Runnable {
        /**
         * Each run flips the label between VISIBLE and INVISIBLE; INVISIBLE keeps its layout
         * space, so the row does not shift.
         */
        final Podcast17335 activity;

        public ProgressTimerListener(Podcast17335 activity) {
            this.activity = activity;
        }

        public void run() {
            if (activity.timeCurrentView != null) {
                activity.timeCurrentView.setVisibility(
                        activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class RefreshTask implements Runnable {
        /**
         * Moves the seek bar and time label to the service position, then reposts itself after
         * 1000 ms while the service is playing.
         */
        final Podcast17335 activity;

        public RefreshTask(Podcast17335 activity) {
            this.activity = activity;
        }

        public void run() {
            // Ends without rescheduling when the service or the seek bar is gone.
            if (activity.audioService != null && activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                if (activity.timeCurrentView == null) {
                    activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
                }
                // A position of 0 or less shows 0:00 and resets the bar.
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
                // Reposts only while playing, so a pause or stop ends the loop until something
                // posts it again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.refreshTask, 1000);
                }
            }
        }
    }

    public static class OkClickListener implements DialogInterface.OnClickListener {
        final Podcast17335 activity;

        public OkClickListener(Podcast17335 activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            // With the flag cleared, onSaveInstanceState stops recording the dialog's scroll
            // offset.
            activity.showingTrackInfo = false;
        }
    }

    public static class CancelListener implements DialogInterface.OnCancelListener {
        final Podcast17335 activity;

        public CancelListener(Podcast17335 activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    // Cancelling the "getting track info" dialog stops the fetch behind it.
    public static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Does nothing once the reader has finished, since the result paths already clear
         * trackInfoTask.
         */
        final Podcast17335 activity;

        public ProgressCancelListener(Podcast17335 activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                // Removing the dialog means the next showDialog(3) creates it afresh and
                // onPrepareDialog starts a new reader.
                activity.removeDialog(3);
            }
        }
    }

    public static class ShowTrackInfoTask implements Runnable {
        final Podcast17335 activity;
        final AudioItem item;
        final LoadedTrack info;

        public ShowTrackInfoTask(Podcast17335 activity, AudioItem item, LoadedTrack info) {
            this.activity = activity;
            this.item = item;
            this.info = info;
        }

        public void run() {
            // Order matters: drop the progress dialog, fill the fields, set the flag
            // onPrepareDialog checks, then show dialog 2.
            activity.removeDialog(3);
            activity.setTrackInfo(item, info);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // The analytics label depends on whether this URI was just recorded as a bad source.
            if (activity.isNewBadHtml(item.getUri())) {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
            } else {
                Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
            }
        }
    }

    // The asset could not be opened: only the item's own title and description are shown.
    public static class ShowErrorTask implements Runnable {
        /**
         * Posted from onPrepareDialog when the asset could not be opened; the fields are filled
         * directly instead of through setTrackInfo.
         */
        final Podcast17335 activity;
        final AudioItem item;

        public ShowErrorTask(Podcast17335 activity, AudioItem item) {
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

    /**
     * Posted when dialog 3 was prepared without an item; it only removes the dialog and shows a
     * toast.
     */
    public static class ShowNullItemTask implements Runnable {
        final Podcast17335 activity;

        public ShowNullItemTask(Podcast17335 activity) {
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Run through View.post, so the saved offset is applied after the dialog is laid out.
     */
    public static class ScrollTask implements Runnable {
        final Podcast17335 activity;
        final ScrollView scrollView;

        public ScrollTask(Podcast17335 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    // Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
    public static class MetadataCallback implements InfoLoadCallback {
        /**
         * Other reason codes leave lastBadHtml as it is, so those sources may be fetched again;
         * every error still shows an empty result.
         */
        final Podcast17335 activity;
        final AudioItem item;

        public MetadataCallback(Podcast17335 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onLoaded(LoadedTrack track) {
            activity.showTrackInfo(item, track);
        }

        public void onError(String uri, int reasonCode) {
            switch (reasonCode) {
                case -3:
                case -1:
                    activity.lastBadHtml = uri;
                    break;
                default:
                    break;
            }
            activity.showTrackInfo(item, LoadedTrack.empty());
        }
    }

    // Tags read from an asset or file; null metadata leaves artist, album and year empty.
    public static class InfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
        /**
         * Clears the request and swaps the dialogs itself instead of going through showTrackInfo,
         * so the fields are set directly from the tags.
         */
        final Podcast17335 activity;
        final AudioItem item;

        public InfoCallback(Podcast17335 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onMetadata(MediaMetadataInfo metadata) {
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

/*
 * Owns one MediaPlayer at a time and drives it from start commands (play, pause, stop, next,
 * previous) and from the player's prepared, completion and error callbacks. load() releases the
 * previous player, announces the new track, picks a data source and prepares asynchronously.
 * onPrepared then applies any pending seek and either starts or leaves the track paused, according
 * to startWhenPrepared. Every state change goes through setPlayerState, which copies the state
 * onto the playlist and onto the current item's cache status before broadcasting it. While
 * playing, a main-looper Handler loop broadcasts the position once a second.
 */
package com.mivorio.dev295341.app292358;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist handed over by a screen. Screens start it with the command
 * actions below and bind to it for the getters; unbinding leaves a started service playing. Every
 * change is broadcast inside the app. The service keeps the current index and PlayerState of its
 * playlist, and the current item's status in the download cache, up to date, so the list rows
 * follow playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * These are the command actions matched in onStartCommand. START matches none of them, so a
     * START command only reads the player type.
     */
    static final String ACTION_START = "com.mivorio.dev295341.app292358.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev295341.app292358.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev295341.app292358.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev295341.app292358.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev295341.app292358.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev295341.app292358.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev295341.app292358.extra.TRACK_INDEX";
    /**
     * Milliseconds. A value of -1, or a missing extra, means no seek.
     */
    static final String EXTRA_SEEK_TO = "com.mivorio.dev295341.app292358.extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev295341.app292358.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev295341.app292358.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev295341.app292358.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "com.mivorio.dev295341.app292358.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app292358.broadcast.ERROR";

    // The podcast screens act only on broadcasts of player type 2.
    private static final int DEFAULT_PLAYER_TYPE = 2;
    private static final long POSITION_PERIOD_MS = 1000;

    /**
     * The position loop is posted to the main looper, the same thread that runs the service's
     * lifecycle callbacks and onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The value is -1 until a track is loaded. stop() keeps it and currentItem, so refreshPlaylist
     * can still find the last track.
     */
    private int trackIndex = -1;
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType = DEFAULT_PLAYER_TYPE;
    /**
     * This is true only between onPrepared and the next releasePlayer. getPosition, getDuration
     * and seekTo touch the player only while it is true.
     */
    private boolean prepared;
    /**
     * This decides whether onPrepared starts playback or leaves the track Paused. load() sets it,
     * and pause() during Preparing clears it.
     */
    private boolean startWhenPrepared;
    /**
     * Milliseconds to seek to once the player is prepared, or -1 for none. onPrepared seeks only
     * for values above 0.
     */
    private int pendingSeek = -1;
    private boolean streaming;
    private boolean playingLocalFile;
    private boolean active;

    // Downloaded files are found through the cache service, bound for the service's lifetime.
    private AudioCacheService audioCache;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder is unwrapped. With any other binder audioCache stays null,
            // cached copies are never played and no cache status is set.
            if (service instanceof ServiceBinder) {
                audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            // The loop reschedules itself only while playing, so a pause or a stop ends it without
            // extra bookkeeping.
            if (isPlaying()) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_PERIOD_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The result of bindService records whether onDestroy must call unbindService.
        cacheBound = bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The loop is removed before the player is released, so it cannot read from a released
        // player.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind may carry a player type, which then tags later STATE_CHANGED broadcasts.
        readPlayerType(intent);
        return new ServiceBinder(this);
    }

    @Override
    public void onRebind(Intent intent) {
        readPlayerType(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A started service keeps playing; true asks for onRebind on the next bind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            readPlayerType(intent);
            if (ACTION_PLAY.equals(action)) {
                // Without an index extra, the playlist's current index is played. If no playlist
                // has been set, play() ignores the default 0.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                moveOn(TrackAdvance.MANUAL);
            } else if (ACTION_PREVIOUS.equals(action)) {
                playPrevious();
            }
        }
        // After the system kills the service it is not restarted, so playback is not resumed.
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, DEFAULT_PLAYER_TYPE);
        }
    }

    // ---- commands

    private void play(int index, int seekTo) {
        // Nothing happens until a screen has set a playlist through the binder, nor for an index
        // outside that playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same index, the same uri and a live player lead to a resume instead of a reload.
        // Example: Play on paused track 3 with seek 30000 seeks and restarts. On a track that is
        // already playing it only seeks, and while preparing it stores the seek.
        if (index == trackIndex && item.isSameAs(currentItem) && player != null
                && playerState != PlayerState.Stopped) {
            // The item already loaded resumes (or keeps playing) at the given position.
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playerState == PlayerState.Preparing) {
                startWhenPrepared = true;
            } else if (playerState == PlayerState.Paused) {
                player.start();
                setPlayerState(PlayerState.Playing);
                startPositionUpdates();
            }
            return;
        }
        load(index, item, seekTo);
    }

    private void load(int index, AudioItem item, int seekTo) {
        if (item == null) {
            return;
        }
        // The old player is released before any field changes. The callbacks compare against
        // player, so late calls from the old instance are ignored.
        releasePlayer();
        trackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED and the now-playing text go out before preparing, so screens update even
        // if the source then fails.
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        send(changed);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        pendingSeek = seekTo;
        // A freshly loaded track starts once it is prepared unless pause() arrives first.
        startWhenPrepared = true;
        try {
            // Both kinds of exception lead to fail(), which releases the player and broadcasts
            // ERROR and then Stopped.
            setDataSource(item);
        } catch (IOException e) {
            fail();
            return;
        } catch (RuntimeException e) {
            fail();
            return;
        }
        setPlayerState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /**
     * An asset is read from the playlist's folder, a downloaded file from its cache path, a file
     * on the device from its path; anything else is streamed from its URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String uri = item.getUri();
        // Both flags are cleared first, so an asset leaves both of them false.
        streaming = false;
        playingLocalFile = false;
        if (item.isAsset()) {
            String folder = playlist.getFolder();
            // Example: folder "pod" and uri "ep1.mp3" give "pod/ep1.mp3". An empty or null folder
            // uses the uri alone.
            String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        // A downloaded copy is tried before the file and URL cases, so a cached remote item plays
        // from disk and counts as a local file.
        String cachedPath = getCachedPath(uri);
        if (cachedPath != null) {
            player.setDataSource(cachedPath);
            playingLocalFile = true;
        } else if (item.isLocalFile()) {
            player.setDataSource(uri);
            playingLocalFile = true;
        } else {
            player.setDataSource(uri);
            streaming = true;
        }
    }

    private String getCachedPath(String uri) {
        if (audioCache != null && audioCache.isCached(uri)) {
            String path = audioCache.getCachedFilePath(uri);
            // A cache record alone is not enough. The path must be non-empty and the file must
            // exist, otherwise the uri itself is used.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            // The position is broadcast once more because the loop stops here, so screens show
            // where playback paused.
            broadcastPosition(player.getCurrentPosition());
            setPlayerState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            // The track stays loaded, paused, once it is prepared.
            startWhenPrepared = false;
        }
    }

    private void stop() {
        // The broadcast is skipped when the state is already Stopped. stopSelf ends the started
        // state, but screens that are still bound keep the service alive until they unbind.
        releasePlayer();
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        stopSelf();
    }

    private void playPrevious() {
        if (playlist != null) {
            // The playlist is first put back on the track actually loaded, since a screen may have
            // moved its index in the meantime.
            playlist.setCurrentIndex(trackIndex);
            playlist.previous();
            int index = playlist.getCurrentIndex();
            if (playlist.isValidIndex(index)) {
                // Previous always reloads, even when the playlist returns the same index, so the
                // track starts again from 0.
                load(index, playlist.getItem(index), -1);
            }
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes. After a finished track
     * it gives -1 at the end of the list, which stops; the user's Next on the last track stays.
     */
    private void moveOn(TrackAdvance advance) {
        if (playlist == null) {
            return;
        }
        // The playlist is first put back on the loaded track, so next() steps from the track
        // really playing.
        playlist.setCurrentIndex(trackIndex);
        playlist.next(advance);
        int index = playlist.getCurrentIndex();
        if (index == -1) {
            stop();
        } else if (advance == TrackAdvance.AUTOMATIC || index != trackIndex) {
            load(index, playlist.getItem(index), -1);
        }
    }

    // ---- player callbacks

    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has been replaced or released are dropped.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        // The seek is used once. Clearing it keeps a later seekTo from being overridden.
        pendingSeek = -1;
        if (startWhenPrepared) {
            player.start();
            setPlayerState(PlayerState.Playing);
            startPositionUpdates();
        } else {
            setPlayerState(PlayerState.Paused);
        }
    }

    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            handler.removeCallbacks(positionUpdater);
            // STOPPED is written before moveOn loads the next track, so the finished item's status
            // does not stay PLAYING.
            setCacheStatus(CacheStatus.STOPPED);
            moveOn(TrackAdvance.AUTOMATIC);
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before the release and goes into R.string.audio_error_cannot_play.
        String title = currentItem != null ? currentItem.getTitle() : "";
        releasePlayer();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, title));
        send(error);
        // ERROR is sent before the Stopped state change.
        setPlayerState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = -1;
    }

    // ---- broadcasts

    private void setPlayerState(PlayerState state) {
        // Preparing sets no cache status. Only Playing, Paused and Stopped map onto one.
        playerState = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        if (state == PlayerState.Playing) {
            setCacheStatus(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
        } else if (state == PlayerState.Paused) {
            setCacheStatus(CacheStatus.PAUSED);
        } else if (state == PlayerState.Stopped) {
            setCacheStatus(CacheStatus.STOPPED);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item travels as a Parcelable extra. It is null while nothing has been
        // loaded.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    // The current item's status in the download cache follows the player, as the screens' cache
    // sync sets it; its saved position stays.
    private void setCacheStatus(CacheStatus status) {
        if (audioCache != null && currentItem != null) {
            audioCache.setStatus(currentItem.getUri(), status);
        }
    }

    private void startPositionUpdates() {
        // Removing the loop first keeps only one loop running when updates are started twice.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void broadcastPosition(int position) {
        if (currentItem != null) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            intent.putExtra(EXTRA_FILE, currentItem.getUri());
            send(intent);
        }
    }

    // Kept inside the app: the screens register their receivers unexported.
    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    // ---- members the screens call through the binder

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The screen's object itself is kept, so later index and state writes land on the screen's
     * list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Finds the track being played in the playlist last handed over and copies the service's
     * index and PlayerState onto it. It never starts or stops the player.
     */
    public void refreshPlaylist() {
        if (playlist == null || currentItem == null) {
            return;
        }
        // When the handed-over list no longer has the track at trackIndex, the track is looked up
        // by uri. When indexOf answers -1, the list is left untouched.
        if (!currentItem.isSameAs(playlist.getItem(trackIndex))) {
            trackIndex = playlist.indexOf(currentItem);
        }
        if (trackIndex != -1) {
            playlist.setCurrentIndex(trackIndex);
            playlist.setPlayerState(playerState);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    // AudioItem.empty() until something has played, so callers can ask for its uri.
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    // Milliseconds; -1 while nothing is prepared.
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // This is false once the player is released, even though the flag keeps its last value.
        return player != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return player != null && playingLocalFile;
    }

    public int getDuration() {
        // Milliseconds once prepared. MediaPlayer may answer -1 for a stream without a known
        // length.
        return prepared ? player.getDuration() : 0;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.getTitle() != null ? currentItem.getTitle() : "";
    }

    // The mode is kept by the playlist being played.
    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else if (playerState == PlayerState.Preparing) {
            // While preparing, the seek is stored for onPrepared, which ignores 0. In any other
            // unprepared state the seek is dropped.
            pendingSeek = ms;
        }
    }

    public int getPlayerType() {
        return playerType;
    }
}

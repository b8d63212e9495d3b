/*
 * Holds one screen's fixed track list together with mutable play state (shuffle, repeat, player
 * state, current index) in volatile fields, so that writes from one thread are seen by readers on
 * another. Index -1 means no current track; getItem and getUri turn any out-of-range index into
 * null. previous and next move the index by the repeat and shuffle rules.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen with the player's position in them. Built by PlaylistBuilder,
 * saved and loaded by PlaylistStore, and shared with AudioService.
 */
public class Playlist {
    private static final Random RANDOM = new Random();

    final String id;
    final String title;
    final String folder;
    final String className;
    final ExpandMode expandMode;
    final List<AudioItem> items;
    /** When the tracks were built from the arrays and feeds, ms since the epoch; 0 for none. */
    final long timestamp;
    private volatile ShuffleMode shuffleMode;
    private volatile RepeatMode repeatMode;
    private volatile PlayerState playerState = PlayerState.Stopped;
    private volatile int currentIndex = -1;

    Playlist(String id, String title, String folder, String className, ExpandMode expandMode,
            ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items, long timestamp) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.className = className;
        this.expandMode = expandMode != null ? expandMode : ExpandMode.MANUAL;
        this.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
        this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
        // Copies the list, so later changes to the caller's list do not reach the playlist; a null
        // list throws.
        this.items = new ArrayList<AudioItem>(items);
        this.timestamp = timestamp;
    }

    /** True when the arrays hold a feed entry, which only the playlist manager may expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only indices present in both arrays are checked; entries past the end of the shorter
        // array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before comparing playlists; nothing to prepare. */
    public static void checkState() {
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public int size() {
        return items.size();
    }

    public String getFolder() {
        return folder;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public ExpandMode getExpandMode() {
        return expandMode;
    }

    /** The episode activity of this playlist. */
    public String getClassName() {
        return className;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void previous() {
        int index = currentIndex - 1;
        if (index < 0) {
            // Moving back from the first track wraps to the last one under ALL_TRACKS; otherwise
            // Math.min keeps it at 0, or at -1 when the list is empty. Example: size 5 at index 0
            // gives 4 with ALL_TRACKS and 0 with OFF.
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : Math.min(0, items.size() - 1);
        }
        currentIndex = index;
    }

    /**
     * After a finished track ONE_TRACK repeats it and the end of the list stops (-1) unless
     * ALL_TRACKS wraps; the user's Next stays on the last track instead of stopping.
     */
    public void next(TrackAdvance advance) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            // ONE_TRACK repeats only when a track is current; at index -1 the rules below apply.
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index = RANDOM.nextInt(currentIndex >= 0 ? size - 1 : size);
            // Draws from size-1 slots and shifts any draw at or past the current index up by one,
            // so the current track is never picked again. Example: size 4, current 2, draws 0 to
            // 2, and a draw of 2 becomes 3, giving 0, 1 or 3. With no current track all size slots
            // are possible. Shuffle never stops at the end of the list.
            currentIndex = currentIndex >= 0 && index >= currentIndex ? index + 1 : index;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (advance == TrackAdvance.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    public boolean isIdentical(Object other) {
        // Identity only: two playlists with the same content are not identical.
        return this == other;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicates the earliest index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentIndex(int index) {
        // No range check: any index can be set, and an out-of-range one makes getCurrentItem
        // return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }
}

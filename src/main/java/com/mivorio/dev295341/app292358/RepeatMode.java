package com.mivorio.dev295341.app292358;

/** What happens after a track ends. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}

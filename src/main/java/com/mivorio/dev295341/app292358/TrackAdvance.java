package com.mivorio.dev295341.app292358;

/** Why the playlist moves to another track: the user asked, or the track finished. */
public enum TrackAdvance {
    MANUAL, AUTOMATIC
}

package com.mivorio.dev295341.app292358;

/** Order in which a playlist is played. */
public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}

package com.mivorio.dev295341.app292358;

/** How an uncached remote episode is played: streamed, or downloaded then played. */
public enum PlayMode {
    STREAM, DOWNLOAD
}

package com.mivorio.dev295341.app292358;

/** State of the audio player, also kept by the playlist it plays. */
public enum PlayerState {
    Playing, Paused, Stopped, Preparing
}

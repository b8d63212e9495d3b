package com.mivorio.dev295341.app292358;

/** When a playlist is expanded from its feeds: only on request (load, refresh). */
public enum ExpandMode {
    MANUAL
}

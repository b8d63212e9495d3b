/*
 * Holds lookup tables that turn enum ordinals into small case numbers for switch statements. Each
 * array is indexed by ordinal, listed constants map to 1, 2 or 3, and any other constant stays 0;
 * for example, RepeatMode.ALL_TRACKS maps to 3.
 */
package com.mivorio.dev295341.app292358;

final class ErrorAndRepeatSwitchMaps {
    /**
     * This table is sized and indexed by PlaylistStatus values.
     */
    static final int[] $SwitchMap$com$mivorio$dev295341$app292358$ErrorType = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev295341$app292358$RepeatMode;

    static {
        // Each entry is set in its own try block, so a constant missing at run time leaves just
        // that slot at 0 without stopping the rest of the setup.
        try {
            $SwitchMap$com$mivorio$dev295341$app292358$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }

        try {
            $SwitchMap$com$mivorio$dev295341$app292358$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }

        try {
            $SwitchMap$com$mivorio$dev295341$app292358$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }

        $SwitchMap$com$mivorio$dev295341$app292358$RepeatMode = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$mivorio$dev295341$app292358$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }

        try {
            $SwitchMap$com$mivorio$dev295341$app292358$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }

        try {
            $SwitchMap$com$mivorio$dev295341$app292358$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
    }
}

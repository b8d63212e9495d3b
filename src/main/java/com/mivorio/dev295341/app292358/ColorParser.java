package com.mivorio.dev295341.app292358;

import android.graphics.Color;

/**
 * Colour strings as "#RRGGBB", "#AARRGGBB" or a colour name.
 */
public final class ColorParser {

    private ColorParser() {
    }

    /**
     * @throws IllegalArgumentException when the text is not a colour
     */
    public static int parseColor(final String color) {
        return Color.parseColor(color);
    }
}

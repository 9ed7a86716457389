package com.wellaren.core;

import android.graphics.Color;

public final class ColorUtils {

    public enum Theme {
        Dark, Light
    }

    /**
     * Color.WHITE for text on a dark colour, Color.BLACK on a light one, by the colour's perceived
     * brightness.
     */
    public static int getContrastColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}

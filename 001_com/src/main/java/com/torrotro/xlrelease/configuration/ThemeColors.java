/*
 * Maps each ThemeColor constant to a CSS hex code through a static EnumMap filled once when the
 * class loads; the private constructor keeps the class from being instantiated.
 */
package com.torrotro.xlrelease.configuration;

import java.util.EnumMap;
import java.util.Map;

/**
 * The CSS color code of each theme color.
 */
public final class ThemeColors {
    private static final Map<ThemeColor, String> CODES = new EnumMap<>(ThemeColor.class);

    static {
        CODES.put(ThemeColor.GREEN, "#3d9a50");
        CODES.put(ThemeColor.BLUE, "#2c6fb7");
        CODES.put(ThemeColor.ORANGE, "#e3781c");
        CODES.put(ThemeColor.RED, "#c8372d");
        CODES.put(ThemeColor.PURPLE, "#7a4fa3");
        CODES.put(ThemeColor.GRAY, "#6b7178");
    }

    private ThemeColors() {
    }

    /**
     * Every one of the six constants has an entry, so any constant yields a code; a null color
     * yields null from EnumMap.get.
     */
    public static String colorCode(ThemeColor color) {
        return CODES.get(color);
    }
}

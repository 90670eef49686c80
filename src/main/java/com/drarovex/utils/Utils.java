package com.drarovex.utils;

import java.util.Locale;

public class Utils {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * A byte count for people: "512 bytes", "1.5 MB".
     */
    public static String dataSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}

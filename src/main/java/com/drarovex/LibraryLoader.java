package com.drarovex;

/**
 * The entry points of libv that LibraryManager calls once the library is loaded.
 */
public class LibraryLoader {
    public static native void setenv(String name, String value);

    public static native void debugWait();

    public static native void init();
}

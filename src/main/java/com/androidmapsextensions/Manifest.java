package com.androidmapsextensions;

/**
 * Holds the permission name this package declares for cloud messaging; the string matches the one
 * in com.welrovex.terminal.Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welrovex.terminal.permission.C2D_MESSAGE";
    }
}

package com.welrovex.terminal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.talvelin.buaawifi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.prireza.android.Popit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

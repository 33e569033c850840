package com.dornenia.all;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

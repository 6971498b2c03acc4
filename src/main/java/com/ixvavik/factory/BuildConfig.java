package com.ixvavik.factory;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.galvetia.oamanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

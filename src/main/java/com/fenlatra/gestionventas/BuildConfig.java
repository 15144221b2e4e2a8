package com.fenlatra.gestionventas;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

package com.yy.roomviewer;

final class BuildConfig {
    static final String VIEWER_URL = "https://spectator.example/";
}

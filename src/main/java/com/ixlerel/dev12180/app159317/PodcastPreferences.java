package com.ixlerel.dev12180.app159317;

import android.content.Context;

/** The player settings a screen reads when it starts. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** This app plays every track through the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

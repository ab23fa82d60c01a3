package com.ixlerel.dev12180.app159317;

/** Receives a track's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

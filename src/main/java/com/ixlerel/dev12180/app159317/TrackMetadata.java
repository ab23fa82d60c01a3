package com.ixlerel.dev12180.app159317;

/**
 * A live stream's status as its server's status page reports it. {@link #empty()} is one shared
 * object that stands for "no status"; callers compare against it with ==.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** Nonzero while the stream is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song on the air; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}

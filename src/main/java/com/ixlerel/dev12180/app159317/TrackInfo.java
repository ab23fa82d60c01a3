package com.ixlerel.dev12180.app159317;

/** A track's tags as the info dialog shows them; a tag the file lacks is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

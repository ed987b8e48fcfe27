/*
 * Holds the result of a track info lookup: listener counts and bitrate read from a stream status
 * page, and the name, title, artist, album and year strings. The strings start as "" and are
 * package-private, so the lookup tasks in this package fill them directly; the numbers default to
 * 0.
 */
package com.mivorio.dev233649.app217592;

/**
 * What a track info lookup found: a live stream's status figures and song, or a file's tags.
 */
public class StreamInfo {
    /**
     * Every failed lookup returns this one shared instance, so callers must not change its fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String name = "";
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Turns null into "", so getters never return null for any value set through this method.
     */
    static String orEmpty(String text) {
        return text != null ? text : "";
    }
}

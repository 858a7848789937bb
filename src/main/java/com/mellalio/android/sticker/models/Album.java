package com.mellalio.android.sticker.models;

/**
 * A saved picture: its file name, absolute path and last-modified time.
 */
public class Album {
    private final String title;
    private final String path;
    /**
     * Stored as given; this class neither parses nor formats it.
     */
    private final String date;

    public Album(String title, String path, String date) {
        this.title = title;
        this.path = path;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getDate() {
        return date;
    }
}

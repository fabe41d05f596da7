package com.tordafen.practice.models;

/**
 * A song found in the device's media store, identified by its MediaStore _ID.
 */
public class Song {
    private long id;
    private String title;
    private String artist;

    public Song(long id, String title, String artist) {
        this.id = id;
        this.title = title;
        this.artist = artist;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}

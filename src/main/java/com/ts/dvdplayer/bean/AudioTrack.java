/*
 * Holds one track's id and display name; neither is checked, so a null name is kept as given.
 */
package com.ts.dvdplayer.bean;

/**
 * One audio track of the playing video: the id the player selects it by, and its label.
 */
public class AudioTrack {
    private int id;
    private String name;

    public AudioTrack(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

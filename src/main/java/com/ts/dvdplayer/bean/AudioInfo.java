/*
 * Holds a track's path, display name and tag metadata, built either from plain strings or from a
 * MediaWrapper. All five fields start as empty strings. isDecoded reports whether every field is
 * filled. The artist, album and title getters substitute the app's "unknown" string when a field
 * is empty, while toString shows the raw values.
 */
package com.ts.dvdplayer.bean;

import android.text.TextUtils;

import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.io.Serializable;

public class AudioInfo implements Serializable {
    private String path = "";
    private String playName = "";
    private String artist = "";
    private String album = "";
    private String title = "";

    public AudioInfo(String path, String playName, String artist, String album, String title) {
        this.path = path;
        this.playName = playName;
        this.artist = artist;
        this.album = album;
        this.title = title;
    }

    public AudioInfo(String path, String playName) {
        this.path = path;
        this.playName = playName;
    }

    /**
     * Path comes from the wrapper's URI path and the display name from MediaRetriever; whatever
     * the wrapper returns replaces the empty defaults, null included.
     */
    public AudioInfo(MediaWrapper mediaWrapper) {
        path = mediaWrapper.getUri().getPath();
        playName = MediaRetriever.getPlayName(mediaWrapper);
        artist = mediaWrapper.getArtist();
        album = mediaWrapper.getAlbum();
        title = mediaWrapper.getTitle();
    }

    /**
     * TextUtils.isEmpty counts null as empty, so a null in any field makes this false.
     */
    public boolean isDecoded() {
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(playName)
                && !TextUtils.isEmpty(artist) && !TextUtils.isEmpty(album)
                && !TextUtils.isEmpty(title);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPlayName() {
        return playName;
    }

    public void setPlayName(String playName) {
        this.playName = playName;
    }

    public String getArtist() {
        // An empty or null artist yields the string resource named "unknown", looked up by name at
        // call time, so callers cannot tell a missing tag from one literally holding that text.
        return TextUtils.isEmpty(artist) ? DVDApplication.getAppResources().getString(
                ResourceUtils.getStringId("unknown")) : artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return TextUtils.isEmpty(album) ? DVDApplication.getAppResources().getString(
                ResourceUtils.getStringId("unknown")) : album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return TextUtils.isEmpty(title) ? DVDApplication.getAppResources().getString(
                ResourceUtils.getStringId("unknown")) : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so empty tags show as '' rather than the "unknown" text the
        // getters return.
        return "AudioInfo{" + "path='" + path + '\'' + ", playName='" + playName + '\''
                + ", artist='" + artist + '\'' + ", album='" + album + '\'' + ", title='" + title
                + '\'' + '}';
    }
}

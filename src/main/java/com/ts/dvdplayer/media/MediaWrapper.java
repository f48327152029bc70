/*
 * Represents one playable file. The first two constructors build it from a libvlc Media or a bare
 * uri, guessing audio or video from the extension. The long constructor restores every field from
 * stored values. The uri never changes and is the only thing equals and hashCode look at. So a
 * freshly scanned item and a stored copy with different times or pictures still count as the same
 * entry in lists and hashed collections.
 */
package com.ts.dvdplayer.media;

import android.graphics.Bitmap;
import android.net.Uri;

import com.ts.dvdplayer.utils.Extensions;

import java.util.Locale;

import org.videolan.libvlc.Media;

/**
 * One video or audio item as the whole app passes it around. Two items are equal when their uris
 * are, so lists find an item again with indexOf and contains.
 */
public class MediaWrapper {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    /**
     * Final because equality and hashing rest on it; changing it would lose the item inside a
     * HashMap or HashSet.
     */
    private final Uri mUri;
    private int mType;
    private long mTime, mLength, mCollectTime;
    /**
     * mFlags only gains bits through addFlags; nothing here clears them.
     */
    private int mWidth, mHeight, mFlags;
    private String mPlayName, mTitle, mArtist, mAlbum, mArtworkURL;
    private Bitmap mPicture;
    /**
     * isPictureParsed is only written here, never read.
     */
    private boolean isCollected, isPictureParsed;

    public MediaWrapper(Media media) {
        this(media.getUri());
    }

    /**
     * The type comes from the file's extension: audio when it is one of Extensions.AUDIO and not
     * one of Extensions.VIDEO, else video. The play name is the file name.
     */
    public MediaWrapper(Uri uri) {
        mUri = uri;
        // A uri without a path becomes "", which finds no extension and makes the item a video
        // unless "" is listed as audio.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ENGLISH);
        int dot = path.lastIndexOf('.');
        // The extension keeps its dot and is taken from the whole lowercased path:
        // "/Music/Song.MP3" gives ".mp3". "/my.dir/file" gives ".dir/file", because the last dot
        // is inside a folder name.
        String ext = dot == -1 ? "" : path.substring(dot);
        // An extension in both lists counts as video, and any unknown extension is also video.
        mType = (!Extensions.VIDEO.contains(ext) && Extensions.AUDIO.contains(ext)) ? TYPE_AUDIO : TYPE_VIDEO;
        // getLastPathSegment gives "Song.MP3" for the example above, with its original case, and
        // null for a uri with no path segments.
        mPlayName = uri.getLastPathSegment();
    }

    /**
     * Built from a database row: the row's "title" column holds the play name and its
     * "albummusic" column the song title.
     */
    public MediaWrapper(Uri uri, long time, long length, int type, Bitmap picture, String title,
                        String artist, String album, String albumMusic, int width, int height,
                        String artworkURL, long collectTime, boolean isCollected) {
        mUri = uri;
        mTime = time;
        mLength = length;
        mType = type;
        mPicture = picture;
        mPlayName = title;
        mArtist = artist;
        mAlbum = album;
        mTitle = albumMusic;
        mWidth = width;
        mHeight = height;
        mArtworkURL = artworkURL;
        mCollectTime = collectTime;
        this.isCollected = isCollected;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getLocation() {
        return mUri.toString();
    }

    public long getTime() {
        return mTime;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getPlayName() {
        return mPlayName;
    }

    public void setPlayName(String playName) {
        mPlayName = playName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getArtworkURL() {
        return mArtworkURL;
    }

    public long getCollectTime() {
        return mCollectTime;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean collected) {
        isCollected = collected;
    }

    public Bitmap getPicture() {
        return mPicture;
    }

    public void setPicture(Bitmap picture) {
        mPicture = picture;
    }

    public void setPictureParsed(boolean parsed) {
        isPictureParsed = parsed;
    }

    /**
     * All four fields are overwritten together; passing null clears a field rather than keeping
     * its old value.
     */
    public void setMediaInfo(String playName, String artist, String album, String title) {
        mPlayName = playName;
        mArtist = artist;
        mAlbum = album;
        mTitle = title;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * Bits are ORed in: addFlags(1) then addFlags(2) leaves 3. VLCOptions reads bit 1 to decide
     * whether video is decoded.
     */
    public void addFlags(int flags) {
        mFlags |= flags;
    }

    @Override
    public boolean equals(Object obj) {
        // Time, type and picture are ignored, so two wrappers of the same uri with different play
        // positions are equal.
        return obj instanceof MediaWrapper && mUri.equals(((MediaWrapper) obj).mUri);
    }

    @Override
    public int hashCode() {
        // Matches equals, so hashed collections find an item by uri alone.
        return mUri.hashCode();
    }
}

/*
 * Feeds libvlc its options: a fixed list for the library, the audio output read from shared
 * preferences, and a per-media option that turns video decoding off unless the item was flagged
 * for it.
 */
package com.ts.dvdplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.videolan.libvlc.Media;

/**
 * Options handed to libvlc: for the library, the audio output and each media.
 */
public class VLCOptions {
    /**
     * MediaWrapper flag set by VlcPlayer on the items it plays with a video output.
     */
    private static final int MEDIA_VIDEO = 1;

    public static ArrayList<String> getLibOptions() {
        // A new mutable list on every call, so a caller may add its own options without touching
        // later calls.
        return new ArrayList<>(Arrays.asList("--no-drop-late-frames", "--no-skip-frames", "--audio-time-stretch"));
    }

    public static String getAout(SharedPreferences pref) {
        // "android_audiotrack" is used whenever no "aout" preference has been stored.
        return pref.getString("aout", "android_audiotrack");
    }

    public static void setMediaOptions(Media media, Context context, int flags) {
        // Flags 0 adds ":no-video", so an item is audio-only unless bit 1 was set on it
        // beforehand.
        if ((flags & MEDIA_VIDEO) == 0) media.addOption(":no-video");
    }
}

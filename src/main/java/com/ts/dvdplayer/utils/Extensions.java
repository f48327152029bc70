/*
 * Static lookup sets of file extensions, each filled once from a literal array in the static
 * initializer. VIDEO and AUDIO store entries with a leading dot, such as ".mkv". ".mp2" is in both
 * of them, so a check against either set accepts it.
 */
package com.ts.dvdplayer.utils;

import java.util.Arrays;
import java.util.HashSet;

public class Extensions {

    public static final HashSet<String> VIDEO = new HashSet<String>();
    public static final HashSet<String> AUDIO = new HashSet<String>();
    public static final HashSet<String> VLC = new HashSet<String>();
    public static final HashSet<String> LOCAL = new HashSet<String>();
    public static final HashSet<String> AUDIO_VLC = new HashSet<String>();

    static {
        final String[] video = new String[]{".mpeg", ".mpg", ".mp4", ".m4v", ".mp4v",
                ".3gp", ".3gp2", ".3gpp", ".mkv", ".mov", ".avi", ".divx", ".asf",
                ".amv", ".flv", ".webm", ".wmv", ".tts", ".vob", ".ogm", ".ogv",".f4v",".rmvb",".mp2v", ".mts",
                ".m2t", ".m2ts", ".m2v", ".wm", ".mpe", ".mp2", ".mpv2", ".mpeg1", ".mpeg2",
                ".mpeg4"};
        final String[] audio = new String[]{".ra", ".ape", ".aac", ".flac", ".ogg", ".mp1", ".mp2", ".mp3", ".awb", ".wav",
                ".mid", ".amr", ".mka", ".ac3", ".adt", ".adts", ".dts", ".m4a", ".oga", ".wma"};
        // These three sets store entries without the dot, such as "rmvb". That is the same form
        // FileUtils.getFileSuffix returns, since it gives the text after the last dot.
        final String[] vlc = new String[]{"rmvb"};
        final String[] local = new String[]{"wmv"};
        final String[] audio_vlc = new String[]{"wav", "flac", "wma"};

        VIDEO.addAll(Arrays.asList(video));
        AUDIO.addAll(Arrays.asList(audio));
        VLC.addAll(Arrays.asList(vlc));
        LOCAL.addAll(Arrays.asList(local));
        AUDIO_VLC.addAll(Arrays.asList(audio_vlc));
    }
}

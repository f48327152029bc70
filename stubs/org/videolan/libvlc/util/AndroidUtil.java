package org.videolan.libvlc.util;

import android.net.Uri;

import java.io.File;

/**
 * Stand-in for libvlc's AndroidUtil: turns files and stored locations into uris.
 */
public class AndroidUtil {
    public static Uri FileToUri(File file) {
        return Uri.fromFile(file);
    }

    public static Uri LocationToUri(String location) {
        return Uri.parse(location);
    }
}

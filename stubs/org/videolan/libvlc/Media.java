package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libvlc's Media: the location of one item and the options set on it.
 */
public class Media {
    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<>();

    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    /**
     * Does nothing here, unlike libvlc, which frees the native media.
     */
    public void release() {
    }
}

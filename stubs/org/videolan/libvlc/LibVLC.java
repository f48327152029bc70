package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for libvlc's LibVLC instance. libvlc is a native media engine that cannot load on the
 * JVM; this stand-in only holds the context and options its players are made with.
 */
public class LibVLC {
    private final Context mContext;
    private final ArrayList<String> mOptions;

    public LibVLC(Context context, ArrayList<String> options) {
        mContext = context;
        mOptions = options;
    }
}

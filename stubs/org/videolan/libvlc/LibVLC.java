package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for libvlc's LibVLC instance. libvlc is a native media engine that cannot load on the
 * JVM; the stand-in's players play through Android's own player, so it needs nothing of the
 * context and options it is made with.
 */
public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }
}

package org.videolan.libvlc.util;

import android.content.Context;

/**
 * Stand-in for libvlc's VLCUtil. The stand-in engine plays through Android's own player, so every
 * CPU it runs on is compatible and there is no error to report.
 */
public class VLCUtil {
    /**
     * Always true here, unlike libvlc, which inspects the device's CPU.
     */
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    public static String getErrorMsg() {
        return "";
    }
}

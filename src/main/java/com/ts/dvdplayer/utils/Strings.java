/*
 * Formats play times, for example for progress and duration, and runs small string tests over
 * paths. millisToString drops the sign first, splits whole seconds into hours, minutes and
 * seconds, then builds either a clock form or a "1h2min5s" text. The other helpers scan an array
 * or list and return on the first match.
 */
package com.ts.dvdplayer.utils;

import java.util.ArrayList;
import java.util.Locale;

public class Strings {

    /**
     * "65000" gives "01:05", "3725000" gives "1:02:05" and "-5000" gives "-00:05".
     */
    public static String millisToString(long millis) {
        return millisToString(millis, false, true);
    }

    /**
     * "3725000" gives "1h2min5s".
     */
    public static String millisToText(long millis) {
        return millisToString(millis, true, true);
    }

    /**
     * @param text    "1h2min5s" instead of "1:02:05"
     * @param seconds whether the text form shows the seconds
     */
    public static String millisToString(long millis, boolean text, boolean seconds) {
        String sign = millis < 0 ? "-" : "";
        // Integer division truncates, so 1999 ms shows as "00:01" and 999 ms as "00:00".
        long total = Math.abs(millis) / 1000;
        long sec = total % 60;
        // Minutes wrap at 60 because whole hours are counted separately: 3725 s gives 1 h, 2 min,
        // 5 s.
        long min = (total / 60) % 60;
        long hours = total / 3600;
        if (text) {
            // Minutes appear once there is an hour, even when zero: 3600000 ms with seconds off
            // gives "1h0min".
            String time = (hours > 0 ? hours + "h" : "") + ((hours > 0 || min > 0) ? min + "min" : "");
            // With seconds off the seconds still appear when nothing else would: 30000 ms gives
            // "30s" rather than an empty string.
            if (seconds || time.isEmpty()) time += sec + "s";
            return sign + time;
        }
        // Hours are not zero-padded, so 36000000 ms gives "10:00:00" and 3725000 ms gives
        // "1:02:05".
        if (hours > 0) return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, min, sec);
        return String.format(Locale.US, "%s%02d:%02d", sign, min, sec);
    }

    /**
     * True when the text starts with one of the prefixes.
     */
    public static boolean startsWith(String[] prefixes, String text) {
        for (String prefix : prefixes) {
            // An empty array always gives false; an empty prefix matches any text.
            if (text.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * True when the text contains one of the parts.
     */
    public static boolean containsWith(String[] parts, String text) {
        for (String part : parts) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    /**
     * The index of the first path in the list whose last segment is the name, else -1.
     */
    public static int containsName(ArrayList<String> paths, String name) {
        for (int i = 0; i < paths.size(); i++) {
            // Returns the first match, so with two paths ending in the same name the later one is
            // never found.
            if (FileUtils.getFileNameFromPath(paths.get(i)).equals(name)) return i;
        }
        return -1;
    }

    /**
     * "file:///storage/udisk/a.mp3" gives "/storage/udisk/a.mp3"; other text is returned as it is.
     */
    public static String removeFileProtocole(String location) {
        if (location != null && location.startsWith("file://")) return location.substring(7);
        return location;
    }
}

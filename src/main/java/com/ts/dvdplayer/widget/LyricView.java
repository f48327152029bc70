/*
 * Shows lyrics in a TextView. setLyricFile reads a lyric file once into a time-sorted map of start
 * times in milliseconds to line text. setCurrentTimeMillis, called as playback moves, shows the
 * entry that began most recently. The file must be set first; until then, and after a failed read,
 * every time shows an empty text.
 */
package com.ts.dvdplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the line of an .lrc lyric file that belongs to the play time. Each line of the file reads
 * "[mm:ss.xx]text"; a line may carry several time tags.
 */
public class LyricView extends TextView {
    private static final String TAG = "HOOCCHI/LyricView";
    /**
     * Group 1 is minutes and group 2 seconds, neither limited to two digits. Group 3 is an
     * optional 1 to 3 digit fraction after a dot or a colon.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d{1,3}))?\\]");
    /**
     * Sorted by start time in ms; a time that appears again, in the same or a later line, keeps
     * the text read last.
     */
    private final TreeMap<Long, String> mLines = new TreeMap<>();

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A missing or unreadable file leaves the view without lyrics.
     */
    public void setLyricFile(File file) {
        // Cleared before opening, so a missing or broken file never leaves the previous song's
        // lyrics behind.
        mLines.clear();
        setText("");
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = TIME_TAG.matcher(line);
                // Text after the last ']' is shared by every tag on the line:
                // "[00:01.00][00:05.00]hi" maps both 1000 and 5000 to "hi". A line without a valid
                // tag adds nothing.
                String text = line.substring(line.lastIndexOf(']') + 1).trim();
                while (matcher.find()) {
                    // "xx" is hundredths and "x" tenths of a second: "[01:02.5]" is 62500 ms.
                    String fraction = matcher.group(3) == null ? "0" : (matcher.group(3) + "00").substring(0, 3);
                    // Three fraction digits are taken as ms directly: "[00:02.123]" is 2123 ms.
                    long time = Long.parseLong(matcher.group(1)) * 60000 + Long.parseLong(matcher.group(2)) * 1000
                            + Long.parseLong(fraction);
                    mLines.put(time, text);
                }
            }
        } catch (IOException e) {
            // Lines read before the error stay in the map and are still shown.
            Log.d(TAG, "setLyricFile: " + e);
        }
    }

    /**
     * Shows the last line whose time has come, or nothing before the first.
     */
    public void setCurrentTimeMillis(long time) {
        // floorEntry gives the entry with the greatest time not after the given one: with lines at
        // 1000 and 5000, time 4999 shows the first line.
        Map.Entry<Long, String> line = mLines.floorEntry(time);
        setText(line == null ? "" : line.getValue());
    }
}

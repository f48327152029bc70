/*
 * Three fixed string constants holding author tags and a target version label.
 */
package com.ts.dvdplayer;

public class MediaAuthorInfo {
    public static final String CODE_AUTHOR="JD";
    public static final String UI_AUTHOR="MK";
    public static final String TARGET_VERSION="8.1";
}

/*
 * Receives video layout and aspect or scale updates from a player.
 */
package com.ts.dvdplayer.media;

public interface IPlayerCallBack {
    public void onNewVideoLayout(int width, int height, int visibleWidth, int visibleHeight);
    public void onVideoSizeChange(int aspect, int scale);
}

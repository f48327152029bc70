/*
 * Two callbacks with no arguments, in order: views are attached in onPlayerInited and dropped in
 * onReleaseViews before the player they were bound to goes away.
 */
package com.ts.dvdplayer;

/**
 * Told when the service has built a new video player, so the views can be attached to it, and
 * when the old player is about to go, so they can be released.
 */
public interface OnPlayerInitedListener {
    void onPlayerInited();

    void onReleaseViews();
}

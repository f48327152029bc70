/*
 * Tests the preview screen opened by an ACTION_VIEW intent through Robolectric's activity
 * controller. One test plays a real file and checks the tap-to-pause overlay. Another passes a
 * text file and expects the cannot-play dialog. A third leaves the screen while loading is under
 * way and checks that no other dialog appears afterwards. The open helper sets the activity up and
 * idles so work posted during creation runs before any assertion.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.video.VideoPreviewActivity;
import com.ts.dvdplayer.widget.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class VideoPreviewTest extends HostTestBase {

    private Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void aViewIntentPlaysTheVideoAndATapShowsThePauseButton() throws Exception {
        File video = putMedia(USB + "/clip.mp4", 60000);
        Activity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/*"));
        // Surfaces are created in the view tree and the looper idled before the unit call and the
        // root visibility are checked.
        createSurfaces(activity.getWindow().getDecorView());
        idle();
        assertEquals("EnterMode(0)", common.calls.get(common.calls.size() - 1));
        assertEquals(View.VISIBLE, activity.findViewById(ResourceUtils.getId("root")).getVisibility());

        View pause = activity.findViewById(ResourceUtils.getId("player_pause_root"));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN sent to the activity is enough to show the pause overlay; clicking
        // pause then swaps the icon to ic_preview_play.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        assertEquals(View.VISIBLE, pause.getVisibility());
        activity.findViewById(ResourceUtils.getId("btn_player_pause")).performClick();
        idle();
        assertEquals(R.drawable.ic_preview_play, shadowOf(((android.widget.ImageView) activity.findViewById(ResourceUtils.getId("btn_player_pause"))).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aViewIntentWithoutAPlayableFileCannotBePlayed() {
        // A path to a text file with type text/plain gives the cannot-play dialog, and its
        // negative button finishes the screen.
        Activity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///storage/udisk/notes.txt"), "text/plain"));
        assertEquals("This file cannot be played", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheTimeoutShowsNothingAfterwards() throws Exception {
        File song = putMedia(USB + "/song.mp3", 60000);
        ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "video/*")).setup();
        idle();
        createSurfaces(controller.get().getWindow().getDecorView());
        advance(1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause();
        advance(6000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof LoadingDialog);
    }
}

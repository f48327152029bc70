/*
 * Drives the video player screen, USBActivity, through Robolectric against the shared playback
 * service and the unit calls recorded in common.calls. Most tests set up files with putMedia and
 * plugUsb and point current_video_path at the video to resume. They then launch the screen and
 * move the clock with advance and idle so playback progresses. Play status reads 1 while playing
 * and 2 while paused throughout. Touches are built by hand as MotionEvents sent to the decor view
 * or seek bar, so every gesture result depends on the coordinates chosen here.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.video.VideoListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoPlayerScreenTest extends HostTestBase {

    /**
     * Set by open so that text, title and image read views from the latest launch.
     */
    private USBActivity activity;

    private USBActivity open() {
        activity = launch(USBActivity.class);
        return activity;
    }

    /**
     * a.mp4 lasts 60 s and b.mp4 90 s. The preference names b, so the player resumes b rather than
     * the first file, and the length shows 01:30.
     */
    private USBActivity openWithVideos() throws Exception {
        putMedia(USB + "/video/a.mp4", 60000);
        putMedia(USB + "/video/b.mp4", 90000);
        plugUsb();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_video_path", USB + "/video/b.mp4").apply();
        return open();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The title lives in the action bar's custom view, not in the activity layout.
     */
    private String title() {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.player_overlay_title)).getText().toString();
    }

    /**
     * Gives the drawable resource id the image was created from, through Robolectric's drawable
     * shadow, so button states can be compared with R.drawable ids.
     */
    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Down time and event time are both now and meta state is 0. Each call sends one event, so a
     * gesture needs a down, any moves and an up.
     */
    private void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
    }

    /**
     * A single tap at (500, 300) on the decor view; 400 ms then pass so delayed tap handling runs
     * before the caller checks.
     */
    private void tap() {
        View screen = activity.getWindow().getDecorView();
        touch(screen, MotionEvent.ACTION_DOWN, 500, 300);
        touch(screen, MotionEvent.ACTION_UP, 500, 300);
        advance(400);
    }

    @Test
    public void theVideoPlayerPlaysTheLastVideoAndItsControlsWork() throws Exception {
        openWithVideos();
        // After 3 s of play the clock reads 00:03.
        advance(3000);
        assertEquals(1, service.getPlayStatus());
        assertEquals("b.mp4", title());
        assertEquals("01:30", text(R.id.tv_length));
        assertEquals("00:03", text(R.id.tv_time));
        assertEquals("1/1", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.tv_audio_track)).getText().toString());

        View controls = activity.findViewById(R.id.player_control_root);
        // The controls start hidden, so one tap reveals them before any button is clicked.
        tap();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // btn_play_pause toggles: the first click pauses, giving status 2 and the play icon, and
        // the second resumes to status 1.
        activity.findViewById(R.id.btn_play_pause).performClick();
        idle();
        assertEquals(2, service.getPlayStatus());
        assertEquals(R.drawable.btn_play_background_video, image(R.id.btn_play_pause));
        activity.findViewById(R.id.btn_play_pause).performClick();
        idle();
        assertEquals(1, service.getPlayStatus());

        // One loop click moves to repeat mode 2, shown by the folder-repeat icon.
        activity.findViewById(R.id.btn_loop).performClick();
        assertEquals(2, service.getRepeatMode());
        assertEquals(R.drawable.btn_repeat_folder_background_video, image(R.id.btn_loop));

        // The first resize click gives Fit width and six more land on Best fit, so changing the
        // number or order of resize modes changes these expected labels.
        activity.findViewById(R.id.btn_resize).performClick();
        assertEquals("Fit width", text(R.id.player_overlay_info));
        for (int i = 0; i < 6; i++) activity.findViewById(R.id.btn_resize).performClick();
        assertEquals("Best fit", text(R.id.player_overlay_info));

        activity.findViewById(R.id.btn_collection).performClick();
        assertEquals(R.drawable.btn_collected_background_video, image(R.id.btn_collection));
        // Collecting must reach the database record of the current media, not only the icon.
        assertTrue(MediaDatabase.getInstance().getMedia(service.getCurrentMedia().getUri()).isCollected());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // x is the middle of the track between the paddings, so a tap there seeks to half of b's
        // 90 s, 45 000 ms within 1 s.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        touch(seekBar, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f);
        touch(seekBar, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f);
        idle();
        assertEquals(45000, service.getTime(), 1000);

        View screen = activity.getWindow().getDecorView();
        // A drag 100 px to the right adds about 4 s, taking 45 000 to 49 000 ms within 1 s.
        touch(screen, MotionEvent.ACTION_DOWN, 100, 300);
        touch(screen, MotionEvent.ACTION_MOVE, 200, 300);
        touch(screen, MotionEvent.ACTION_UP, 200, 300);
        idle();
        assertEquals(49000, service.getTime(), 1000);

        // A drag 100 px upward at x=500 asks the unit for VolInc, read as the last recorded call.
        touch(screen, MotionEvent.ACTION_DOWN, 500, 500);
        touch(screen, MotionEvent.ACTION_MOVE, 500, 400);
        touch(screen, MotionEvent.ACTION_UP, 500, 400);
        assertEquals("VolInc()", common.calls.get(common.calls.size() - 1));

        // Next from b lands on a.mp4 and previous returns to b. A second passes after each click
        // so the title can update.
        activity.findViewById(R.id.btn_play_next).performClick();
        advance(1000);
        assertEquals("a.mp4", title());
        activity.findViewById(R.id.btn_play_pre).performClick();
        advance(1000);
        assertEquals("b.mp4", title());

        // The power button sends EnterMode(0) to the unit and finishes the player.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_power).performClick();
        assertEquals("EnterMode(0)", common.calls.get(common.calls.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDecodeDialogStoresItsChoiceAndRestartsTheVideo() throws Exception {
        // Set before the screen opens so the decode tip is shown; it is static, so it stays set
        // after this test.
        Constants.Options.IS_SHOW_DECODE_TIP = true;
        openWithVideos();
        TextView tip = activity.getSupportActionBar().getCustomView().findViewById(R.id.tv_decode_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("auto-H", tip.getText().toString());
        // Opening the tip pauses playback while the choice dialog is up.
        tip.performClick();
        assertEquals(2, service.getPlayStatus());
        // Item 1 is stored as 1 under decode_options. Once surfaces are created again, b plays
        // with hardware acceleration off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("decode_options", 0));
        idle();
        createSurfaces(activity.getWindow().getDecorView());
        idle();
        assertFalse(service.isHardwareAccelerate());
        assertEquals(1, service.getPlayStatus());
        assertEquals("b.mp4", title());
    }

    @Test
    public void aTapShowsAndHidesTheControlsAndTheyHideByThemselves() throws Exception {
        openWithVideos();
        View controls = activity.findViewById(R.id.player_control_root);
        // Controls start hidden. The first tap shows them with the action bar, the second hides
        // them, and after a third tap they are hidden again once 4 s pass without input.
        assertNotEquals(View.VISIBLE, controls.getVisibility());
        tap();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        tap();
        assertNotEquals(View.VISIBLE, controls.getVisibility());
        tap();
        advance(4000);
        assertNotEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void withoutVideosTheNotFoundDialogsExitClosesTheScreens() throws Exception {
        // Only an mp3 is on the stick and the saved path names a missing file, so No videos found
        // appears; its negative button closes the player.
        putMedia(USB + "/music/a.mp3", 60000);
        plugUsb();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_video_path", USB + "/video/gone.mp4").apply();
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No videos found", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullingOutTheStickOfThePlayingVideoAsksToOpenTheListOrExit() throws Exception {
        // A second storage with c.mp4 is mounted too. After USB is ejected, the positive button
        // opens the list screen instead of exiting.
        putMedia("/storage/ext_sdcard/c.mp4", 60000);
        mount("/storage/ext_sdcard");
        openWithVideos();
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, USB);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The storage of this video was removed", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlayErrorShowsTheErrorDialog() throws Exception {
        putMedia("/storage/ext_sdcard/c.mp4", 60000);
        mount("/storage/ext_sdcard");
        putMedia(USB + "/video/a.rmvb", 60000);
        // The shadow player gives this file a 60 s length and no preparation delay, with an error
        // (what 1, extra 0) scheduled at 5 s; advancing 6 s passes that point.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        info.scheduleErrorAtOffset(5000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(USB + "/video/a.rmvb"), info);
        plugUsb();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_video_path", USB + "/video/a.rmvb").apply();
        open();
        assertEquals(1, service.getPlayStatus());
        new java.io.File(USB + "/video/a.rmvb").delete();
        advance(6000);
        assertEquals("This video cannot be played", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deniedStorageLeavesTheLoadingAndAnEmptyListAnswerShowsNoVideos() throws Exception {
        // With storage write denied, the loading dialog shows. The denied result for request 100
        // closes it, and an activity result of 7 with no data then gives No videos found.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(loading.isShowing());
        activity.onActivityResult(0, 7, null);
        assertEquals("No videos found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

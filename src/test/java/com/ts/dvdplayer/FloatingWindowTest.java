/*
 * Drives the picture-in-picture window with real touches and the Robolectric clock. An options
 * file written once for the class turns the floating-window option on before anything reads it.
 * The first test moves a USB video from the USB screen into the floating window, checks play and
 * pause there, and returns with a double tap. The second checks that a brake state change removes
 * the window on its own within a short time.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ts.dvdplayer.utils.ResourceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class FloatingWindowTest extends HostTestBase {
    private static final File OPTIONS = new File(Constants.OPTIONS_PATH);

    @BeforeClass
    public static void writeOptions() throws Exception {
        OPTIONS.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(OPTIONS)) {
            writer.write("is_open_floating_window=true\n");
        }
    }

    @AfterClass
    public static void removeOptions() {
        OPTIONS.delete();
        // Deleting the file does not reset the static flag already read, so it is cleared here to
        // keep other test classes from seeing the window enabled.
        Constants.Options.IS_OPEN_FLOATING_WINDOW = false;
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The views the service has added through the window manager; the floating window is the
        // only one, so the count tells whether it is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private void touch(View target, int action, long downTime) {
        // Every event lands at (100, 100) with no meta state. Down and up share one down time, so
        // the pair reads as one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, 100, 0);
        target.dispatchTouchEvent(event);
    }

    private void tap(View target) {
        long down = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, down);
        touch(target, MotionEvent.ACTION_UP, down);
    }

    @Test
    public void thePipButtonMovesTheVideoToAFloatingWindowAndBack() throws Exception {
        putMedia(USB + "/video/a.mp4", 60000);
        plugUsb();
        ActivityController<USBActivity> controller = launch(USBActivity.class, new Intent(app, USBActivity.class));
        // The button is found in the action bar's custom view and is visible only because the
        // option is on.
        View pip = controller.get().getSupportActionBar().getCustomView().findViewById(R.id.btn_open_pip);
        assertEquals(View.VISIBLE, pip.getVisibility());
        pip.performClick();
        // Destroying the activity hands the video surface over to the floating window.
        controller.pause().stop().destroy();
        idle();

        assertEquals(1, windows().size());
        View floating = windows().get(0);
        // The window plays only after its surfaces exist, and playback starts then.
        createSurfaces(floating);
        idle();
        assertEquals(1, service.getPlayStatus());
        View controls = floating.findViewById(ResourceUtils.getId("floating_control_root"));
        // The controls start hidden and appear only after a tap and 400 ms on the clock, so a
        // tap's effect is checked after the clock moves on.
        assertNotEquals(View.VISIBLE, controls.getVisibility());
        View root = floating.findViewById(ResourceUtils.getId("root"));
        tap(root);
        advance(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        floating.findViewById(ResourceUtils.getId("iv_pp")).performClick();
        idle();
        // The play/pause button in the window pauses playback.
        assertEquals(2, service.getPlayStatus());

        tap(root);
        advance(50);
        // Two taps 50 ms apart close the window and start USBActivity again.
        tap(root);
        idle();
        assertEquals(0, windows().size());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(USBActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void theBrakeHidesTheFloatingWindow() throws Exception {
        putMedia(USB + "/video/a.mp4", 60000);
        plugUsb();
        service.addUpdateHandler(ui);
        // The window is shown straight from the service with video as the type, without the USB
        // screen.
        service.setMediaType(1);
        service.showFloatingWindow();
        createSurfaces(windows().get(0));
        idle();
        assertEquals(1, service.getPlayStatus());
        advance(1000);
        // After a second of playback the window is still there, so it goes away below because of
        // the brake alone.
        assertEquals(1, windows().size());
        common.brakeState = 1;
        // No event is sent for the brake. The window is gone once the clock moves 500 ms, so the
        // brake state is read on a timer.
        advance(500);
        assertEquals(0, windows().size());
    }
}

package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VideoPlayerScreenTest extends HostTestBase {

    private USBActivity open() throws Exception {
        putMedia(USB + "/video/a.mp4", 60000);
        putMedia(USB + "/video/b.mp4", 90000);
        plugUsb();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_video_path", USB + "/video/b.mp4").apply();
        ActivityController<USBActivity> controller = Robolectric.buildActivity(USBActivity.class).setup();
        idle();
        createSurfaces(controller.get().getWindow().getDecorView());
        idle();
        return controller.get();
    }

    private String text(USBActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theVideoPlayerPlaysTheLastVideoAndShowsItsNameAndTimes() throws Exception {
        USBActivity activity = open();
        advance(3000);
        assertEquals(1, service.getPlayStatus());
        assertEquals("b.mp4", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.player_overlay_title)).getText().toString());
        assertEquals("01:30", text(activity, R.id.tv_length));
        assertEquals("00:03", text(activity, R.id.tv_time));
    }
}

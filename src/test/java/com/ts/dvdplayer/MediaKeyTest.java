/*
 * Feeds key codes through binder.nDealMediaKey while three 30 s tracks play from USB, and checks
 * the resulting play id, play status, repeat mode and random mode. Digit keys are checked through
 * the window the service adds to its WindowManager. With common.workMode set to 2, keys are
 * instead checked to go out as a broadcast to another package.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class MediaKeyTest extends HostTestBase {

    /**
     * The USB play list captured after playback starts, used to compare the item a typed number
     * selects.
     */
    private List<MediaWrapper> list;

    private void startMusic() throws Exception {
        // Three files, so that indices 0 to 2 exist for the moves between tracks and for the typed
        // 03.
        for (String name : new String[]{"/a.mp3", "/b.mp3", "/c.mp3"}) putMedia(USB + name, 30000);
        plugUsb();
        service.addUpdateHandler(ui);
        service.setMediaType(2);
        service.playCurrentMedia();
        idle();
        list = service.getMediaList().getPlayList(USB);
    }

    /**
     * Returns the views Robolectric's window manager holds for the service, which are the windows
     * it has added.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    @Test
    public void hardwareKeysDriveThePlayer() throws Exception {
        startMusic();
        // The return is 1 for a handled key and 0 for an unknown code such as 12345 below; here
        // the play id moves from 0 to 1.
        assertEquals(1, binder.nDealMediaKey(44));
        assertEquals(1, binder.getPlayId());
        binder.nDealMediaKey(292);
        assertEquals(0, binder.getPlayId());
        advance(1000);
        binder.nDealMediaKey(60);
        assertEquals(2, service.getPlayStatus());
        binder.nDealMediaKey(90);
        assertEquals(1, service.getPlayStatus());
        binder.nDealMediaKey(91);
        assertEquals(2, service.getPlayStatus());
        binder.nDealMediaKey(90);
        binder.nDealMediaKey(62);
        assertEquals(2, service.getRepeatMode());
        binder.nDealMediaKey(61);
        assertEquals(1, service.getRandomMode());
        assertEquals(0, binder.nDealMediaKey(12345));
    }

    @Test
    public void digitKeysOpenTheNumberWindowAndPlayTheTypedItem() throws Exception {
        startMusic();
        // Two digit keys show "03" and, after the window closes, select list index 2. The typed
        // number is thus padded to two digits and counted from 1.
        binder.nDealMediaKey(275);
        binder.nDealMediaKey(278);
        idle();
        List<View> views = windows();
        assertEquals(1, views.size());
        TextView tips = views.get(0).findViewById(ResourceUtils.getId("tv_tips"));
        assertEquals("03", tips.getText().toString());
        // The window closes and the choice is made once 2 s pass with no further key.
        advance(2000);
        assertEquals(0, windows().size());
        assertEquals(list.get(2), service.getCurrentMedia());
        idle();
        assertEquals(1, service.getPlayStatus());
    }

    @Test
    public void inDiscWorkModeTheKeysGoToTheDiscPlayer() throws Exception {
        startMusic();
        // With workMode 2, the same key leaves the local play id at 0 and is broadcast to
        // com.android.sdvdplayer with control set to next.
        common.workMode = 2;
        binder.nDealMediaKey(44);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.android.sdvdplayer.control", last.getAction());
        assertEquals("com.android.sdvdplayer", last.getPackage());
        assertEquals("next", last.getStringExtra("control"));
        assertEquals(0, binder.getPlayId());
    }
}

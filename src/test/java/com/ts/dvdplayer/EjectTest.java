/*
 * Covers what happens to playback and stored media when a storage is ejected, and how two service
 * broadcasts are answered. playUsbMusic leaves the test with a USB track stored in the database, a
 * position of at least 5 s and playback paused. Each eject test then checks the notice sent to the
 * registered handler, the current media, and the saved path and time, with and without
 * common.lastMemory set. The database work runs in the background, so tests wait on it with
 * waitFor instead of asserting right away.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaLibrary;

import org.junit.Test;

import java.util.List;

public class EjectTest extends HostTestBase {
    private static final String SD = "/storage/ext_sdcard";

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void playUsbMusic() throws Exception {
        putMedia(USB + "/a.mp3", 60000);
        plugUsb();
        // The saved path makes a.mp3 the track playCurrentMedia starts.
        prefs().edit().putString("current_audio_path", USB + "/a.mp3").apply();
        service.addUpdateHandler(ui);
        service.setMediaType(2);
        service.playCurrentMedia();
        idle();
        // 5 s of playback, so the saved time checked by later tests is at least 5000 ms.
        advance(5000);
        service.pause();
        // The database is filled in the background; waiting for the one USB entry makes sure the
        // eject below has something to remove.
        waitFor(() -> MediaDatabase.getInstance().getMedias(USB).size() == 1);
    }

    @Test
    public void pullingTheStickOutMovesToAnotherStorageAndForgetsItsMedia() throws Exception {
        putMedia(SD + "/b.mp3", 30000);
        mount(SD);
        playUsbMusic();
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, USB);

        Message notice = uiMessages.get(uiMessages.size() - 1);
        // The last message sent to the handler after the eject carries what 4, arg1 0 and the
        // removed storage path as obj.
        assertEquals(4, notice.what);
        assertEquals(0, notice.arg1);
        assertEquals(USB, notice.obj);
        assertEquals(SD + "/b.mp3", service.getCurrentMedia().getUri().getPath());
        // Playback moved to the card's track, and the saved path follows, so a restart resumes on
        // the storage that is still present.
        assertEquals(SD + "/b.mp3", prefs().getString("current_audio_path", ""));
        assertEquals(null, service.getMediaList().getPlayList(USB));
        // The playlist goes at once, while the database rows are removed later, hence the wait.
        waitFor(() -> MediaDatabase.getInstance().getMedias(USB).isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.ts.dvdplayer.EXIT_REAR_PRESENTATION".equals(i.getAction())));
    }

    @Test
    public void pullingOutAQueuedCardKeepsTheStickThatIsBeingScanned() throws Exception {
        // Three hundred files keep the USB scan busy long enough that the card is still waiting in
        // the scan queue when it is ejected.
        for (int i = 0; i < 300; i++) putMedia(USB + "/m" + i + ".mp3", 1000);
        putMedia(SD + "/b.mp3", 30000);
        advance(31000);
        broadcastStorage(Intent.ACTION_MEDIA_MOUNTED, USB);
        broadcastStorage(Intent.ACTION_MEDIA_MOUNTED, SD);
        // Ejecting the queued card must not cancel or cut short the USB scan already running.
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, SD);
        // Done only when the library is idle and no paths remain queued, so the count below sees
        // the full scan.
        waitFor(() -> !MediaLibrary.getInstance().isWorking() && MediaLibrary.getInstance().getScanPaths().isEmpty());
        assertTrue(service.isScanFinished(USB));
        service.setMediaType(2);
        assertEquals(300, service.getMediaList().getPlayList(USB).size());
    }

    @Test
    public void lastMemoryKeepsThePositionOfThePulledStick() throws Exception {
        common.lastMemory = true;
        playUsbMusic();
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, USB);
        // With last memory on, the eject sends what 7 to the handler, leaves status 5, and keeps
        // the ejected track's path and its position from playUsbMusic.
        assertEquals(7, uiMessages.get(uiMessages.size() - 1).what);
        assertEquals(5, service.getPlayStatus());
        assertEquals(USB + "/a.mp3", prefs().getString("current_audio_path", ""));
        assertTrue(prefs().getLong("current_audio_time", 0) >= 5000);
    }

    @Test
    public void withoutLastMemoryThePositionIsReset() throws Exception {
        playUsbMusic();
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, USB);
        assertEquals(7, uiMessages.get(uiMessages.size() - 1).what);
        // The defaults "x" and -1 differ from the expected values, so the test checks that the
        // reset was actually written and not just absent.
        assertEquals("", prefs().getString("current_audio_path", "x"));
        assertEquals(0, prefs().getLong("current_audio_time", -1));
    }

    @Test
    public void theAuthorIsAnsweredAndExitStopsPlayback() throws Exception {
        // Both request actions are sent together, and each must get its own reply.
        app.sendBroadcast(new Intent("com.ts.dvdplayer.ACTION_GET_MEDIA_AUTHOR"));
        app.sendBroadcast(new Intent("TS_GET_AUTHOR_INFO"));
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent author = sent.stream().filter(i -> "com.ts.dvdplayer.ACTION_MEDIA_AUTHOR".equals(i.getAction())).findFirst().get();
        // The reply to the first request is sent only to the disc player's package.
        assertEquals("com.android.sdvdplayer", author.getPackage());
        assertEquals("MEDIAVENDOR_UX_DV", author.getStringExtra("author"));
        Intent info = sent.stream().filter(i -> "TS_AUTHOR_INFO".equals(i.getAction())).findFirst().get();
        assertEquals("MEDIAVENDOR_UX_DV", info.getStringExtra("author"));

        playUsbMusic();
        // Playback is resumed first, so the exit broadcast stops running playback and still saves
        // its position.
        service.play();
        idle();
        app.sendBroadcast(new Intent("com.ts.dvdplayer.exit"));
        idle();
        assertEquals(5, service.getPlayStatus());
        assertTrue(prefs().getLong("current_audio_time", 0) >= 5000);
    }
}

/*
 * Covers playback through the service and through the two player classes. The music test seeds the
 * saved path and position in the default shared preferences and checks that playback resumes
 * there. It then checks the move to the next track at the end, and that path and time are written
 * back on the exit broadcast. The player test resets while a seek is pending and checks that a
 * later seek lands in the next media. The video test checks which decoding path a file gets,
 * chosen by its type and by the decode_options preference.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ts.dvdplayer.media.AudioPlayer;
import com.ts.dvdplayer.media.BasePlayer;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.media.VideoPlayer;

import org.junit.Test;

public class PlaybackTest extends HostTestBase {

    private String currentPath() {
        return service.getCurrentMedia().getUri().getPath();
    }

    @Test
    public void musicPlaysTheSavedTrackThenTheNextAndKeepsThePosition() throws Exception {
        putMedia(USB + "/music/a.mp3", 60000);
        putMedia(USB + "/music/b.mp3", 30000);
        plugUsb();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The saved state is b.mp3 at 10000 ms. It is applied before playCurrentMedia so the
        // service finds it when playback starts.
        prefs.edit().putString("current_audio_path", USB + "/music/b.mp3").putLong("current_audio_time", 10000).apply();
        service.addUpdateHandler(ui);
        service.setMediaType(2);
        service.playCurrentMedia();
        idle();

        // For music, the last call recorded on common is the mode entry with argument 4.
        assertEquals("EnterMode(4)", common.calls.get(common.calls.size() - 1));
        assertEquals(USB + "/music/b.mp3", currentPath());
        assertEquals(1, service.getPlayStatus());
        assertEquals(30000, service.getLength());
        // The resumed time is checked as at least 10000 so that time spent idling cannot fail the
        // test.
        assertTrue(service.getTime() >= 10000);

        // From 10000 ms on the 30000 ms b.mp3, 21000 ms passes the end and one more second lets
        // the switch finish. The sorted list has b last, so it wraps to a.mp3.
        advance(21000);
        advance(1000);
        assertEquals(USB + "/music/a.mp3", currentPath());
        assertEquals(1, service.getPlayStatus());
        // The history is written in the background, so the test polls until the query with
        // argument 1 returns two entries, one per track played.
        waitFor(() -> MediaDatabase.getInstance().getHistory(1).size() == 2);

        advance(5000);
        // The exit broadcast must stop playback with status 5 and store a.mp3 with a time of at
        // least the 5000 ms it played.
        app.sendBroadcast(new android.content.Intent("com.ts.dvdplayer.exit"));
        idle();
        assertEquals(5, service.getPlayStatus());
        assertEquals(USB + "/music/a.mp3", prefs.getString("current_audio_path", ""));
        assertTrue(prefs.getLong("current_audio_time", 0) >= 5000);
    }

    @Test
    public void aPlayerTakesTheNextMediaWhileASeekIsPendingAndSeeksInIt() throws Exception {
        MediaWrapper a = new MediaWrapper(android.net.Uri.fromFile(putMedia(USB + "/a.mp4", 60000)));
        MediaWrapper b = new MediaWrapper(android.net.Uri.fromFile(putMedia(USB + "/b.mp4", 60000)));
        AudioPlayer audio = new AudioPlayer(app);
        audio.setMedia(a);
        idle();
        // The 5000 ms seek is still pending when reset and setMedia(b) follow. b must still reach
        // STATE_PLAYING, and the later 20000 ms seek must take effect in b.
        audio.seek(5000);
        audio.reset();
        audio.setMedia(b);
        idle();
        assertEquals(BasePlayer.STATE_PLAYING, audio.getState());
        audio.seek(20000);
        idle();
        assertTrue(audio.getTime() >= 20000);

        // The same reset-during-seek sequence runs on VideoPlayer, where only the final position
        // is checked.
        VideoPlayer video = new VideoPlayer(app);
        video.setMedia(a);
        idle();
        video.seek(5000);
        video.reset();
        video.setMedia(b);
        idle();
        video.seek(20000);
        idle();
        assertTrue(video.getTime() >= 20000);
    }

    @Test
    public void videoPlaysOnAndroidsPlayerOrOnLibvlcByTypeAndDecodeOption() throws Exception {
        putMedia(USB + "/video/a.mp4", 60000);
        putMedia(USB + "/video/b.rmvb", 40000);
        plugUsb();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("current_video_path", USB + "/video/a.mp4").apply();
        service.addUpdateHandler(ui);
        service.setMediaType(1);
        service.playCurrentMedia();
        idle();
        // For video, the last call recorded on common is the mode entry with argument 3.
        assertEquals("EnterMode(3)", common.calls.get(common.calls.size() - 1));
        // The mp4 reports hardware acceleration and the rmvb does not. Each reports its own
        // length, 60000 and 40000 ms.
        assertTrue(service.isHardwareAccelerate());
        assertEquals(1, service.getPlayStatus());
        assertEquals(60000, service.getLength());

        service.setCurrentMedia(new MediaWrapper(android.net.Uri.fromFile(new java.io.File(USB + "/video/b.rmvb"))));
        service.playCurrentMedia();
        idle();
        assertFalse(service.isHardwareAccelerate());
        assertEquals(1, service.getPlayStatus());
        assertEquals(40000, service.getLength());

        // With decode_options set to 1, the first play of a.mp4 must send message 16 to ui.
        // Playing again then runs it without hardware acceleration at its full 60000 ms.
        prefs.edit().putInt("decode_options", 1).apply();
        service.setCurrentMedia(new MediaWrapper(android.net.Uri.fromFile(new java.io.File(USB + "/video/a.mp4"))));
        service.playCurrentMedia();
        idle();
        assertTrue(received(16));
        service.playCurrentMedia();
        idle();
        assertFalse(service.isHardwareAccelerate());
        assertEquals(USB + "/video/a.mp4", currentPath());
        assertEquals(1, service.getPlayStatus());
        assertEquals(60000, service.getLength());
    }
}

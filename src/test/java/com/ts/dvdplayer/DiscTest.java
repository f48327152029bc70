/*
 * Drives the disc screens and disc playback with files placed under the disc mount path. Stats
 * registered for that path stand for a mounted disc. The tests check three things: which player
 * DvdBoxActivity opens for a video-folder disc, an audio CD, a remembered data disc, no disc and a
 * disc with no media; how the disc players and the disc list play and close; and how a scan
 * request received while USB music plays hands over to the disc box. Each test sets up files and
 * preferences, then waits on the service or the media library before asserting.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.ts.dvdplayer.dvd.DVDAudioActivity;
import com.ts.dvdplayer.dvd.DVDListActivity;
import com.ts.dvdplayer.dvd.DVDVideoActivity;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.dvdplayer.widget.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/**
 * The shadow below replaces Robolectric's StatFs shadow for every test in this class.
 */
@Config(shadows = DiscTest.DeviceStatFs.class)
public class DiscTest extends HostTestBase {
    private static final String DISC = "/storage/cdfs";

    /**
     * The device's StatFs, which fails for a storage that is not mounted.
     */
    @Implements(StatFs.class)
    public static class DeviceStatFs extends ShadowStatFs {
        @Implementation
        @Override
        protected void __constructor__(String path) {
            if (path.startsWith("/storage/") && !new File(path).exists()) throw new IllegalArgumentException("Invalid path: " + path);
            super.__constructor__(path);
        }
    }

    @After
    public void forgetDisc() {
        // isCDDA is static and is set when an audio CD is detected, so it is reset to keep one
        // test's disc type out of the next.
        Constants.isCDDA = false;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Activity openBox() throws Exception {
        Activity box = Robolectric.buildActivity(DvdBoxActivity.class).setup().get();
        idle();
        // Setup alone leaves the box showing its loading dialog while the disc is scanned. Waiting
        // until the box finishes or a different dialog is on top means the scan's outcome has been
        // handled before a test asserts.
        waitFor(() -> box.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof LoadingDialog));
        return box;
    }

    private void scanDisc() throws Exception {
        service.scanDvdPath(false);
        // The scan and the library's work run in the background, so both must be done before the
        // disc lists are read.
        waitFor(() -> service.isScanFinished(DISC) && !MediaLibrary.getInstance().isWorking());
    }

    @Test
    public void aDvdVideoDiscGoesToTheDiscPlayer() throws Exception {
        putMedia(DISC + "/VIDEO_TS/VIDEO_TS.IFO", 1000);
        Activity box = Robolectric.buildActivity(DvdBoxActivity.class).setup().get();
        // A DVD video folder is handled during setup, without a scan or a wait: the box starts the
        // external player in a new task and finishes itself.
        Intent player = started(box);
        assertEquals("com.android.sdvdplayer.SDVDPlayer", player.getComponent().getClassName());
        assertTrue((player.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(box.isFinishing());
    }

    @Test
    public void aNewMusicCdIsScannedThenOpensTheDiscMusicPlayer() throws Exception {
        putMedia(DISC + "/TRACK01.WAV", 60000);
        putMedia(DISC + "/TRACK02.WAV", 60000);
        // 1000 blocks in total with 200 free; ShadowStatFs uses 4096-byte blocks, so the disc's
        // used size is 800 * 4096 bytes, the value checked below.
        ShadowStatFs.registerStats(DISC, 1000, 200, 200);
        prefs().edit().putInt("current_dvd_index", 1).putInt("dvd_repeat_mode", 1).apply();
        Activity box = openBox();
        assertTrue(Constants.isCDDA);
        Intent player = started(box);
        assertEquals(DVDAudioActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("is_dvd_mode", false));
        assertFalse(player.getBooleanExtra("need_show_loading", true));
        // The stored used size was 0 and no longer matches, so the disc is treated as new: its
        // used size is stored, and the saved index and repeat mode, set to 1 above, go back to 0.
        assertEquals(800L * 4096, prefs().getLong("dvd_used_size", 0));
        assertEquals(0, prefs().getInt("current_dvd_index", -1));
        assertEquals(0, prefs().getInt("dvd_repeat_mode", -1));
        assertTrue(box.isFinishing());
    }

    @Test
    public void theSameDataDiscOpensTheStoredMediaType() throws Exception {
        putMedia(DISC + "/music/a.mp3", 60000);
        putMedia(DISC + "/movies/v.mp4", 60000);
        ShadowStatFs.registerStats(DISC, 1000, 200, 200);
        // This used size equals the one the stats produce, so the disc counts as the same one, and
        // the stored type 1 selects the video player although the disc also holds music.
        prefs().edit().putLong("dvd_used_size", 800L * 4096).putInt("dvd_media_type", 1).apply();
        assertEquals(DVDVideoActivity.class.getName(), started(openBox()).getComponent().getClassName());
    }

    @Test
    public void withoutADiscItRescansOnceThenSaysSo() throws Exception {
        // No file and no stats exist under the disc path, so DeviceStatFs fails for it and the box
        // ends on the no-disc dialog.
        Activity box = openBox();
        assertEquals("No disc in the drive", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button closes the box.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(box.isFinishing());
    }

    @Test
    public void aDiscWithoutMediaShowsTheEmptyNotice() throws Exception {
        // A disc with stats but only a text file is mounted yet holds nothing playable.
        putMedia(DISC + "/readme.txt", 1000);
        ShadowStatFs.registerStats(DISC, 1000, 200, 200);
        openBox();
        assertEquals("No music or videos on this disc", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Intent discPlayer(Class<? extends Activity> cls) {
        // The extras the box sends to both disc players; the tests start them directly with the
        // same extras.
        return new Intent(app, cls).putExtra("is_dvd_mode", true).putExtra("need_show_loading", false);
    }

    @Test
    public void theDiscPlayersPlayTheDiscAndItsEjectButtonOrUnmountCloseThem() throws Exception {
        putMedia(DISC + "/a.mp3", 60000);
        putMedia(DISC + "/v.mp4", 60000);
        scanDisc();
        // Opening the audio player in disc mode starts the disc's audio file at once.
        Activity music = Robolectric.buildActivity(DVDAudioActivity.class, discPlayer(DVDAudioActivity.class)).setup().get();
        idle();
        assertEquals(1, service.getPlayStatus());
        assertEquals(DISC + "/a.mp3", service.getCurrentMedia().getUri().getPath());
        // The last call recorded in common.calls shows what the player sent on entering disc
        // playback.
        assertEquals("EnterMode(2)", common.calls.get(common.calls.size() - 1));
        music.findViewById(R.id.btn_exit_dvd).performClick();
        idle();
        // The eject button pauses playback and closes the player; the recorded call is what the
        // button sent.
        assertEquals(2, service.getPlayStatus());
        assertEquals("SendMcuKey(71)", common.calls.get(common.calls.size() - 1));
        assertTrue(music.isFinishing());

        DVDVideoActivity video = launch(DVDVideoActivity.class, discPlayer(DVDVideoActivity.class)).get();
        assertEquals(1, service.getPlayStatus());
        assertEquals(DISC + "/v.mp4", service.getCurrentMedia().getUri().getPath());
        // The video player also closes on the unmount broadcast, without its button being pressed.
        app.sendBroadcast(new Intent("com.ts.dvdplayer.DVD_UNMOUNTED"));
        idle();
        assertTrue(video.isFinishing());
    }

    @Test
    public void theDiscListPlaysItsKindOrOpensTheOtherPlayer() throws Exception {
        putMedia(DISC + "/a.mp3", 60000);
        putMedia(DISC + "/b.mp3", 60000);
        putMedia(DISC + "/v.mp4", 60000);
        scanDisc();
        Robolectric.buildActivity(DVDAudioActivity.class, discPlayer(DVDAudioActivity.class)).setup();
        idle();
        // The second entry of the type 2 disc list is looked up by path so the test can click it
        // by file name in the list and then check that it became the current media.
        String other = service.getMediaList().getDVDList(2).get(1).getUri().getPath();
        DVDListActivity list = Robolectric.buildActivity(DVDListActivity.class,
                new Intent(app, DVDListActivity.class).putExtra("dvd_media_type", 2).putExtra("is_dvd_mode", true)).setup().get();
        idle();
        List<String> texts = texts(list.getWindow().getDecorView());
        assertTrue(texts.contains("Music"));
        assertTrue(texts.contains("Videos"));
        row(list.getWindow().getDecorView(), other.substring(other.lastIndexOf('/') + 1)).performClick();
        idle();
        assertEquals(other, service.getCurrentMedia().getUri().getPath());
        // Choosing an entry of the list's own kind plays it in place and closes the list.
        assertTrue(list.isFinishing());
        assertEquals(1, service.getPlayStatus());

        list = Robolectric.buildActivity(DVDListActivity.class,
                new Intent(app, DVDListActivity.class).putExtra("dvd_media_type", 2).putExtra("is_dvd_mode", true)).setup().get();
        idle();
        // Moving to the Videos tab and its Root folder shows the video file. Choosing it from a
        // list opened for type 2 starts the video player instead of playing in place.
        row(list.getWindow().getDecorView(), "Videos").performClick();
        idle();
        row(list.getWindow().getDecorView(), "Root").performClick();
        idle();
        row(list.getWindow().getDecorView(), "v.mp4").performClick();
        idle();
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(DVDVideoActivity.class.getName(), video.getComponent().getClassName());
        // The index passed is the file's place among the disc videos; it is the only video, so 0.
        assertEquals(0, video.getIntExtra("current_dvd_index", -1));
        assertTrue(video.getBooleanExtra("is_dvd_mode", false));
    }

    @Test
    public void aScanRequestPausesPlaybackScansTheDiscAndEntersTheDiscBox() throws Exception {
        putMedia(USB + "/a.mp3", 60000);
        plugUsb();
        // The test registers its handler and plays before the disc file appears, so the request
        // arrives during playback.
        service.addUpdateHandler(ui);
        service.setMediaType(2);
        service.playCurrentMedia();
        idle();
        putMedia(DISC + "/b.mp3", 60000);
        app.sendBroadcast(new Intent("action.DVD_SCAN_STATUS"));
        idle();
        // The scan request pauses USB playback before scanning the disc.
        assertEquals(2, service.getPlayStatus());
        waitFor(() -> service.isScanFinished(DISC) && !MediaLibrary.getInstance().isWorking());
        Intent enter = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "action.ENTER_DVD_BOX".equals(i.getAction())).findFirst().get();
        assertEquals("com.android.sdvdplayer", enter.getPackage());
    }
}

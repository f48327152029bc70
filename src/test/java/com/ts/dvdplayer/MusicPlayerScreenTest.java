/*
 * Drives SDActivity against two USB tracks, where b carries artist, album and title tags and is
 * saved as last played. The tests check that the screen starts b with its tags, length and running
 * time, and that its buttons change play, repeat, random and favourite state and reach
 * CommonService. They also check that a tap on the seek bar seeks. Others cover the one-button
 * mode cycle, the portrait layout, lyrics from a matching .lrc file, tag updates by broadcast, and
 * input taken before the service is bound.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.dvdplayer.bean.AudioInfo;
import com.ts.dvdplayer.media.MediaDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileWriter;

public class MusicPlayerScreenTest extends HostTestBase {
    private static final String A = USB + "/music/a.mp3";
    private static final String B = USB + "/music/b.mp3";

    private ActivityController<SDActivity> controller;
    private SDActivity activity;

    /**
     * Tags are registered and the last-played path saved before the activity starts, so the screen
     * resumes B with its tags. waitFor lets the pool's background work finish.
     */
    private SDActivity open() throws Exception {
        putMedia(A, 60000);
        putMedia(B, 90000);
        // ShadowMediaMetadataRetriever returns these values when tags are read for path B.
        ShadowMediaMetadataRetriever.addMetadata(B, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(B, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(B, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song B");
        plugUsb();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_audio_path", B).apply();
        controller = Robolectric.buildActivity(SDActivity.class).setup();
        activity = controller.get();
        idle();
        waitFor(this::backgroundIdle);
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Returns the resource id Robolectric recorded for the drawable, so icon changes are
        // compared by resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void theMusicPlayerPlaysTheLastTrackWithItsTagsAndItsButtonsWork() throws Exception {
        open();
        // After 3 s the time text reads 00:03, and B's 90000 ms length shows as 01:30.
        advance(3000);
        assertEquals(1, service.getPlayStatus());
        assertEquals("b.mp3", text(R.id.tv_song_playname));
        assertEquals("The Band", text(R.id.tv_song_artist));
        assertEquals("First", text(R.id.tv_song_album));
        assertEquals("Song B", text(R.id.tv_song_name));
        assertTrue(((ImageView) activity.findViewById(R.id.iv_song_thumb)).getDrawable() instanceof BitmapDrawable);
        assertEquals("01:30", text(R.id.tv_length));
        assertEquals("00:03", text(R.id.tv_time));

        click(R.id.btn_play_pause);
        assertEquals(2, service.getPlayStatus());
        assertEquals(R.drawable.btn_play_background_audio, image(R.id.btn_play_pause));
        click(R.id.btn_play_pause);
        assertEquals(1, service.getPlayStatus());

        // With two files, next from B reaches A and previous returns to B; each gets 1 s to load.
        click(R.id.btn_play_next);
        advance(1000);
        assertEquals("a.mp3", service.getCurrentMedia().getPlayName());
        click(R.id.btn_play_pre);
        advance(1000);
        assertEquals("b.mp3", text(R.id.tv_song_playname));

        // One loop press gives repeat mode 2, and one random press gives random mode 1.
        click(R.id.btn_loop);
        assertEquals(2, service.getRepeatMode());
        assertEquals(R.drawable.btn_repeat_folder_background_audio, image(R.id.btn_loop));
        click(R.id.btn_random);
        assertEquals(1, service.getRandomMode());
        assertEquals(R.drawable.btn_random_on_background_audio, image(R.id.btn_random));

        click(R.id.btn_collection);
        assertEquals(R.drawable.btn_collected_background_audio, image(R.id.btn_collection));
        assertTrue(MediaDatabase.getInstance().getMedia(service.getCurrentMedia().getUri()).isCollected());

        click(R.id.btn_volumn);
        // These buttons only forward to CommonService and are checked by the call strings it
        // records.
        assertTrue(common.calls.contains("TsVolumeShow()"));
        click(R.id.btn_equalizer);
        assertTrue(common.calls.contains("GotoEq()"));

        advance(1000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // x is the middle of the track area between the paddings, so the tap should seek to half
        // of max. The 1000 ms tolerance absorbs rounding and play time.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
        assertEquals(seekBar.getMax() / 2, service.getTime(), 1000);

        click(R.id.btn_power);
        // The last call the power button makes is EnterMode(0), and it also closes the screen.
        assertEquals("EnterMode(0)", common.calls.get(common.calls.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutModeSplitOneButtonCyclesRepeatAndShuffle() throws Exception {
        // With the split off, the random button is hidden and btn_loop cycles: repeat 2, then
        // repeat 1, then random 1 with repeat 0, then random 0.
        Constants.Options.IS_MODE_SPLIT = false;
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_random).getVisibility());
        click(R.id.btn_loop);
        assertEquals(2, service.getRepeatMode());
        click(R.id.btn_loop);
        assertEquals(1, service.getRepeatMode());
        assertEquals(R.drawable.btn_repeat_one_background_audio, image(R.id.btn_loop));
        click(R.id.btn_loop);
        assertEquals(0, service.getRepeatMode());
        assertEquals(1, service.getRandomMode());
        assertEquals(R.drawable.btn_random_background_audio, image(R.id.btn_loop));
        click(R.id.btn_loop);
        assertEquals(0, service.getRandomMode());
        assertEquals(R.drawable.btn_repeat_all_background_audio, image(R.id.btn_loop));
    }

    @Test
    public void portraitShowsTheSmallPlayer() throws Exception {
        open();
        // Both the qualifiers and the configuration change, so the activity picks portrait
        // resources and receives the change.
        RuntimeEnvironment.setQualifiers("+port");
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.small_root).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.audio_infos_layout).getVisibility());
        assertEquals("b.mp3", text(R.id.tv_small_playname));
        click(R.id.btn_small_play_pause);
        assertEquals(2, service.getPlayStatus());
    }

    @Test
    public void theLyricsFollowThePlayTime() throws Exception {
        // b.lrc sits beside b.mp3 and shares its base name.
        new java.io.File(USB + "/music").mkdirs();
        try (FileWriter lrc = new FileWriter(USB + "/music/b.lrc")) {
            // Times are minutes:seconds.hundredths. At 2 s the 00:00 line shows; after 4 s more,
            // at 6 s, the 00:05.50 line does.
            lrc.write("[00:00.00]First line\n[00:05.50]Second line\n");
        }
        open();
        // Tapping the tag area switches to the lyric view, and tapping the lyric switches back.
        click(R.id.audio_infos_layout);
        View lyric = activity.findViewById(R.id.tv_song_lyric);
        assertEquals(View.VISIBLE, lyric.getVisibility());
        advance(2000);
        assertEquals("First line", text(R.id.tv_song_lyric));
        advance(4000);
        assertEquals("Second line", text(R.id.tv_song_lyric));
        click(R.id.tv_song_lyric);
        assertEquals(View.GONE, lyric.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_infos_layout).getVisibility());
    }

    @Test
    public void anAlbumUpdateRefreshesTheShownTags() throws Exception {
        open();
        Intent update = new Intent("MEDIA_AUDIO_ALBUM_UPDATE");
        // The update targets B, the track playing, so the screen applies all four new texts.
        update.putExtra("audio_info", new AudioInfo(B, "New name", "New artist", "New album", "New title"));
        app.sendBroadcast(update);
        idle();
        assertEquals("New name", text(R.id.tv_song_playname));
        assertEquals("New artist", text(R.id.tv_song_artist));
        assertEquals("New album", text(R.id.tv_song_album));
        assertEquals("New title", text(R.id.tv_song_name));
    }

    @Test
    public void beforeTheServiceIsBoundADragAndAnEmptyListAnswerAreTakenCalmly() throws Exception {
        // Revokes the storage permission setUpHost granted before the activity starts. The drag
        // and the result below must then not throw.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SDActivity.class).setup().get();
        idle();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, 10, 0));
        // Result code 7 with no data makes the screen show the No music found dialog.
        activity.onActivityResult(0, 7, null);
        assertEquals("No music found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

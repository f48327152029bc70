/*
 * Drives the audio preview activity the way another app would, with a view intent for one file.
 * The first test plays an mp3 that has only an artist tag. It then checks the tag fields, the
 * fallback album text and the artwork, the clock after two seconds, and the play button's image
 * after one click. The second test hands the activity a JPEG and expects the refusal dialog.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.dvdplayer.audio.AudioPreviewActivity;
import com.ts.dvdplayer.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

public class MusicPreviewTest extends HostTestBase {

    /**
     * Finds the TextView by its resource name through ResourceUtils and returns its text as a
     * String, so a test needs no generated id for it.
     */
    private String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    @Test
    public void aViewIntentPlaysTheTrackWithItsTagsAndTheDefaultArt() throws Exception {
        File song = putMedia(USB + "/song.mp3", 60000);
        // Only the artist is registered for this path, so the album falls back to "Unknown" and
        // the name shown is the file name.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Activity activity = Robolectric.buildActivity(AudioPreviewActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/*")).setup().get();
        idle();
        // The tags and the artwork are loaded in the background, so the fields are read only after
        // that work has finished.
        waitFor(this::backgroundIdle);
        // The most recent call recorded on common must be the mode entry with argument 0 for this
        // preview.
        assertEquals("EnterMode(0)", common.calls.get(common.calls.size() - 1));
        assertEquals(View.VISIBLE, activity.findViewById(ResourceUtils.getId("root")).getVisibility());
        assertEquals("song.mp3", text(activity, "tv_song_playname"));
        assertEquals("The Band", text(activity, "tv_song_artist"));
        assertEquals("Unknown", text(activity, "tv_song_album"));
        ImageView art = activity.findViewById(ResourceUtils.getId("iv_song_thumb"));
        assertNotNull(((BitmapDrawable) art.getDrawable()).getBitmap());
        // Two seconds played from 0 must read 00:02, and the 60000 ms length set by putMedia must
        // read 01:00.
        advance(2000);
        assertEquals("00:02", text(activity, "tv_time"));
        assertEquals("01:00", text(activity, "tv_length"));
        activity.findViewById(ResourceUtils.getId("btn_play_pause")).performClick();
        idle();
        // After one click from the playing state, the button must show btn_play_background_audio.
        assertEquals(R.drawable.btn_play_background_audio, shadowOf(((ImageView) activity.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aViewIntentWithoutAPlayableFileCannotBePlayed() {
        Robolectric.buildActivity(AudioPreviewActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///storage/udisk/cover.jpg"), "image/jpeg")).setup();
        // A JPEG file is refused, and the latest alert must carry exactly this message.
        assertEquals("This file cannot be played", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

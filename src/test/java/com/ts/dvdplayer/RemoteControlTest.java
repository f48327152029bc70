/*
 * Exercises the player from outside through the ITsPlayerService interface, and separately through
 * the album service. startMusic writes two tracks, registers artist, title and album for a.mp3
 * with the metadata shadow, plugs the stick, selects music, and wraps the service's binder with
 * Stub.asInterface as a client would. The binder test walks through queries, transport, call
 * handling, navigation, modes and leaving. The album test checks when a bitmap comes back and
 * which one.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.List;
import java.util.Map;

public class RemoteControlTest extends HostTestBase {
    /**
     * A carries tags and 60000 ms; B has 30000 ms and no tags.
     */
    private static final String A = USB + "/music/a.mp3";
    private static final String B = USB + "/music/b.mp3";

    private ITsPlayerService startMusic() throws Exception {
        putMedia(A, 60000);
        putMedia(B, 30000);
        ShadowMediaMetadataRetriever.addMetadata(A, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(A, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song A");
        ShadowMediaMetadataRetriever.addMetadata(A, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        plugUsb();
        service.addUpdateHandler(ui);
        service.setMediaType(2);
        // The binder comes from the same process, so Stub.asInterface returns the local object and
        // every call runs synchronously without parcelling.
        return ITsPlayerService.Stub.asInterface(service.onBind(new Intent("com.ts.dvdplayer.PLAYER")));
    }

    /**
     * Scans the sent broadcasts from newest to oldest and returns the "control" extra of the
     * latest one with this action, or null when none was sent.
     */
    private String lastControl() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.android.sdvdplayer.control".equals(sent.get(i).getAction())) return sent.get(i).getStringExtra("control");
        }
        return null;
    }

    @Test
    public void otherAppsDriveThePlayerThroughTheBinder() throws Exception {
        ITsPlayerService remote = startMusic();
        remote.playByPath(A);
        idle();
        assertEquals("a.mp3", remote.getPlayName());
        assertEquals(1, remote.getPlayStatus());
        assertEquals(2, remote.getMediaType());
        assertEquals(1, remote.getMediaDevice());
        assertEquals(2, remote.getMediaCnt());
        assertEquals("DV_v1.0.0_190329_1400", remote.getMediaVersion());
        assertEquals(60000, remote.getTotoalTime());
        // Tags are read in the background, so the artist is polled. A checked exception is
        // rethrown as AssertionError because the lambda cannot throw it.
        waitFor(() -> {
            try {
                return "The Band".equals(remote.getId3Artist());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Song A", remote.getId3Title());
        assertEquals("First", remote.getId3AlbumName());
        // The returned map is keyed by display name and gives the path.
        Map<?, ?> list = remote.getMediaList();
        assertEquals(B, list.get("b.mp3"));

        remote.seek(20000);
        idle();
        assertTrue(remote.getCurrentTime() >= 20000);
        remote.pause();
        idle();
        assertEquals(2, remote.getPlayStatus());
        remote.play();
        assertEquals(1, remote.getPlayStatus());
        remote.playPause();
        assertEquals(2, remote.getPlayStatus());
        remote.playPause();
        assertEquals(1, remote.getPlayStatus());

        // dealBTCall(1) pauses playback to status 2, and dealBTCall(0) resumes it to 1.
        remote.dealBTCall(1);
        assertEquals(2, remote.getPlayStatus());
        remote.dealBTCall(0);
        assertEquals(1, remote.getPlayStatus());

        // The index belongs to a.mp3, which playByPath chose. With two tracks, 1 - index picks the
        // other one, so index 0 gives position 1, which is b.mp3.
        int index = remote.getPlayId();
        remote.next();
        advance(1000);
        assertEquals("b.mp3", remote.getPlayName());
        remote.prev();
        advance(1000);
        assertEquals(index, remote.getPlayId());
        remote.playByPos(1 - index);
        idle();
        assertEquals("b.mp3", remote.getPlayName());

        // One toggle from 0 gives repeat mode 2, and shuffle on gives 1; ui must then have
        // received message 21.
        remote.toggleRepeatMode();
        assertEquals(2, remote.getRepeatMode());
        remote.toggleShuffleMode();
        assertEquals(1, remote.getShuffleMode());
        idle();
        assertTrue(received(21));

        // enterMedia(0) must broadcast the control "exit" and leave status 5.
        remote.enterMedia(0);
        idle();
        assertEquals("exit", lastControl());
        assertEquals(5, remote.getPlayStatus());
    }

    /**
     * Native graphics mode gives the bitmaps real pixels and real sizes, which the width checks
     * rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAlbumServiceHandsOutTheTracksArtOrTheDefault() throws Exception {
        AudioAlbumService albumService = Robolectric.setupService(AudioAlbumService.class);
        ITsAudioAlbum album = ITsAudioAlbum.Stub.asInterface(albumService.onBind(new Intent("com.ts.dvdplayer.ALBUM")));
        // The album service returns null before any music plays, and again while the media type is
        // 1.
        assertNull(album.getAlbumBitmap());
        idle();
        startMusic();
        service.setMediaType(1);
        assertNull(album.getAlbumBitmap());

        service.setMediaType(2);
        service.playCurrentMedia();
        idle();
        waitFor(() -> !MediaDatabase.getInstance().getHistory(1).isEmpty());
        Bitmap cover = album.getAlbumBitmap();
        // a.mp3 has no stored picture, so the default image, 64 pixels wide, is returned.
        assertEquals(64, cover.getWidth());

        MediaWrapper track = service.getCurrentMedia();
        Bitmap art = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        // Once a 32 by 16 picture is stored for the playing track, the service returns it instead
        // of the default.
        MediaDatabase.setPicture(track, art);
        assertEquals(32, album.getAlbumBitmap().getWidth());
    }
}

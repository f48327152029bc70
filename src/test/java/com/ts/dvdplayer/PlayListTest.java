/*
 * Checks how the player service moves through a music play list. The tests cover next and previous
 * wrapping at the ends, the three repeat modes and the order in which toggleRepeatMode steps
 * through them, shuffle, and skipping files deleted after the scan. Every test builds its list
 * through startMusic, which writes 30-second files under USB, plugs the stick, registers ui for
 * updates, selects media type 2 and starts playback. Each test begins from a scanned list with
 * playback already running.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.FileUtils;

import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class PlayListTest extends HostTestBase {

    /**
     * The stick is plugged and the type set before playCurrentMedia, so playback starts from the
     * list just scanned. The returned list is the USB play list for type 2.
     */
    private List<MediaWrapper> startMusic(String... paths) throws Exception {
        for (String path : paths) putMedia(USB + path, 30000);
        plugUsb();
        service.addUpdateHandler(ui);
        service.setMediaType(2);
        service.playCurrentMedia();
        idle();
        return service.getMediaList().getPlayList(USB);
    }

    private String current() {
        return service.getCurrentMedia().getUri().getPath();
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        List<MediaWrapper> list = startMusic("/a.mp3", "/b.mp3", "/c.mp3");
        // From index 2, the last of three, next wraps to 0, and previous from 0 wraps back to 2.
        service.setCurrentIndex(2);
        service.playNext();
        assertEquals(0, binder.getPlayId());
        service.playPre();
        assertEquals(2, binder.getPlayId());
        // One second lets the pending track switch complete before the current media and the
        // status are read.
        advance(1000);
        assertEquals(list.get(2), service.getCurrentMedia());
        assertEquals(1, service.getPlayStatus());
    }

    @Test
    public void repeatOneReplaysAtTheEndButASkipMovesOn() throws Exception {
        startMusic("/a.mp3", "/b.mp3");
        // toggleRepeatMode steps 0, 2, 1, 0, as this test and the folder test show, so two toggles
        // from the start reach 1, which repeats one track.
        service.toggleRepeatMode();
        service.toggleRepeatMode();
        assertEquals(1, service.getRepeatMode());
        String first = current();
        // The 30000 ms track runs to its end and one more second lets the replay start. Repeat-one
        // must bring back the same path, yet an explicit playNext still changes track.
        advance(30000);
        advance(1000);
        assertEquals(first, current());
        assertEquals(1, service.getPlayStatus());
        service.playNext();
        assertNotEquals(first, current());
    }

    @Test
    public void repeatFolderStaysInTheFolderAndRepeatCyclesThroughItsModes() throws Exception {
        startMusic("/a/1.mp3", "/a/2.mp3", "/b/3.mp3", "/b/4.mp3");
        service.toggleRepeatMode();
        assertEquals(2, service.getRepeatMode());
        String folder = FileUtils.getMediaDirPath(service.getCurrentMedia());
        HashSet<String> seen = new HashSet<>();
        // Each folder holds two files, so three steps must visit both and never leave the starting
        // folder; seen ends with exactly 2 paths.
        for (int i = 0; i < 3; i++) {
            service.playNext();
            advance(1000);
            assertEquals(folder, FileUtils.getMediaDirPath(service.getCurrentMedia()));
            seen.add(current());
        }
        assertEquals(2, seen.size());
        // Two more toggles from 2 pass through 1 back to 0.
        service.toggleRepeatMode();
        service.toggleRepeatMode();
        assertEquals(0, service.getRepeatMode());
    }

    @Test
    public void repeatFolderMovesOnWhenItsFolderHasNoFileLeft() throws Exception {
        startMusic("/a/1.mp3", "/b/2.mp3");
        service.toggleRepeatMode();
        assertEquals(2, service.getRepeatMode());
        String gone = current();
        // Deleting the only file of the current folder leaves repeat-folder nothing to replay, so
        // playNext must reach a file in the other folder and keep playing.
        assertTrue(new File(gone).delete());
        service.playNext();
        advance(1000);
        advance(1000);
        assertNotEquals(gone, current());
        assertEquals(1, service.getPlayStatus());
    }

    @Test
    public void shuffleIsForMusicOnlyAndItsListIsStored() throws Exception {
        List<MediaWrapper> list = startMusic("/a.mp3", "/b.mp3", "/c.mp3");
        // Shuffle is turned on for music, and the random list must hold the same three media as
        // the play list, in any order.
        binder.toggleShuffleMode();
        assertEquals(1, binder.getShuffleMode());
        assertEquals(new HashSet<>(list), new HashSet<>(service.getMediaList().getRandomList()));
        // The first mediaTask(2) call has the random list stored. The test then waits until
        // MediaDatabase holds all three entries and background work is idle, and the next call
        // must return 0xFF.
        binder.mediaTask(2);
        waitFor(() -> MediaDatabase.getInstance().getRandomList().size() == 3 && backgroundIdle());
        assertEquals(0xFF, binder.mediaTask(2));

        // With media type 1 the same toggle leaves shuffle at 0, so shuffle applies to music only.
        service.setMediaType(1);
        binder.toggleShuffleMode();
        assertEquals(0, binder.getShuffleMode());
    }

    @Test
    public void aFileThatHasGoneIsSkipped() throws Exception {
        List<MediaWrapper> list = startMusic("/a.mp3", "/b.mp3", "/c.mp3");
        service.setCurrentIndex(0);
        String gone = list.get(1).getUri().getPath();
        String after = list.get(2).getUri().getPath();
        // b.mp3 vanishes after the scan, so next from index 0 must land on c.mp3, and the play
        // list shrinks from 3 entries to 2.
        assertTrue(new File(gone).delete());
        service.playNext();
        advance(1000);
        advance(1000);
        assertEquals(after, current());
        assertEquals(2, service.getMediaList().getPlayList(USB).size());
    }
}

/*
 * Tests the storage scan that fills the play lists and MediaDatabase. It covers what plugging a
 * stick lists for each type, which files the scan leaves out, how collected media are kept apart
 * in the database, and how a scan request made during a running scan is handled. The last two
 * tests write 300 songs, so a scan is still running when the second request arrives. They then
 * step the main looper until MediaLibrary reports no work and no queued path.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ts.dvdplayer.utils.AndroidDevices;

import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.dvdplayer.media.MediaWrapper;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScanTest extends HostTestBase {

    /**
     * Looks up the play list of the storage holding root; the trailing slash makes a root path
     * resolve to itself. Returns paths relative to root, sorted, or an empty list when there is no
     * play list.
     */
    private List<String> names(String root) {
        List<String> names = new ArrayList<>();
        List<MediaWrapper> list = service.getMediaList().getPlayList(MediaRetriever.getStorage(root + "/"));
        if (list != null) for (MediaWrapper media : list) names.add(media.getUri().getPath().substring(root.length()));
        Collections.sort(names);
        return names;
    }

    @Test
    public void pluggingInTheStickListsAndStoresItsMedia() throws Exception {
        putMedia(USB + "/music/a.mp3", 60000);
        putMedia(USB + "/video/b.mp4", 90000);
        service.addUpdateHandler(ui);
        plugUsb();

        service.setMediaType(2);
        // The media type decides which list getPlayList returns: 2 gives the mp3 and 1 gives the
        // mp4.
        List<MediaWrapper> music = service.getMediaList().getPlayList(USB);
        assertEquals(1, music.size());
        assertEquals("a.mp3", music.get(0).getPlayName());
        service.setMediaType(1);
        assertEquals("b.mp4", service.getMediaList().getPlayList(USB).get(0).getPlayName());
        assertTrue(received(11));
        // The database rows are written in the background, so the test polls until both media are
        // stored.
        waitFor(() -> MediaDatabase.getInstance().getMedias(USB).size() == 2);
    }

    @Test
    public void theScanLeavesOutSmallHiddenIgnoredAndNonMp3AppFiles() throws Exception {
        putMedia(USB + "/song.mp3", 1000);
        putMedia(USB + "/kugou/tune.wav", 1000);
        putMedia(USB + "/.hidden.mp3", 1000);
        putMedia(USB + "/.cache/song.mp3", 1000);
        putMedia(USB + "/navione/voice.mp3", 1000);
        putMedia(USB + "/notes.txt", 1000);
        // small.mp3 is one byte under 100 KiB. It ends up missing from the USB list, as do the
        // hidden file, the file in the hidden folder, the file in the other ignored folder, and
        // the text file.
        try (RandomAccessFile small = new RandomAccessFile(USB + "/small.mp3", "rw")) {
            small.setLength(100 * 1024 - 1);
        }
        // In the same app folder, internal storage drops the wav but keeps the mp3 and the mp4,
        // whereas the stick kept its wav.
        String internal = "/storage/emulated/0";
        putMedia(internal + "/kugou/tune.wav", 1000);
        putMedia(internal + "/kugou/tune.mp3", 1000);
        putMedia(internal + "/kugou/clip.mp4", 1000);
        plugUsb();
        mount(internal);

        service.setMediaType(2);
        assertEquals(java.util.Arrays.asList("/kugou/tune.wav", "/song.mp3"), names(USB));
        assertEquals(Collections.singletonList("/kugou/tune.mp3"), names(internal));
        service.setMediaType(1);
        assertEquals(Collections.singletonList("/kugou/clip.mp4"), names(internal));

        // Under the public external directory, media inside Android/data are not listed, while the
        // Music folder's song is.
        String external = AndroidDevices.EXTERNAL_PUBLIC_DIRECTORY;
        putMedia(external + "/Android/data/song.mp3", 1000);
        putMedia(external + "/Music/song.mp3", 1000);
        service.scanCurrentPath(external, false);
        waitFor(() -> service.isScanFinished(external) && !MediaLibrary.getInstance().isWorking());
        service.setMediaType(2);
        assertEquals(Collections.singletonList("/Music/song.mp3"), names(external));
    }

    @Test
    public void theDatabaseKeepsCollectedMediaApartAndLeavesARowOnAnEmptyUpdate() throws Exception {
        MediaWrapper song = new MediaWrapper(android.net.Uri.fromFile(putMedia(USB + "/song.mp3", 1000)));
        song.setLength(1000);
        MediaDatabase db = MediaDatabase.getInstance();
        // Media added as collected are seen only by getMedias(USB, true), never by the plain
        // query, and removeCollectMedia takes them out again.
        db.addMedia(song, true);
        assertEquals(1, db.getMedias(USB, true).size());
        assertTrue(db.getMedias(USB).isEmpty());
        db.removeCollectMedia(song);
        assertTrue(db.getMedias(USB, true).isEmpty());

        db.addMedia(song);
        // An update with a null value leaves the stored length at 1000.
        db.updateMedia(song.getUri(), MediaDatabase.INDEX_MEDIA_LENGTH, null);
        assertEquals(1000, db.getMedia(song.getUri()).getLength());
    }

    private static final String SD = "/storage/ext_sdcard";

    private static void putSongs(String root) throws Exception {
        for (int i = 0; i < 300; i++) putMedia(root + "/m" + i + ".mp3", 1000);
    }

    /**
     * Plugs in a stick of many songs and returns once its scan lists the first of them.
     */
    private MediaLibrary plugLongUsb() throws Exception {
        putSongs(USB);
        advance(31000);
        broadcastStorage(Intent.ACTION_MEDIA_MOUNTED, USB);
        MediaLibrary library = MediaLibrary.getInstance();
        // Returns as soon as the first item is listed, so the scan of all 300 songs is still
        // running.
        waitFor(() -> !library.getMediaItems().isEmpty());
        return library;
    }

    /**
     * Runs the main looper on, restarts of the queue included, until no scan is left.
     */
    private void scansEnd(MediaLibrary library) throws InterruptedException {
        // Each poll advances the clock 300 ms, so scans restarted from the queue on the main
        // looper get to run.
        waitFor(() -> {
            advance(300);
            return !library.isWorking() && library.getScanPaths().isEmpty();
        });
        // Type 2 makes the play lists read afterwards the music lists.
        service.setMediaType(2);
    }

    /**
     * Sleeps 50 ms so a newly started thread can appear, then counts live threads with a
     * ScanMediaRunnable frame on their stack.
     */
    private static long scanThreads() throws InterruptedException {
        Thread.sleep(50);
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
                .anyMatch(f -> f.getClassName().endsWith("ScanMediaRunnable"))).count();
    }

    @Test
    public void aPathAskedForDuringAScanStopsItAndBothPathsAreListedWhole() throws Exception {
        putSongs(SD);
        MediaLibrary library = plugLongUsb();
        List<MediaWrapper> items = library.getMediaItems();
        int size = items.size();
        // Asking for SD mid-scan must never leave two scan threads running. The list taken earlier
        // must still hold the count it had when the request came, and both storages must end with
        // all 300 songs.
        service.scanCurrentPath(SD, false);
        assertTrue(scanThreads() <= 1);
        scansEnd(library);
        assertEquals(size, items.size());
        assertEquals(300, service.getMediaList().getPlayList(USB).size());
        assertEquals(300, service.getMediaList().getPlayList(SD).size());
    }

    @Test
    public void aFullScanAskedForDuringAPathScanCoversEveryStorage() throws Exception {
        putMedia(SD + "/s.mp3", 1000);
        mount(SD);
        MediaLibrary library = plugLongUsb();
        // A full scan requested during the USB path scan must still list the stick's 300 songs and
        // the single song on the SD storage mounted before.
        service.scanAllPaths();
        scansEnd(library);
        assertEquals(300, service.getMediaList().getPlayList(USB).size());
        assertEquals(1, service.getMediaList().getPlayList(SD).size());
    }
}

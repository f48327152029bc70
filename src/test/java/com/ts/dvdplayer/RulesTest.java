/*
 * Pins plain rules of the helpers without the service running: the search filter, the storage,
 * folder and media type derived from a path, time formatting, the per-path audio track kept by
 * ConfigHelper, and crash logging. The class runs under the Robolectric runner alone, without
 * HostTestBase.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.ts.dvdplayer.helper.ConfigHelper;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.helper.SearchHelper;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.FileUtils;
import com.ts.dvdplayer.utils.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the lists, the play list and the saved state rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static MediaWrapper media(String path) {
        return new MediaWrapper(Uri.fromFile(new File(path)));
    }

    /**
     * Builds media under /storage/udisk from bare names and returns the play names SearchHelper
     * keeps, in its order.
     */
    private static List<String> search(String query, String... names) {
        List<MediaWrapper> list = new ArrayList<>();
        for (String name : names) list.add(media("/storage/udisk/" + name));
        List<String> found = new ArrayList<>();
        for (MediaWrapper media : SearchHelper.getSearchResults(query, list)) found.add(media.getPlayName());
        return found;
    }

    @Test
    public void searchNeedsTwoLettersExceptForAWholeOrShortName() {
        // "ab" matches inside a name, so cab.mp3 is kept but b.mp3 is not. With one letter, a.mp3
        // and abc are kept while drama.mp3, which has the letter only inside, is dropped. "RAM"
        // matches regardless of case, and an empty query matches nothing.
        assertEquals(Arrays.asList("ab.mp3", "cab.mp3"), search("ab", "ab.mp3", "cab.mp3", "b.mp3"));
        assertEquals(Arrays.asList("a.mp3", "abc"), search("a", "a.mp3", "abc", "drama.mp3"));
        assertEquals(Arrays.asList("drama.mp3"), search("RAM", "drama.mp3", "rom.mp3"));
        assertEquals(new ArrayList<String>(), search("", "a.mp3"));
    }

    @Test
    public void storagesFoldersAndTypesComeFromThePath() {
        // The storage is the mount point: two levels for the stick and three for emulated/0.
        assertEquals("/storage/udisk", MediaRetriever.getStorage("/storage/udisk/Movies/a.mp4"));
        assertEquals("/storage/emulated/0", MediaRetriever.getStorage("/storage/emulated/0/Music/a.mp3"));
        // A storage root itself is shown as the folder "Root".
        assertEquals("Root", FileUtils.getMediaDir("/storage/udisk"));
        assertEquals("Root", FileUtils.getMediaDir("/storage/emulated/0"));
        assertEquals("Movies", FileUtils.getMediaDir("/storage/udisk/Movies"));
        // Type 1 for a.FLAC shows the extension is compared without regard to case; the mkv gives
        // type 0.
        assertEquals(1, media("/storage/udisk/a.FLAC").getType());
        assertEquals(0, media("/storage/udisk/a.mkv").getType());
        // A file Uri built from a path with a space must equal the parsed, percent-encoded form.
        assertEquals(media("/storage/udisk/a b.mp3"), new MediaWrapper(Uri.parse("file:///storage/udisk/a%20b.mp3")));
    }

    @Test
    public void timesAreShownAsClockOrText() {
        // 65000 ms gives 01:05 and 3725000 gives 1:02:05 with an unpadded hour. Negative times get
        // a leading minus, the text form of 3725000 is 1h2min5s, and with these flags 125000 drops
        // its 5 seconds to read 2min.
        assertEquals("01:05", Strings.millisToString(65000));
        assertEquals("1:02:05", Strings.millisToString(3725000));
        assertEquals("-00:05", Strings.millisToString(-5000));
        assertEquals("1h2min5s", Strings.millisToText(3725000));
        assertEquals("2min", Strings.millisToString(125000, true, false));
    }

    @Test
    public void theAudioTrackIsKeptForOneVideoPathOnly() {
        ConfigHelper config = new ConfigHelper(RuntimeEnvironment.getApplication());
        // Under media type 2 the track is not kept, so -2 comes back. Under type 1 it is kept for
        // that exact path only, and another path still gives -2.
        config.setMediaType(2);
        config.setAudioTrack("/storage/udisk/a.mp4", 3);
        assertEquals(-2, config.getAudioTrack("/storage/udisk/a.mp4"));
        config.setMediaType(1);
        config.setAudioTrack("/storage/udisk/my_clips/a_1.mp4", 3);
        assertEquals(3, config.getAudioTrack("/storage/udisk/my_clips/a_1.mp4"));
        assertEquals(-2, config.getAudioTrack("/storage/udisk/b.mp4"));
    }

    @Test
    public void aCrashIsLoggedToTheCrashFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The thread dies of an uncaught exception. Joining it before the read makes sure the
        // handler has already written its file under the crash folder of filesDir.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken");
        });
        thread.start();
        thread.join();
        boolean logged = false;
        for (File log : new File(app.getFilesDir(), "crash").listFiles()) {
            logged |= new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("IllegalStateException: broken");
        }
        assertTrue(logged);
    }
}

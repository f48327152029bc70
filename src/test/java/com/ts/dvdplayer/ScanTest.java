package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;

import org.junit.Test;

import java.util.List;

public class ScanTest extends HostTestBase {

    @Test
    public void pluggingInTheStickListsAndStoresItsMedia() throws Exception {
        putMedia(USB + "/music/a.mp3", 60000);
        putMedia(USB + "/video/b.mp4", 90000);
        service.addUpdateHandler(ui);
        plugUsb();

        service.setMediaType(2);
        List<MediaWrapper> music = service.getMediaList().getPlayList(USB);
        assertEquals(1, music.size());
        assertEquals("a.mp3", music.get(0).getPlayName());
        service.setMediaType(1);
        assertEquals("b.mp4", service.getMediaList().getPlayList(USB).get(0).getPlayName());
        assertTrue(received(11));
        waitFor(() -> MediaDatabase.getInstance().getMedias(USB).size() == 2);
    }
}

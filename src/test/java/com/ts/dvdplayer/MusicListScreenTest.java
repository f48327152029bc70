/*
 * Tests the audio list screen opened while one of three USB tracks plays. It covers folder rows
 * with song counts, tapping a track to play it and close the screen, the favourites and history
 * tabs, the clear dialog, refresh, search and swipe-to-delete. Later tests check how folders and
 * favourites disappear when a folder's last song is deleted, a storage is ejected, or a favourite
 * is unset before a refresh.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.PopupWindow;

import com.ts.dvdplayer.audio.AudioListActivity;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class MusicListScreenTest extends ListScreenTestBase {
    /**
     * A and B share the rock folder and C is alone in jazz, so rock shows 2 songs and deleting C
     * empties jazz.
     */
    private static final String A = USB + "/rock/a.mp3";
    private static final String B = USB + "/rock/b.mp3";
    private static final String C = USB + "/jazz/c.mp3";

    @Test
    public void theLocalTabListsTheMusicAndATapPlaysATrack() throws Exception {
        openWhilePlaying(AudioListActivity.class, 2, A, B, C);
        assertTrue(shown().contains("USB 1"));
        assertTrue(shown().contains("rock"));
        assertTrue(shown().contains("2 songs"));
        assertTrue(shown().contains("a.mp3"));
        // A folder row opens its tracks. The idle between taps lets the new rows be bound before
        // the next row lookup.
        row("jazz").performClick();
        idle();
        row("c.mp3").performClick();
        idle();
        assertEquals(C, service.getCurrentMedia().getUri().getPath());
        assertEquals(1, service.getPlayStatus());
        // Picking a track also finishes the list screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouritesHistoryAndClearingIt() throws Exception {
        openWhilePlaying(AudioListActivity.class, 2, A, B, C);
        // Tapping the collection area of row b marks only b, so the favourites tab later shows b
        // but not a.
        row("b.mp3").findViewById(ResourceUtils.getId("child_item_collection_area")).performClick();
        idle();
        click("btn_nav_collection");
        row("rock").performClick();
        idle();
        assertTrue(shown().contains("b.mp3"));
        assertFalse(shown().contains("a.mp3"));

        click("btn_nav_history");
        // The history tab fills asynchronously, so this polls instead of relying on one idle.
        waitFor(() -> shown().contains("a.mp3"));
        click("btn_menu_clear");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Polled until both the audio history in the database and the empty-state text on screen
        // reflect the confirmed clear.
        waitFor(() -> MediaDatabase.getInstance().getHistory(1).isEmpty() && shown().contains("Nothing played yet"));
    }

    private void swipeToDelete(String name, String path) throws Exception {
        // Registers VideoListScreenTest's MediaStoreHost under the MediaStore authority, so
        // resolver calls made while deleting reach it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new VideoListScreenTest.MediaStoreHost());
        RecyclerView list = activity.findViewById(ResourceUtils.getId("display_list"));
        // Takes the list's last item decoration as its ItemTouchHelper and reads its private
        // mCallback. onSwiped is then called directly, with no touch gesture.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(helper, "mCallback");
        swipe.onSwiped(list.getChildViewHolder(row(name)), ItemTouchHelper.START);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog names the file. Confirming must remove it from disk, and afterwards
        // from the screen.
        assertEquals("Delete " + name + "?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> !new File(path).exists() && backgroundIdle());
        assertFalse(shown().contains(name));
    }

    @Test
    public void searchRefreshAndSwipeToDelete() throws Exception {
        openWhilePlaying(AudioListActivity.class, 2, A, B, C);
        click("btn_menu_refresh");
        // Refresh rescans in the background; the extra 300 ms lets delayed list updates fall due.
        waitFor(() -> !MediaLibrary.getInstance().isWorking());
        advance(300);

        swipeToDelete("b.mp3", B);

        // After b.mp3 is deleted, only c.mp3 contains "c.", so exactly one result is expected.
        RecyclerView results = searchResults("c.");
        assertEquals(1, results.getAdapter().getItemCount());
        results.getChildAt(0).performClick();
        idle();
        assertEquals(C, service.getCurrentMedia().getUri().getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingTheLastSongOfAFolderTakesTheFolderFromItsStorage() throws Exception {
        openWhilePlaying(AudioListActivity.class, 2, A, B, C);
        row("jazz").performClick();
        idle();
        swipeToDelete("c.mp3", C);
        // The first tab click leaves the jazz folder for a view without rock. The second reaches
        // the storage's folder list, where rock remains and jazz is gone.
        click("btn_nav_local");
        assertFalse(shown().contains("rock"));
        click("btn_nav_local");
        assertTrue(shown().contains("rock"));
        assertFalse(shown().contains("jazz"));
    }

    @Test
    public void pullingOutAStorageTakesItsOpenFavouritesAway() throws Exception {
        String d = "/storage/ext_sdcard/d.mp3";
        String e = "/storage/emulated/0/e.mp3";
        putMedia(d, 60000);
        putMedia(e, 60000);
        mount("/storage/ext_sdcard");
        mount("/storage/emulated/0");
        // d on ext_sdcard is played; A on USB is only listed.
        openWhilePlaying(AudioListActivity.class, 2, d, A);
        // Sets the flag on the in-memory item directly, then relaunches the screen so the
        // favourites tab is built with it.
        service.getMediaList().getPlayList(USB).get(0).setCollected(true);
        activity = launch(AudioListActivity.class);
        click("btn_nav_collection");
        // Ejecting a storage that holds no favourite leaves the USB favourite folder visible.
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, "/storage/emulated/0");
        row("rock").performClick();
        idle();
        assertTrue(shown().contains("a.mp3"));
        // Ejecting the storage that holds the open favourite removes both its folder and its track
        // from the screen.
        broadcastStorage(Intent.ACTION_MEDIA_EJECT, USB);
        assertFalse(shown().contains("rock"));
        assertFalse(shown().contains("a.mp3"));
    }

    @Test
    public void aFavouriteTakenBackElsewhereIsNotFoundAfterARefresh() throws Exception {
        openWhilePlaying(AudioListActivity.class, 2, A, B, C);
        row("b.mp3").findViewById(ResourceUtils.getId("child_item_collection_area")).performClick();
        idle();
        click("btn_nav_collection");
        MediaWrapper b = service.getMediaList().getPlayList(USB).get(service.getMediaList().indexOf(B));
        // Unset both in memory and in the database, so the refresh reloads b as not collected.
        b.setCollected(false);
        MediaDatabase.getInstance().updateMedia(b.getUri(), MediaDatabase.INDEX_MEDIA_COLLECTED, false);
        click("btn_menu_refresh");
        waitFor(() -> !MediaLibrary.getInstance().isWorking());
        advance(300);
        PopupWindow popup = search("b.");
        // Either no popup was built or it is not showing, so b no longer turns up in search.
        assertTrue(popup == null || !popup.isShowing());
    }
}

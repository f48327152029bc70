/*
 * Drives the video list screen through Robolectric while a USB stick holds three videos, two in
 * movies and one in clips. It checks the player's playlist button, the local tab in flat and
 * folder views, the favourites and history tabs, search, refresh, swipe-to-delete and grid
 * thumbnails. Each test starts with openWhilePlaying from the base class and reads the screen back
 * through shown() and row(), so the assertions depend on the visible text. Play results come from
 * the shared service. Asynchronous work is awaited with waitFor, idle and advance before each
 * check.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.helper.TouchCallback;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.video.VideoListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class VideoListScreenTest extends ListScreenTestBase {
    /**
     * A and B share the movies folder and C sits alone in clips; the folder view depends on this,
     * since movies must count 2 Videos and c.mp4 must stay hidden until clips is opened.
     */
    private static final String A = USB + "/movies/a.mp4";
    private static final String B = USB + "/movies/b.mp4";
    private static final String C = USB + "/clips/c.mp4";

    /**
     * The device's media store: it holds no rows, so a delete removes nothing.
     */
    public static class MediaStoreHost extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any query through this host gets null, not an empty cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports zero rows deleted, yet the swipe test still expects b.mp4 gone from disk, so
            // removing the file must not hinge on this count.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Finds the fragment now in content_container, with the id looked up by name through
     * ResourceUtils; the cast assumes activity holds a VideoListActivity, so callers must launch
     * that screen first.
     */
    private BaseFragment fragment() {
        return (BaseFragment) ((VideoListActivity) activity).getSupportFragmentManager().findFragmentById(ResourceUtils.getId("content_container"));
    }


    @Test
    public void thePlaylistButtonOpensTheList() throws Exception {
        openWhilePlaying(VideoListActivity.class, 1, A, B, C);
        // The player is launched on its own, and the button is checked by the intent it recorded,
        // because Robolectric logs started activities without running them.
        USBActivity player = launch(USBActivity.class);
        player.findViewById(R.id.btn_playlist).performClick();
        assertEquals(VideoListActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLocalTabShowsStorageFoldersAndFilesAndATapPlays() throws Exception {
        openWhilePlaying(VideoListActivity.class, 1, A, B, C);
        // The default view is flat, so the storage name and files from both folders show together.
        assertTrue(shown().contains("USB 1"));
        assertTrue(shown().contains("a.mp4"));
        assertTrue(shown().contains("c.mp4"));

        // The sort button sets display_method to true, which switches to folders: movies shows its
        // count and c.mp4 stays inside clips until that row is opened.
        click("btn_menu_sort");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("display_method", false));
        assertTrue(shown().contains("movies"));
        assertTrue(shown().contains("2 Videos"));
        assertFalse(shown().contains("c.mp4"));
        row("clips").performClick();
        idle();
        assertTrue(shown().contains("c.mp4"));

        row("c.mp4").performClick();
        idle();
        // A tap on a file plays it and closes the list, so the service's current media must be C
        // and the activity must be finishing.
        assertEquals(C, service.getCurrentMedia().getUri().getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFavouritesAndHistoryTabs() throws Exception {
        openWhilePlaying(VideoListActivity.class, 1, A, B, C);
        // The index from indexOf(B) is used on the USB playlist, so both must count items in the
        // same order for b to be the right item.
        MediaWrapper b = service.getMediaList().getPlayList(USB).get(service.getMediaList().indexOf(B));
        b.setCollected(true);
        // The list is launched again so that the favourites tab is built after the flag is set.
        activity = launch(VideoListActivity.class);
        click("btn_nav_collection");
        assertTrue(shown().contains("b.mp4"));
        assertFalse(shown().contains("a.mp4"));

        click("btn_nav_history");
        // The history list may not be filled at once, so the test polls until a.mp4 shows before
        // clearing it.
        waitFor(() -> shown().contains("a.mp4"));
        click("btn_menu_clear");
        // The clear confirmation is a support-library AlertDialog, so it is cast to that class;
        // only the BUTTON_POSITIVE constant comes from the platform class.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown().contains("Nothing played yet"));
        // The screen empties at once, but the database is polled because its history may be
        // cleared later.
        waitFor(() -> MediaDatabase.getInstance().getHistory(0).isEmpty());
    }

    @Test
    public void searchRefreshAndSwipeToDelete() throws Exception {
        openWhilePlaying(VideoListActivity.class, 1, A, B, C);
        // Of the three names, only c.mp4 contains "c.". A tap on that single result plays it and
        // finishes the screen, just like a tap in the list.
        RecyclerView results = searchResults("c.");
        assertEquals(1, results.getAdapter().getItemCount());
        results.getChildAt(0).performClick();
        idle();
        assertEquals(C, service.getCurrentMedia().getUri().getPath());
        assertTrue(activity.isFinishing());

        // A fresh list screen is needed because the previous one is finishing.
        activity = launch(VideoListActivity.class);
        click("btn_menu_refresh");
        // Right after the click the library is either working or scanning everything; the test
        // waits until it stops working and lets 300 ms more pass before touching rows.
        assertTrue(MediaLibrary.getInstance().isWorking() || MediaLibrary.getInstance().isScaningAll());
        waitFor(() -> !MediaLibrary.getInstance().isWorking());
        advance(300);

        // The device's media store, which has not indexed the stick.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
        RecyclerView list = activity.findViewById(ResourceUtils.getId("display_list"));
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row("b.mp4"));
        // The swipe handler is private to the fragment, so it is read by reflection from the field
        // mTouchCallback; renaming that field breaks this test.
        TouchCallback<?> swipe = ReflectionHelpers.getField(fragment(), "mTouchCallback");
        // onSwiped is called directly instead of performing the gesture, with direction 0.
        swipe.onSwiped(holder, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete b.mp4?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The test waits for two things, the file gone from disk and background work settled, and
        // only then checks the row and the service playlist.
        waitFor(() -> !new File(B).exists() && backgroundIdle());
        assertFalse(shown().contains("b.mp4"));
        // The USB playlist remains after the delete but no longer holds B, so indexOf gives -1.
        assertNotNull(service.getMediaList().getPlayList(USB));
        assertEquals(-1, service.getMediaList().indexOf(B));
    }

    @Test
    public void theGridGetsAThumbnailOfEachVideo() throws Exception {
        // A 640 by 360 frame is registered for A at time 1 before the screen opens, so extracting
        // a thumbnail for A can find a picture.
        ShadowMediaMetadataRetriever.addFrame(A, 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        openWhilePlaying(VideoListActivity.class, 1, A, B, C);
        waitFor(() -> MediaDatabase.getInstance().getPicture(Uri.fromFile(new File(A))) != null);
        idle();
        ImageView thumbnail = row("a.mp4").findViewById(ResourceUtils.getId("grid_item_thumbnail"));
        // The grid shows the picture scaled to grid_item_thumb_width rather than the 640-pixel
        // source, so the bitmap width must equal that dimension in pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.grid_item_thumb_width),
                ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }
}

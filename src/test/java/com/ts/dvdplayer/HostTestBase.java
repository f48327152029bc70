/*
 * Gives each Robolectric test a freshly wired player. setUpHost wipes the mount directories and
 * binds the CommonService and MediaPlayerService binders to their intents. It also installs a
 * main-looper handler that copies every message it receives into uiMessages. Tests then create
 * files with putMedia, announce storage with mount or broadcastStorage, and drive the main looper
 * with idle, advance or waitFor; waitFor polls a condition while the application's thread pool and
 * the media library finish their work. tearDownHost destroys the service, waits for that
 * background work to drain, deletes the files again and nulls three singletons so the next test
 * builds them anew.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.ts.dvdplayer.helper.BitmapCache;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.main.common.CommonService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the MainUI stand-in handed to Robolectric, the player service created and its
 * binder handed over for MediaPlayerService intents, media files put under the mount points and
 * removed after, and a stand-in screen handler that records the service's messages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * The first of MOUNTS, and the path plugUsb mounts.
     */
    protected static final String USB = "/storage/udisk";
    /**
     * Every test starts and ends with these directories deleted, so files left by one test cannot
     * show up in a later test's scan.
     */
    protected static final String[] MOUNTS = {USB, "/storage/ext_sdcard", "/storage/emulated/0", "/storage/cdfs"};

    protected Application app;
    protected CommonService common;
    protected MediaPlayerService service;
    protected MediaPlayerService.AIDLBinder binder;
    /**
     * Filled only by the ui handler, in arrival order. Each message is copied with Message.obtain
     * because the looper recycles the original once handleMessage returns.
     */
    protected final List<Message> uiMessages = new ArrayList<>();
    protected Handler ui;

    @Before
    public void setUpHost() throws Exception {
        // Also clears leftovers from a test that failed before tearDownHost could run.
        for (String mount : MOUNTS) deleteTree(new File(mount));
        app = RuntimeEnvironment.getApplication();
        // Granted for every test. The unbound-screen test revokes it again with denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        common = new CommonService();
        // Code that binds with an intent equal to this one receives the CommonService binder
        // through Robolectric. Calls made through it land in common, where tests read common.calls
        // and set common.workMode.
        Intent mainUi = new Intent("android.intent.action.MAIN_UI").setPackage("com.ts.MainUI");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mainUi,
                new ComponentName("com.ts.MainUI", CommonService.class.getName()), common.onBind(mainUi));
        // setupService runs onCreate before onBind is called on the next lines.
        service = Robolectric.setupService(MediaPlayerService.class);
        Intent playerIntent = new Intent(app, MediaPlayerService.class);
        binder = (MediaPlayerService.AIDLBinder) service.onBind(playerIntent);
        // Registering the binder lets an activity that binds with an intent equal to playerIntent
        // connect to this same service instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerIntent,
                new ComponentName(app, MediaPlayerService.class), binder);
        // The service posts to this handler after a test calls addUpdateHandler(ui). Because it
        // runs on the main looper, its messages appear in uiMessages only after idle, advance or
        // waitFor.
        ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                uiMessages.add(Message.obtain(msg));
                // As the player screens' startPlayback does.
                if (msg.what == 1 && service.getPlayStatus() == 5) service.playCurrentMedia();
            }
        };
        // Runs work the service posted during onCreate before the test body starts.
        idle();
    }

    @After
    public void tearDownHost() throws Exception {
        // The service is destroyed first so no new scans or playback callbacks are queued while
        // the wait below runs.
        service.onDestroy();
        // The wait comes before deleting files and clearing singletons. Otherwise a still-running
        // pool task could write into a deleted tree or recreate a singleton after it was nulled.
        waitFor(() -> !MediaLibrary.getInstance().isWorking() && backgroundIdle());
        for (String mount : MOUNTS) deleteTree(new File(mount));
        // Nulling the static instances makes the next test build a new library, database and cache
        // instead of inheriting this test's contents.
        clearStatic(MediaLibrary.class, "mInstance");
        clearStatic(MediaDatabase.class, "instance");
        clearStatic(BitmapCache.class, "mInstance");
    }

    /**
     * Reads the application's private mThreadPool by reflection. It counts as idle when no task is
     * running and none is queued.
     */
    protected boolean backgroundIdle() {
        try {
            Field field = DVDApplication.class.getDeclaredField("mThreadPool");
            field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(app);
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being read as busy or idle.
            throw new AssertionError(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, null);
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory. A missing path lists as null, and its delete simply returns
     * false.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * A media file of 200 KB that the host's decoder plays for the given length.
     */
    protected static File putMedia(String path, int lengthMs) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The bytes are only filler; the playback length comes from the MediaInfo registered
            // below, not from the file.
            raf.setLength(200 * 1024);
        }
        // MediaInfo takes the duration and a preparation delay, so ShadowMediaPlayer reports
        // lengthMs for this path and prepares it with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return file;
    }

    protected void idle() {
        // Runs everything due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void advance(long ms) {
        // Moves the main looper clock forward by ms, running delayed messages as they fall due.
        // For example, advance(2000) fires a 2 s timeout posted just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the condition holds, while background threads work.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses wall time, not looper time, because the background threads run in real time. Polls
        // every 5 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling each round delivers results the background threads post back to the main
            // looper, which the condition may depend on.
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    protected void broadcastStorage(String action, String mount) {
        app.sendBroadcast(new Intent(action, Uri.parse("file://" + mount)));
        idle();
    }

    /**
     * Mounts a storage after the 30 s start window, so the service scans it at once, and waits
     * until the scan is stored.
     */
    protected void mount(String path) throws InterruptedException {
        // Advances by 31000 ms only while uptime is below 31000; a start at 100 ms ends at 31100
        // ms. A second mount in the same test skips the jump.
        if (SystemClock.uptimeMillis() < 31000) advance(31000);
        broadcastStorage(Intent.ACTION_MEDIA_MOUNTED, path);
        // Both checks are needed, since the service may report the scan finished while the library
        // is still working.
        waitFor(() -> service.isScanFinished(path) && !MediaLibrary.getInstance().isWorking());
    }

    protected void plugUsb() throws InterruptedException {
        mount(USB);
    }

    /**
     * The display's part: every surface view under the root gets its surface.
     */
    protected static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // Iterates over a copy of the callback list so a callback that adds or removes
            // callbacks cannot disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            // Recurses into every child, so nested surface views also get surfaceCreated. Other
            // leaf views are ignored.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Starts the activity as the system does and gives its window's surfaces.
     */
    protected <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and making it visible, so its
        // window and decor view exist before surfaces are handed out.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // The first idle lets work posted during setup finish before surfaces are created. The
        // second runs what surfaceCreated posts.
        idle();
        createSurfaces(controller.get().getWindow().getDecorView());
        idle();
        return controller;
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls)).get();
    }

    /**
     * The texts shown under the view.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view and everything under it add nothing, so the result matches what is on
        // screen.
        if (!view.isShown()) return texts;
        // Buttons are TextViews too, so their labels are included.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * The row of the list under the view that shows the text.
     */
    protected static View row(View view, String text) {
        // A match is a direct child of a RecyclerView whose shown texts include the text. If that
        // list has no match, the search goes on through the remaining siblings. Only rows the list
        // currently has as children can be found.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

    protected boolean received(int what) {
        // Scans every message copied since setUpHost, not only those from the last step.
        for (Message msg : uiMessages) if (msg.what == what) return true;
        return false;
    }
}

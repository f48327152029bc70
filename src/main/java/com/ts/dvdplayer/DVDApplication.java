/*
 * Runs when the process starts, before the app's activities and services. It stores itself as a
 * static instance, loads the storage directory list, fills Constants.Options from resources and
 * the options file, installs the crash handler if enabled, and starts MediaPlayerService. The
 * static helpers then give the rest of the app the context, the resources, a low-priority
 * background pool and the shared path list, so they work only after onCreate has run.
 * Memory-pressure callbacks empty the shared bitmap cache.
 */
package com.ts.dvdplayer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ts.dvdplayer.Constants.Options;
import com.ts.dvdplayer.helper.BitmapCache;
import com.ts.dvdplayer.helper.CrashHandler;
import com.ts.dvdplayer.utils.AndroidDevices;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.utils.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 不可滥用静态变量，防止内存泄漏
 */
public class DVDApplication extends Application {
    private static final String TAG = "MEDIA/Application";
    private static DVDApplication sInstance;
    private static List<String> mPathList;

    /**
     * Background threads get the lowest priority so queued work yields to the UI thread.
     */
    private static final ThreadFactory mThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    /**
     * With a core size of 0 and an unbounded deque, tasks run on one worker at a time in the order
     * they were submitted. ThreadPoolExecutor starts extra threads only when the queue rejects a
     * task, and this queue never does. The worker ends after 2 seconds with nothing queued.
     */
    private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(0, 2, 2, TimeUnit.SECONDS,
                                                            new LinkedBlockingDeque<Runnable>(), mThreadFactory);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Set first so the static getters below work from this point on.
        sInstance = this;
        mPathList = AndroidDevices.getStorageDirectories();
        Log.d(TAG, "onCreate: path size = " + mPathList.size());

        // Options must be loaded before the IS_OPEN_CRASH_HANDLER check below, because
        // initOptionsConfig overwrites that field.
        initOptionsConfig();
        if (Options.IS_OPEN_CRASH_HANDLER) {
            CrashHandler.getInstance().init(this);
        }
        // 开启服务
        startService(new Intent(this, MediaPlayerService.class));
    }

    private void initOptionsConfig() {
        Resources res = getResources();
        // 默认解码模式
        Options.DEFAULT_DECODE_OPTION = res.getInteger(ResourceUtils.getIntegerId("DEFAULT_DECODE_OPTION"));
        Options.IS_SHOW_DECODE_TIP = res.getBoolean(ResourceUtils.getBoolId("IS_SHOW_DECODE_TIP"));
        Options.IS_MODE_SPLIT = res.getBoolean(ResourceUtils.getBoolId("IS_MODE_SPLIT"));
        Options.IS_STORAGE_SELECTOR = res.getBoolean(ResourceUtils.getBoolId("IS_STORAGE_SELECTOR"));
        Options.IS_ALLOW_REAR_DISPLAY = res.getBoolean(ResourceUtils.getBoolId("IS_ALLOW_REAR_DISPLAY"));
        Options.IS_DEAL_WITH_FOCUS_EVENT = res.getBoolean(ResourceUtils.getBoolId("IS_DEAL_WITH_FOCUS_EVENT"));
        Options.UI_AUTHOR = res.getString(ResourceUtils.getStringId("UI_AUTHOR"));
        Options.CODE_AUTHOR = res.getString(ResourceUtils.getStringId("CODE_AUTHOR"));
        Options.MEDIAVERSION = res.getString(ResourceUtils.getStringId("MEDIAVERSION"));
        Options.IS_OPEN_CRASH_HANDLER = res.getBoolean(ResourceUtils.getBoolId("IS_OPEN_CRASH_HANDLER"));
        Options.IS_NEED_FOLDER_REPEAT = res.getBoolean(ResourceUtils.getBoolId("IS_NEED_FOLDER_REPEAT"));

        // 读取可能会变化的数据
        initPIPOptions();
        Log.d(TAG, "IS_OPEN_FLOATING_WINDOW = " + Options.IS_OPEN_FLOATING_WINDOW);
        Log.d(TAG, "DEFAULT_DECODE_OPTION = " + Options.DEFAULT_DECODE_OPTION);
        Log.d(TAG, "MEDIAVERSION = " + Options.MEDIAVERSION);
    }

    private void initPIPOptions() {
        BufferedReader br = null;
        try {
            File file = new File(Constants.OPTIONS_PATH);
            Log.d(TAG, "onCreate: options.txt exist = " + file.exists());
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis));
                String line;
                // Only the first line starting with is_open_floating_window counts, and it enables
                // the window only if the trimmed line ends with true: is_open_floating_window=true
                // turns it on, while =false or =TRUE leave it false. If the file is missing, the
                // value stays false.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("is_open_floating_window")) {
                        Options.IS_OPEN_FLOATING_WINDOW = line.endsWith("true");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the FileInputStream it wraps; if no reader was built,
            // this method opened nothing that needs closing.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BitmapCache.getInstance().clear();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Both callbacks drop every cached bitmap, whatever the trim level.
        BitmapCache.getInstance().clear();
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }

    /**
     * Throws NullPointerException if called before onCreate has set sInstance.
     */
    public static void runBackground(Runnable runnable) {
        sInstance.mThreadPool.execute(runnable);
    }

    /**
     * A path is added only if it is not already listed and
     * Strings.startsWith(AndroidDevices.STORAGE_ARRAYS, path) accepts it, so mounting the same
     * path twice does not create a duplicate.
     */
    public static void addPath(String path) {
        if (!mPathList.contains(path) && Strings.startsWith(AndroidDevices.STORAGE_ARRAYS, path)) {
            mPathList.add(path);
        }
    }

    /**
     * Removing a path that is not in the list changes nothing.
     */
    public static void removePath(String path) {
        mPathList.remove(path);
    }

    /**
     * Returns the live list rather than a copy, so callers see later adds and removes, and any
     * change a caller makes alters the shared list.
     */
    public static List<String> getPathList() {
        return mPathList;
    }
}

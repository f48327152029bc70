/*
 * Keeps one process-wide crash logger. init records the log folder and puts itself in front of
 * whatever default handler was installed. On a crash it writes a log file first and only then
 * passes the exception on, so the previous handler still runs.
 */
package com.ts.dvdplayer.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a crash log under the app's files folder,
 * then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "MEDIA/CrashHandler";
    private static CrashHandler sInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private File mLogDir;

    /**
     * Lazily creates the single instance; synchronized so two threads calling it at once still get
     * the same object.
     */
    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) sInstance = new CrashHandler();
        return sInstance;
    }

    public void init(Context context) {
        mLogDir = new File(context.getFilesDir(), "crash");
        // Without this check, a second init would record this object as its own previous handler,
        // and the chained call at the end of uncaughtException would recurse forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The name has one-second resolution, and FileWriter truncates by default, so two crashes
        // in the same second share one file and the later overwrites the earlier.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The folder is created on each crash rather than in init, so a folder deleted in between
        // is made again before the writer opens.
        mLogDir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(mLogDir, "crash_" + time + ".log")))) {
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (Exception e) {
            // A failed write is only logged, so the previous handler below is still called.
            Log.d(TAG, "uncaughtException: log not written " + e);
        }
        // When no handler was installed before init, nothing runs after the log is written.
        if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, ex);
    }
}

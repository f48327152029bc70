/*
 * Keeps one shared list of media files found by walking storage folders, and tells registered
 * Handlers when each walk ends. scanPath puts one path at the head of the mScanPaths queue and
 * scanAllPaths replaces the queue with the application's path list; both stop any running walk,
 * and a new thread starts only when none is live. The scan thread fills mItemList under the write
 * lock, while getMediaItems copies it under the read lock. Files already stored in MediaDatabase
 * are reused, new ones are wrapped and saved after the walk, and mRestartHandler then scans
 * whatever is still queued.
 */
package com.ts.dvdplayer.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.utils.AndroidDevices;
import com.ts.dvdplayer.utils.Extensions;
import com.ts.dvdplayer.utils.Strings;
import com.ts.dvdplayer.utils.VLCInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.AndroidUtil;

/**
 * Scans storage paths on a background thread for audio/video files.
 */
public class MediaLibrary {

    private static final String TAG = "HOOCCHI/MediaLibrary";

    private static MediaLibrary mInstance;

    /**
     * isAcceptDir rejects a directory whose own name is tested against these entries with
     * Strings.startsWith, so nothing below it is walked.
     */
    private static final String[] IGNORE_FOLDER_ARRAY = new String[]{//过滤文件夹
            "navione",
            "autonavi",
            "amapauto",
            "iGo"};
    /**
     * Applied by isAcceptFile only when the lowercased parent path starts with
     * Constants.INTERNAL_PATH and Strings.containsWith matches it; audio there must end in .mp3,
     * while video is still accepted.
     */
    private static final String[] ONLY_SCAN_MP3_ARRAY = new String[]{//如果是在文件夹下，只扫描mp3文件
            "360",
            "baidu",
            "baofeng",
            "txz",
            "iqiyi",
            "kugou",
            "kgmusic",
            "pptv",
            "qiyivideo",
            "qq",
            "sogou",
            "tudou",
            "youku",
            "ucweb",
            "ucd",
            "baidumap",
            "kwmusic",
            "KuwoMusic",
            "cache"};
    /**
     * Full lowercased paths under AndroidDevices.EXTERNAL_PUBLIC_DIRECTORY; a match is exact, but
     * subfolders are never reached either, because a matched directory is never pushed.
     */
    private static final HashSet<String> FOLDER_BLACKLIST;

    /**
     * Files shorter than 100 * 1024 = 102400 bytes are rejected before their extension is checked.
     */
    private static final long FILE_SIZE_FIRTER = 100 * 1024;

    static {
        final String[] bannedFolders = {
                "/alarms",
                "/notifications",
                "/ringtones",
                "/media/alarms",
                "/media/notifications",
                "/media/ringtones",
                "/media/audio/alarms",
                "/media/audio/notifications",
                "/media/audio/ringtones",
                "/android/data",
                "/android/media",
                "/Tencent",
                "/Android"};
        FOLDER_BLACKLIST = new HashSet<>();
        for (String dir : bannedFolders) {
            // Lowercased with Locale.ENGLISH so that the comparison in isAcceptDir, which
            // lowercases the same way, ignores case; "/Tencent" is stored as lowercase too.
            FOLDER_BLACKLIST.add((AndroidDevices.EXTERNAL_PUBLIC_DIRECTORY + dir).toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Kept after its run ends; scanMediaItems reads its state to decide whether a new thread may
     * start.
     */
    private Thread mLoadingThread;
    private final ArrayList<Handler> mUpdateHandler;

    private final ReadWriteLock mItemListLock;
    /**
     * Guarded by mItemListLock; the scan thread clears it at the start of each run and appends as
     * files are found.
     */
    private final List<MediaWrapper> mItemList;
    private ScanMediaRunnable mMediaRunnable;
    /**
     * Synchronized because callers, the scan thread and mRestartHandler all touch it; index 0 is
     * the path the next single scan takes.
     */
    private List<String> mScanPaths;
    /**
     * Holds the path of the running single scan; a full scan, a stop and mRestartHandler set it
     * back to "".
     */
    private String mScanningPath = "";
    private boolean isScanAll = false;
    /**
     * Set false when a walk begins and true when it finishes or is stopped.
     */
    private boolean isScanEnd = false;

    private MediaLibrary() {
        mInstance = this;
        mItemList = new ArrayList<>();

        mUpdateHandler = new ArrayList<>();

        mItemListLock = new ReentrantReadWriteLock();

        mScanPaths = Collections.synchronizedList(new ArrayList<String>());
    }

    public static synchronized MediaLibrary getInstance() {

        if (mInstance == null)
            mInstance = new MediaLibrary();
        return mInstance;
    }

    public boolean isWorking() {
        return (mLoadingThread != null && mLoadingThread.isAlive()
                && mLoadingThread.getState() != Thread.State.TERMINATED && mLoadingThread.getState() != Thread.State.NEW);
    }

    public boolean isScanEnd() {
        return isScanEnd;
    }

    public boolean isScaningAll() {
        return isScanAll;
    }

    /**
     * Example: queue [A, B], then scanPath(B) gives [B, A]. If the stopped thread is still alive,
     * scanMediaItems does nothing and mRestartHandler later takes B from the head.
     */
    public void scanPath(String path) {
        if (isWorking()) {
            stop();
        }
        isScanAll = false;

        if (mScanPaths.contains(path)) {
            mScanPaths.remove(path);
        }

        mScanPaths.add(0, path);

        scanMediaItems();
    }

    /**
     * The queue is replaced before isScanAll is set, so a runnable built later, here or by
     * mRestartHandler, sees both together.
     */
    public void scanAllPaths() {
        if (isWorking()) {
            stop();
        }
        mScanPaths.clear();
        mScanPaths.addAll(DVDApplication.getPathList());
        isScanAll = true;
        scanMediaItems();
    }

    /**
     * ScanMediaRunnable copies isScanAll when it is constructed, so the flag has to be set before
     * this call.
     */
    private void scanMediaItems() {
        if (mLoadingThread == null || mLoadingThread.getState() == Thread.State.TERMINATED) {
            // Allow rescan
            mMediaRunnable = new ScanMediaRunnable();
            mLoadingThread = new Thread(mMediaRunnable);
            mLoadingThread.start();
        }
    }

    public void addUpdateHandler(Handler handler) {
        mUpdateHandler.add(handler);
    }

    public void removeUpdateHandler(Handler handler) {
        mUpdateHandler.remove(handler);
    }

    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<String> getScanPaths() {
        return mScanPaths;
    }

    public String getScanningPath() {
        return mScanningPath;
    }

    /**
     * The running scan ends at its next check. The thread is kept until then, so no second scan
     * starts beside it; mRestartHandler starts the queued one.
     */
    public void stop() {
        if (mMediaRunnable != null)
            mMediaRunnable.setStopping(true);
    }

    /**
     * A copy taken under the lock, so the scan thread can go on adding while it is read.
     */
    public List<MediaWrapper> getMediaItems() {
        mItemListLock.readLock().lock();
        try {
            return new ArrayList<>(mItemList);
        } finally {
            mItemListLock.readLock().unlock();
        }
    }

    /**
     * Listeners receive UPDATE_LIST with a Bundle holding SCAN_TYPE and, for a single-path scan,
     * SCAN_PATH.
     */
    private void notifyUpdateList(Bundle bundle) {
        for (int i = 0; i < mUpdateHandler.size(); i++) {
            Handler handler = mUpdateHandler.get(i);
            if (handler != null)
                handler.obtainMessage(Constants.Message.UPDATE_LIST, bundle).sendToTarget();
        }
    }

    /**
     * Runs 200 ms after each scan ends or stops, and scans what is queued, as the last request
     * asked: a full scan or the next path. After a full scan mScanPaths has been cleared, so the
     * chain ends there.
     */
    private Handler mRestartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mScanningPath = "";
            if (mScanPaths.isEmpty()) {
                return;
            }

            // A null or empty head path does not start a scan.
            if (!TextUtils.isEmpty(mScanPaths.get(0))) {
                scanMediaItems();
            }
        }
    };

    private class ScanMediaRunnable implements Runnable {

        /**
         * Used as a LIFO stack, so the walk goes depth-first.
         */
        private final Stack<File> directories;
        /**
         * Volatile because stop() sets it on the caller's thread while run() reads it on the scan
         * thread.
         */
        private volatile boolean isStopping;
        // The kind of scan this run was started as; a later request changes only the outer flag.
        private final boolean isScanAll = MediaLibrary.this.isScanAll;

        public ScanMediaRunnable() {
            directories = new Stack<>();
        }

        public void setStopping(boolean stopping) {
            isStopping = stopping;
        }

        /**
         * Tells whether a stop was requested, so the walk ends. The flag stays set until the end
         * of the run, which posts the one restart.
         */
        private boolean stopScan(String path) {
            if (isStopping) {
                Log.d(TAG, path + " : Stopping scan");
                isScanEnd = true;
                mScanningPath = "";
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            final Stack<File> directories = this.directories;
            final LibVLC libVLC = VLCInstance.get();
            String pathTmp = "";
            long startTimeFull = System.currentTimeMillis();
            if (isScanAll) {
                // Iterates a copy so callers may change the queue meanwhile; paths that do not
                // exist are skipped.
                for (String path : new ArrayList<>(mScanPaths)) {
                    File fileTmp = new File(path);
                    Log.d(TAG, "file path = " + fileTmp.getPath());
                    if (fileTmp.exists()) {
                        directories.add(fileTmp);
                    }
                }
                mScanningPath = "";
            } else {
                if (mScanPaths.isEmpty()) {
                    // This return comes before the try, so no UPDATE_LIST message and no restart
                    // are posted.
                    return;
                }

                // The head stays in the queue until the finally block removes it, so a request
                // made meanwhile still sees it.
                pathTmp = mScanPaths.get(0);

                mScanningPath = pathTmp;
                File fileTmp = new File(pathTmp);
                Log.d(TAG, "file path = " + fileTmp.getPath());
                if (fileTmp.exists()) {
                    directories.add(fileTmp);
                }
            }

            isScanEnd = false;
            File file;
            final MediaDatabase dbManager = MediaDatabase.getInstance();
            // Stored wrappers keyed by URI string; entries matched during the walk are taken out
            // later, and those left over are deleted.
            final ArrayMap<String, MediaWrapper> mediaMap = dbManager.getMedias(pathTmp);
            // URIs already reused from the database, so a stored entry reaches mItemList only
            // once.
            HashSet<String> addList = new HashSet<>();

            // New wrappers, written to the database only after listeners have been told.
            ArrayList<MediaWrapper> needAddList = new ArrayList<>();
            Log.d(TAG, "path = " + pathTmp + " : scanDB time " + (System.currentTimeMillis() - startTimeFull));

            mItemListLock.writeLock().lock();
            // Cleared first so that getMediaItems never mixes the result of the last walk with
            // this one.
            mItemList.clear();
            mItemListLock.writeLock().unlock();

            LinkedList<File> files = new LinkedList<>();
            try {
                // Directories are listed first and matching files collected; wrapping happens only
                // after the whole tree has been walked. A stop is checked once per directory.
                while (!directories.isEmpty()) {
                    long startTime = System.currentTimeMillis();
                    file = directories.pop();
                    /* Skip virtual system filesystems */
                    String filePath = file.getAbsolutePath();
                    if (filePath.startsWith("/proc/") || filePath.startsWith("/sys/") || filePath.startsWith("/dev/"))
                        continue;
                    try {
                        // listFiles gives null for an unreadable directory, which is then skipped;
                        // an exception skips the directory and its stop check as well.
                        final File[] fileArray = file.listFiles();
                        if (fileArray != null) {
                            for (File child : fileArray) {
                                if (child.isHidden())
                                    continue;
                                if (child.isDirectory() && isAcceptDir(child)) {
                                    directories.push(child);
                                } else if (!child.isDirectory() && isAcceptFile(child)) {
                                    files.add(child);
                                }
                            }
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    if (stopScan(pathTmp)) return;
                }
                Log.d(TAG, "path = " + pathTmp + " : scanFile time = " + (System.currentTimeMillis() - startTimeFull));
                long startTimeFull1 = System.currentTimeMillis();
                Uri uri = null;

                for (File f : files) {
                    uri = Uri.parse(AndroidUtil.FileToUri(f).toString());
                    final String uriString = uri.toString();
                    // A file already in the database reuses its stored wrapper; any other file
                    // gets a fresh Media built on the shared LibVLC, named by
                    // MediaRetriever.getPlayName.
                    if (mediaMap.containsKey(uriString)) {
                        if (!addList.contains(uriString)) {
                            mItemListLock.writeLock().lock();
                            mItemList.add(mediaMap.get(uriString));
                            mItemListLock.writeLock().unlock();
                            addList.add(uriString);
                        }
                    } else {
                        Media media = new Media(libVLC, uri);
                        MediaWrapper item = new MediaWrapper(media);

                        item.setMediaInfo(MediaRetriever.getPlayName(item), "", "", "");

                        mItemListLock.writeLock().lock();
                        mItemList.add(item);
                        mItemListLock.writeLock().unlock();

                        needAddList.add(item);
                    }

                    if (stopScan(pathTmp)) return;
                    try {
                        // Pauses 2 ms per file, so 500 files add at least 1000 ms to the walk.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "path = " + pathTmp + " : addList time = " + (System.currentTimeMillis() - startTimeFull1));
            } finally {
                // When stopping, this marks the scan ended and clears mScanningPath even after an
                // early return.
                stopScan(pathTmp);

                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.Key.SCAN_TYPE, isScanAll);
                // A full scan empties the queue. A single scan removes only its own path, so
                // mRestartHandler moves on to the next one. A stopped scan leaves the queue to the
                // request that stopped it.
                if (isScanAll) {
                    if (!isStopping) mScanPaths.clear();
                } else {
                    bundle.putString(Constants.Key.SCAN_PATH, pathTmp);
                    if (!isStopping) mScanPaths.remove(pathTmp);
                }
                Log.d(TAG, "path = " + pathTmp + " : notifyUpdateList");
                // A stopped scan reports its part list only for a path taken off the queue, e.g.
                // ejected; a path still queued is reported whole by its next scan.
                if (!isStopping || !isScanAll && !mScanPaths.contains(pathTmp))
                    notifyUpdateList(bundle);

                isScanEnd = true;

                if (!isStopping) {

                    // Deletion runs only for a completed walk with external storage mounted;
                    // otherwise stored entries whose files could not be reached would all be
                    // deleted.
                    String state = Environment.getExternalStorageState();

                    if (state.equals(Environment.MEDIA_MOUNTED)) {

                        for (String pathToRemove : addList) {
                            mediaMap.remove(pathToRemove); // File still on FS, don't remove from our DB
                        }

                        // What is left in mediaMap was not found on this walk.
                        dbManager.removeMediaWrappers(mediaMap.values());
                    }
                }

                // isMediaExist keeps a wrapper stored elsewhere meanwhile from being added twice;
                // the 1 ms pause per item spreads the writes out.
                for (MediaWrapper wrapper : needAddList) {
                    stopScan(pathTmp);
                    if (!dbManager.isMediaExist(wrapper)) {
                        dbManager.addMedia(wrapper);
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mRestartHandler.sendEmptyMessageDelayed(0, 200);

                isStopping = false;
            }
        }
    }

    /**
     * Compares the lowercased full path with FOLDER_BLACKLIST and the unchanged name with
     * IGNORE_FOLDER_ARRAY.
     */
    private boolean isAcceptDir(File file) {
        String filePath = file.getPath().toLowerCase(Locale.ENGLISH);
        return !FOLDER_BLACKLIST.contains(filePath)
                && !Strings.startsWith(IGNORE_FOLDER_ARRAY, file.getName());
    }

    /**
     * Example: a 200 KB "Song.FLAC" whose lowercased parent starts with Constants.INTERNAL_PATH
     * and contains "kugou" yields ".flac"; if Extensions.AUDIO holds it, the file is rejected
     * because it is not ".mp3".
     */
    private boolean isAcceptFile(File file) {
        if (file.length() < FILE_SIZE_FIRTER) return false; //小文件过滤

        boolean result = false;

        String fileName = file.getName().toLowerCase(Locale.ENGLISH);
        String filePath = file.getParent().toLowerCase(Locale.ENGLISH);
        boolean isOnlyMp3 = false;
        if (filePath.startsWith(Constants.INTERNAL_PATH)) {
            isOnlyMp3 = Strings.containsWith(ONLY_SCAN_MP3_ARRAY, filePath);
        }
        int extPoint = fileName.lastIndexOf(".");
        if (extPoint == -1) {
            return false;
        }
        String extString;

        // The extension keeps its dot and starts at the last one, so "clip.part.mp4" gives ".mp4".
        extString = fileName.substring(extPoint);
        if (Extensions.AUDIO.contains(extString) && isOnlyMp3) {
            result = extString.equals(".mp3");
        } else {
            result = Extensions.AUDIO.contains(extString)
                    || Extensions.VIDEO.contains(extString);
        }
        return result;
    }
}

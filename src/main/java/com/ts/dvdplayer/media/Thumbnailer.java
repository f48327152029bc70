/*
 * Frames are decoded on one low-priority background thread, so the list screens never do it
 * themselves. addJob filters and queues items on any thread. run takes them one by one, pulls a
 * frame, scales it to the grid thumbnail size, saves it to the database and the bitmap cache, and
 * posts it to the current handler. start and stop may be called repeatedly; the queue survives
 * both, so jobs left after a stop are done after the next start.
 */
package com.ts.dvdplayer.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.Log;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.helper.BitmapCache;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single worker thread that makes the missing thumbnails of queued videos, stores each in the
 * database and the bitmap cache, and reports it to the handler it was started with as UPDATE_ITEM
 * (update one item) with the media as obj.
 */
public class Thumbnailer implements Runnable {

    private static final String TAG = "HOOCCHI/Thumbnailer";
    private boolean isStopping = false;
    private Thread mThread;
    private Handler mHandler;
    /**
     * Unbounded and thread-safe: addJob and clearJobs run on caller threads while run consumes on
     * the worker.
     */
    private final LinkedBlockingQueue<MediaWrapper> mItems = new LinkedBlockingQueue<>();

    /**
     * A call while the thread is still alive only swaps the handler and clears the stop mark. A
     * new thread is made only when none exists yet or the old one has ended.
     */
    public void start(Handler handler) {
        mHandler = handler;
        isStopping = false;
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(this);
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
        }
    }

    public void stop() {
        // The mark ends the loop after the current item; the interrupt is what wakes a worker
        // blocked in take on an empty queue.
        isStopping = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    public void clearJobs() {
        mItems.clear();
    }

    /**
     * The same item can be queued twice, and it is then decoded twice.
     */
    public void addJob(MediaWrapper item) {
        // Only videos without a picture yet need one.
        if (item.getType() != MediaWrapper.TYPE_VIDEO || BitmapUtil.getVideoPicture(item) != null) {
            return;
        }
        mItems.add(item);
    }

    @Override
    public void run() {
        Log.d(TAG, "Thumbnailer started");
        while (!isStopping) {
            MediaWrapper item;
            try {
                // Blocks until a job arrives. An interrupt from stop ends the loop even if jobs
                // are still queued.
                item = mItems.take();
            } catch (InterruptedException e) {
                break;
            }
            Bitmap thumbnail = getThumbnail(item);
            if (thumbnail == null) {
                // A video that yields no frame is dropped without retry and without a message.
                continue;
            }
            MediaDatabase.setPicture(item, thumbnail);
            BitmapCache.getInstance().addBitmapToCache(item.getLocation(), thumbnail);
            // A local copy, so the handler checked for null is the one the message goes to even if
            // start swaps it meanwhile.
            Handler handler = mHandler;
            if (handler != null) {
                handler.obtainMessage(Constants.Message.UPDATE_ITEM, item).sendToTarget();
            }
        }
        Log.d(TAG, "Thumbnailer stopped");
    }

    private static Bitmap getThumbnail(MediaWrapper item) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the uri's path is passed, so the retriever opens a local file; a uri without a
            // path ends up in the catch below.
            retriever.setDataSource(item.getUri().getPath());
            frame = retriever.getFrameAtTime();
        } catch (Exception e) {
            Log.d(TAG, "getThumbnail: no frame for " + item.getUri().getPath());
        }
        // The retriever is released on success and on failure alike; errors from release are
        // ignored.
        try { retriever.release(); } catch (Exception e) { }
        if (frame == null) {
            return null;
        }
        int width = DVDApplication.getAppResources().getDimensionPixelSize(ResourceUtils.getDimenId("grid_item_thumb_width"));
        int height = DVDApplication.getAppResources().getDimensionPixelSize(ResourceUtils.getDimenId("grid_item_thumb_height"));
        // extractThumbnail scales and centre-crops the frame to the dimen sizes, so every grid
        // cell gets the same shape whatever the video's aspect ratio.
        return ThumbnailUtils.extractThumbnail(frame, width, height);
    }
}

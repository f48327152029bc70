/*
 * Releases players on one low-priority background thread, so callers can hand off
 * BasePlayer.release() without blocking. addJob queues a player under the lock and signals the
 * worker. run waits on the condition while the queue is empty, polls one player, unlocks, then
 * releases it. stop sets a flag and interrupts the thread to end its wait. start makes a new
 * thread only when none exists or the last one has terminated.
 */
package com.ts.dvdplayer.media;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReleaseTask implements Runnable {

    private static final String TAG = "HOOCCHI/ReleaseTask";
    private boolean isStopping = false;
    protected Thread mThread;
    private final Queue<BasePlayer> mItems = new LinkedList<>();
    private final Lock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    public void start() {
        isStopping = false;
        // Calling start while the worker is alive only clears the stopping flag, so a second
        // worker is never created.
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(this);
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
        }
    }

    public void stop() {
        isStopping = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Players removed here are never released by this task.
     */
    public void clearJobs() {
        lock.lock();
        try {
            mItems.clear();
        } finally {
            lock.unlock();
        }
    }

    public void addJob(BasePlayer player) {
        lock.lock();
        try {
            mItems.add(player);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Worker thread: releases queued players until stopped or interrupted.
     */
    @Override
    public void run() {
        Log.d(TAG, "ReleaseTask started");
        loop:
        while (!isStopping) {
            BasePlayer item;
            lock.lock();
            while (mItems.size() == 0) {
                try {
                    notEmpty.await();
                } catch (InterruptedException ie) {
                    Log.d(TAG, "interruption probably requested by stop()");
                    lock.unlock();
                    break loop;
                }
            }
            item = mItems.poll();
            lock.unlock();
            // Release runs after unlocking, so a slow release does not hold up addJob or
            // clearJobs.
            item.release();
        }
        Log.d(TAG, "ReleaseTask stopped");
    }
}

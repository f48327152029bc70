/*
 * Serves the album bitmap of the playing track to other components through an ITsAudioAlbum
 * binder. onCreate binds to MediaPlayerService, and the connection callbacks keep that service's
 * AIDLBinder in mAIDLBInder or clear it when the link drops. getAlbumBitmap forwards to that
 * binder, so a caller only gets a bitmap once the connection is up.
 */
package com.ts.dvdplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * 音乐服务于其他服务<br/>
 * 1.获取bitmap
 */
public class AudioAlbumService extends Service {
    private AudioBinder mBinder;
    private MediaPlayerService.AIDLBinder mAIDLBInder;

    @Override
    public void onCreate() {
        super.onCreate();
        bindMediaPlayerService();
    }

    private void bindMediaPlayerService(){
        Intent intent = new Intent(this, MediaPlayerService.class);
        bindService(intent, mConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the connection is released whether or not a binder came.
        unbindService(mConn);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null) {
            mBinder = new AudioBinder();
        }
        return mBinder;
    }

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast needs iBinder to be a MediaPlayerService.AIDLBinder instance; any other
            // binder type throws ClassCastException here.
            mAIDLBInder = (MediaPlayerService.AIDLBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAIDLBInder = null;
        }
    };

    private class AudioBinder extends ITsAudioAlbum.Stub {

        @Override
        public Bitmap getAlbumBitmap() throws RemoteException {
            // Before the first connection, or after a disconnect, the caller gets null and a fresh
            // bind is requested, so a later call can succeed.
            if (mAIDLBInder == null) {
                bindMediaPlayerService();
                return null;
            }
            return mAIDLBInder.getAlbumBitmap();
        }
    }
}

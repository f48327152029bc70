/*
 * Defines a one-method Binder interface that returns an album Bitmap, laid out as a Stub on the
 * service side and a Proxy on the client side. asInterface chooses between them: a caller in the
 * same process gets the Stub object itself, and a remote caller gets a Proxy that marshals the
 * call. Both sides share the descriptor string and the transaction code, and they write and read
 * the reply in the same order: exception header, a presence flag, then the bitmap.
 */
package com.ts.dvdplayer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Interface used to get the album bitmap.
 */

public interface ITsAudioAlbum extends IInterface {
    Bitmap getAlbumBitmap() throws RemoteException;

    abstract class Stub extends Binder implements ITsAudioAlbum {
        private static final String DESCRIPTOR = "com.ts.dvdplayer.ITsAudioAlbum";

        /**
         * Call codes are numbered from FIRST_CALL_TRANSACTION; onTransact and the Proxy must use
         * this same value.
         */
        static final int TRANSACTION_getAlbumBitmap = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface return this object
            // to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITsAudioAlbum asInterface(IBinder binder) {
            // A local binder is used directly; otherwise calls go through the proxy
            if (binder == null)
                return null;

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && (iface instanceof ITsAudioAlbum))
                return (ITsAudioAlbum) iface;
            else
                return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getAlbumBitmap: {
                    // Throws SecurityException if the caller's interface token does not match the
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap bitmap = getAlbumBitmap();
                    reply.writeNoException();
                    // A leading 1 or 0 tells the reader whether a bitmap follows, so a null result
                    // survives the round trip.
                    if (bitmap != null) {
                        reply.writeInt(1);
                        bitmap.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Codes not handled here fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITsAudioAlbum {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return ITsAudioAlbum.Stub.DESCRIPTOR;
            }

            @Override
            public Bitmap getAlbumBitmap() throws RemoteException {
                Bitmap result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAlbumBitmap, _data, _reply, 0);
                    // Rethrows any exception the service side wrote, before the result is read.
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = Bitmap.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // Both parcels are recycled even when transact or unmarshalling throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
        }
    }
}

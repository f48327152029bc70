/*
 * Keeps one process-wide cache of bitmaps keyed by string, held through soft references so the
 * garbage collector can still reclaim them under memory pressure. Size is counted in bytes against
 * a budget of one fifth of the large memory class. Lookups remove entries whose bitmap has been
 * reclaimed, and adds never replace a live entry.
 */
package com.ts.dvdplayer.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.ts.dvdplayer.DVDApplication;

import java.lang.ref.SoftReference;

public class BitmapCache {
	private static BitmapCache mInstance;
	private LruCache<String, SoftBitmap> mLruCache;

	public static BitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapCache();
		}
		return mInstance;
	}

	private BitmapCache() {
		final int memClass = ((ActivityManager) DVDApplication.getAppContext().getSystemService(
                Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
        // Use 1/5th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 5;
		mLruCache = new LruCache<String, SoftBitmap>(cacheSize) {
			@Override
            protected int sizeOf(String key, SoftBitmap softBitmap) {
				return softBitmap.getSize();
			}
		};

	}

	public Bitmap getBitmapFromCache(String key) {
		final SoftBitmap softBitmap = mLruCache.get(key);
		if (softBitmap == null) {
			return null;
		}
		Bitmap b = softBitmap.get();
		if (b == null) {
			// Dropping the emptied entry frees its recorded size from the LRU budget.
			mLruCache.remove(key);
		}
		return b;
	}

	public void addBitmapToCache(String key, Bitmap value) {
		if (key == null || value == null) {
			return;
		}
		// A key that already holds a live bitmap keeps it and the new value is ignored. An entry
		// that was reclaimed or is missing gets the new value.
		if (getBitmapFromCache(key) == null) {
			final SoftBitmap softBitmap = new SoftBitmap(value);
			mLruCache.put(key, softBitmap);
		}
	}

	public void removeBitmapFromCache(String key) {
		if (key != null) {
			mLruCache.remove(key);
		}
	}

	public void clear() {
		mLruCache.evictAll();
	}

	private static class SoftBitmap {

		final SoftReference<Bitmap> mReference;
		final int mSize;

		public SoftBitmap(Bitmap bitmap) {
			mReference = new SoftReference<>(bitmap);
			mSize = bitmap == null ? 0 : bitmap.getByteCount();
		}

		public SoftReference<Bitmap> getReference() {
			return mReference;
		}

		public Bitmap get() {
			if (mReference != null) {
				return mReference.get();
			}
			return null;
		}

		public int getSize() {
			return mSize;
		}

	}
}

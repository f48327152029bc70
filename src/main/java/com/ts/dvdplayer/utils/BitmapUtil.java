/*
 * Finds thumbnail bitmaps for media items through a chain of fallbacks: the picture already held
 * by the item, then the shared BitmapCache, then a cover file or the MediaDatabase, and finally a
 * bundled drawable. getMediaPicture is the entry point and picks the video or audio path by type.
 * getVideoPicture and getAudioPicture store what they fetch in the cache, keyed by the media's
 * location. getAudioThumb and readCoverBitmap both decode in two passes: bounds only first, then
 * with a sample size from getInSampleSize so the bitmap roughly fits a dimension resource.
 */
package com.ts.dvdplayer.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.helper.BitmapCache;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;

public class BitmapUtil {
	private static final String TAG = "HOOCCHI/BitmapUtil";

	public static Bitmap getMediaPicture(MediaWrapper mRecentMedia) {
		Bitmap bitmap;
		if (mRecentMedia.getType() == MediaWrapper.TYPE_VIDEO) {
			bitmap = BitmapUtil.getVideoPicture(mRecentMedia);
			// A picture one pixel wide or high is treated the same as no picture and replaced by
			// the default video drawable.
			if (bitmap == null || bitmap.getWidth() == 1 || bitmap.getHeight() == 1) {
				bitmap = BitmapFactory.decodeResource(DVDApplication.getAppResources(), ResourceUtils.getDrawableId("ic_video_big_thumb"));
			}
		} else {
			bitmap = BitmapUtil.getAudioPicture(mRecentMedia);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(DVDApplication.getAppResources(), ResourceUtils.getDrawableId("ic_audio_thumb"));
			}
		}
		return bitmap;
	}

	public static Bitmap getAudioPicture(MediaWrapper mw) {
		BitmapCache cache = BitmapCache.getInstance();
		// The cache is keyed by location, while the database is queried by URI.
		Bitmap bitmap = cache.getBitmapFromCache(mw.getLocation());
		if (bitmap == null) {
			bitmap = MediaDatabase.getInstance().getPicture(mw.getUri());
			cache.addBitmapToCache(mw.getLocation(), bitmap);
		}
		return bitmap;
	}

	/**
	 * 获取歌曲缩略图
	 */
	public static Bitmap getAudioThumb(MediaWrapper mw) {
		String path = mw.getUri().getPath();
		// Uri.getPath returns null for URIs that have no path part.
		if(path == null)
			return null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(path);
			byte [] data = retriever.getEmbeddedPicture();
			// With no embedded artwork the retriever is released here and null returned. The
			// release near the end covers every other path.
			if(data == null) {
				retriever.release();
				return null;
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, option);
			// These are resource ids, not pixels. They become pixel sizes through
			// getDimensionPixelSize before they are passed to getInSampleSize.
			int width= ResourceUtils.getDimenId("audio_icon_width");
			int height= ResourceUtils.getDimenId("audio_icon_height");
			int scale = BitmapUtil.getInSampleSize(option,
					DVDApplication.getAppResources().
							getDimensionPixelSize(width),
					DVDApplication.getAppResources().
							getDimensionPixelSize(height));
			option.inJustDecodeBounds = false;
			option.inSampleSize = scale;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Errors from release are ignored so that a decoded bitmap is still returned.
		try { retriever.release(); } catch (Exception e) { }
		return bitmap;
	}

	/**
	 * 计算压缩比例
	 * @param options bitmap数据信息
	 * @param reqWidth 终点宽度
	 * @param reqHeight 终点高度
	 * @return  压缩比例
	 */
	private static int getInSampleSize(BitmapFactory.Options options, 
			int reqWidth, int reqHeight) {
		// The sample size is 1 when the source fits both limits; otherwise it is the larger
		// whole-number ratio. For example, 1200x800 into 300x300 gives max(4, 2) = 4, and 450x300
		// into 300x300 gives max(1, 1) = 1 because of integer division.
		if(options.outWidth <= reqWidth && options.outHeight <= reqHeight)
			return 1 ;
		return Math.max(options.outWidth/reqWidth,
				options.outHeight/reqHeight);
	}
	
	/**
	 * Get video thumb
	 */
	private static Bitmap fetchVideoPicture(MediaWrapper mw) {
		BitmapCache cache = BitmapCache.getInstance();
		Bitmap pictureBitmap;
		// The artwork URL is tried first and the database second. Whatever results is handed to
		// the cache, even if both lookups failed.
		pictureBitmap = readCoverBitmap(mw.getArtworkURL());
		if (pictureBitmap == null)
			pictureBitmap = MediaDatabase.getInstance().getPicture(mw.getUri());
		cache.addBitmapToCache(mw.getLocation(), pictureBitmap);
		return pictureBitmap;
	}
	
	public static Bitmap getVideoPicture(MediaWrapper mw) {
		Bitmap pp = null;
		pp = getPictureFromCache(mw);
		if(pp != null)
			return pp ;
		return fetchVideoPicture(mw);
	}
	
	private static Bitmap getPictureFromCache(MediaWrapper mw) {
		// A picture already attached to the MediaWrapper takes priority over the shared cache.
		Bitmap bitmap = mw.getPicture();
		if (bitmap == null) {
			bitmap = BitmapCache.getInstance().getBitmapFromCache(
					mw.getLocation());
		}
		return bitmap;
	}
	
	private static Bitmap readCoverBitmap(String uri) {
		if(uri == null) {
			return null ;
		}
		Resources res = DVDApplication.getAppResources();
		String path = Uri.decode(uri);
		if (path.startsWith("file://"))
			path = path.substring(7);
		BitmapFactory.Options options = new BitmapFactory.Options();
		int width = ResourceUtils.getDimenId("grid_item_thumb_width");
		int height = ResourceUtils.getDimenId("grid_item_thumb_height");
		int wid = res.getDimensionPixelSize(width) ;
		int hei = res.getDimensionPixelSize(height) ;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		Bitmap bm = null;
		// If the bounds pass could not read the file, its size stays at zero or below and null is
		// returned without a second decode.
		if (options.outWidth > 0 && options.outHeight > 0) {
			// Only the width decides whether to downsample, so a narrow but tall image is decoded
			// at full size.
			if (options.outWidth > wid) {
				options.inSampleSize = getInSampleSize(options, wid, hei);
			}
			options.inJustDecodeBounds = false;
			try {
				bm = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				bm = null;
			}
		}
		return bm;
	}
}

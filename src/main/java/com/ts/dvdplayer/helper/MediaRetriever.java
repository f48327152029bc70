/*
 * Static helpers that derive artwork, metadata text, display names and the storage root from a
 * MediaWrapper or a path. Text lookups fall back to the localized "unknown" string resource, and
 * getMediaThumb also records the media and its picture in MediaDatabase.
 */
package com.ts.dvdplayer.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.ResourceUtils;

public class MediaRetriever {

	public static Bitmap getAudioThumb(MediaWrapper media) {
		// Embedded artwork comes first. When there is none, the bundled large audio icon is
		// decoded instead.
		Bitmap retrievedBitmap = BitmapUtil.getAudioPicture(media);
		if (retrievedBitmap == null) {
			retrievedBitmap = BitmapFactory.decodeResource(DVDApplication.getAppResources(), ResourceUtils.getDrawableId("ic_audio_big_thumb"));
		}
		return retrievedBitmap;
	}
	
	public static Bitmap getMediaThumb(MediaWrapper media) {
        Bitmap retrievedBitmap = BitmapUtil.getAudioPicture(media);
        if (retrievedBitmap == null) {
            retrievedBitmap = BitmapUtil.getAudioThumb(media);
        }

        // The media record is created first if needed, so that setPicture has an entry to attach
        // the bitmap to.
        if (!MediaDatabase.getInstance().isMediaExist(media)) {
            MediaDatabase.getInstance().addMedia(media);
        }
        MediaDatabase.getInstance().setPicture(media, retrievedBitmap);
        return retrievedBitmap;
    }

	public static String getId3Info(int keyCode, MediaWrapper descriptor) {
		if (descriptor == null) {
			return "";
		}
		String id3Info = null;
		String path = descriptor.getUri().getPath();
		if (path != null) {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			// Any failure to open or read the file is swallowed and leaves id3Info null, which
			// becomes "unknown" below. The release call has its own try so that it runs even after
			// such a failure.
			try {
				mmr.setDataSource(path);
				id3Info = mmr.extractMetadata(keyCode);
			} catch(Exception e) {
			}
			try { mmr.release(); } catch (Exception e) { }
		}
		if (id3Info != null) {
			id3Info = id3Info.trim();
		}
		// Covers a missing key, a failed read and a value that was only whitespace before
		// trimming.
		if (TextUtils.isEmpty(id3Info)) {
			id3Info = DVDApplication.getAppResources().getString(ResourceUtils.getStringId("unknown"));
		}
		return id3Info;
	}
	
	public static String getPlayName(String path) {
		if (TextUtils.isEmpty(path)) {
			return DVDApplication.getAppResources().getString(ResourceUtils.getStringId("unknown"));
		}
		// "/mnt/usb1/song.mp3" gives "song.mp3". A path that ends in "/" or has no slash gives
		// "unknown".
		int pos = path.lastIndexOf("/");
		if (pos != -1 && pos+1<path.length()) {
			return path.substring(pos+1);
		}
		return DVDApplication.getAppResources().getString(ResourceUtils.getStringId("unknown"));
	}
	
	public static String getPlayName(MediaWrapper media) {
		if (media == null) {
			return DVDApplication.getAppResources().getString(ResourceUtils.getStringId("unknown"));
		}
		String path = media.getUri().getPath();
		// When the path has no name after its last slash, the wrapper's own play name is used
		// instead.
		int pos = path.lastIndexOf("/");
		if (pos != -1 && pos+1<path.length()) {
			return path.substring(pos+1);
		}
		return media.getPlayName();
	}
	
	public static String getStorage(MediaWrapper media) {
		if (media == null) {
			return "";
		}
		return getStorage(media.getUri().getPath());
	}

	/**
	 * Keeps the first two path segments: "/mnt/usb1/music/a.mp3" gives pos1 = 4, pos2 = 9 and
	 * returns "/mnt/usb1", as does "/mnt/usb1" itself. Internal storage always returns its fixed
	 * root.
	 */
	public static String getStorage(String path) {
        int pos1, pos2 = 0;
        if (!TextUtils.isEmpty(path) && path.contains("/")) {
            // The internal root is matched anywhere in the path and returned whole, without
            // splitting.
            if (path.contains(Constants.INTERNAL_PATH)) {
                return Constants.INTERNAL_PATH;
            } else {
                pos1 = path.substring(1).indexOf("/") + 1;
                // The appended "/" lets a path with only two segments find its end. A path without
                // a leading slash also works: "mnt/usb1/x" gives pos1 = 3 and pos2 = 8, returning
                // "mnt/usb1".
                pos2 = (path + "/").indexOf("/", pos1 + 1);
                if (pos2 != -1 && pos2 <= path.length()) {
                    return path.substring(0, pos2);
                }
                return "";
            }
        } else {
            return "";
        }
    }
}

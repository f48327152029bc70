/*
 * Path helpers for media items. They take a file's suffix, parent directory, display folder name
 * or bare file name from a path, check whether a media file exists on disk, and delete a file
 * together with its MediaStore row. The MediaWrapper-based helpers read the path through
 * getUri().getPath().
 */
package com.ts.dvdplayer.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.media.MediaWrapper;

import java.io.File;

public class FileUtils {
    public static String getFileSuffix(MediaWrapper mw) {
        String name = mw.getUri().getPath();
        int idx = name.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1 and the whole path comes back; for example,
        // "/x/readme" returns "/x/readme".
        return name.substring(idx + 1);
    }
    
    public static boolean isMediaFileExist(MediaWrapper mediaWrapper) {
    	if (mediaWrapper == null) {
    		return false;
    	}
    	String path = mediaWrapper.getUri().getPath();
    	File file = new File(Strings.removeFileProtocole(path));
    	return file.exists();
    }
    
    public static String getMediaDirPath(MediaWrapper mw) {
    	if (mw == null) {
    		return "";
    	}
    	String path = mw.getUri().getPath();
    	if (TextUtils.isEmpty(path)) {
    		return "";
    	}
    	// For example, "/storage/usb/a.mp4" gives "/storage/usb", and a path ending in "/" gives
    	// the path without that slash.
    	if (path.contains("/")) {
    		int idx = path.lastIndexOf("/");
    		return path.substring(0, idx);
    	}
    	return "";
    }

    public static String getMediaDir(String path) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		if (path.contains("/")) {
			// "/storage/usb/movies" splits into "", "storage", "usb" and "movies": a length of 4,
			// so the result is "movies" unless the path contains INTERNAL_PATH. "/storage/usb"
			// gives a length of 3, so the result is "Root". String.split drops trailing empty
			// parts, so a trailing slash does not change the result.
			String split[] = path.split("/");
			if (split.length < 4) {
				return "Root";
			} else if (split.length == 4) {
				if (path.contains(Constants.INTERNAL_PATH)) {
					return "Root";
				}
			}
			return split[split.length - 1];
		}
		return "";
	}
    
    public static String getFileNameFromPath(String name)
    {
        if(name == null)
            return "";
        final int index = name.lastIndexOf('/');
        if(index > -1)
            return name.substring(index+1);
        return name;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean deleteFile(String uri) {
        String path = Uri.decode(Strings.removeFileProtocole(uri));
        boolean success = true;

        // Delete the media entry first
        ContentResolver contentResolver = DVDApplication.getAppContext().getContentResolver();
        // Success starts as whether any MediaStore row matched the path.
        success = contentResolver.delete(MediaStore.Files.getContentUri("external"),
                MediaStore.Files.FileColumns.DATA + "=?",
                new String[]{path}) > 0;

        // Delete the file
        File file = new File(path);
        if (file.exists())
            success |= file.delete();
        return success;
    }
}

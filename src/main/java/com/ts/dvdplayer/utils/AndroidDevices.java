/*
 * Builds the list of storage directories the player can browse. It starts from the primary
 * external storage path and then reads the kernel mount table line by line. Each mount is filtered
 * by its source device, file-system type and mount path against the static allow and ban lists. A
 * mount whose last path segment matches an earlier entry replaces that entry. A final pass keeps
 * only paths that Strings.startsWith matches against STORAGE_ARRAYS.
 */
package com.ts.dvdplayer.utils;

import android.os.Environment;
import android.util.Log;

import com.ts.dvdplayer.Constants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class AndroidDevices {
	public static final String EXTERNAL_PUBLIC_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
	public static String[] STORAGE_ARRAYS = new String[] {
		Constants.DVD_PATH, Constants.INTERNAL_PATH, Constants.SDCARD,
		Constants.USB
	};

	private static final List<String> ALLOWED_FILE_SYSTEM = Arrays.asList(
			"vfat",
			"exfat",
			"sdcardfs",
			"fuse", "ntfs", "fat32", "ext3", "ext4", "esdfs"
	);

	private static final List<String> BANNED_FILE_SYSTEM = Arrays.asList(
			"tmpfs"
	);

	private static final String[] ALLOWED_FILE_PREFIX = new String[] {
			"/mnt",
			"/Removable",
			"/storage"
	};

	private static final String[] BANNED_FILE_PREFIX = new String[] {
		"/mnt/secure",
		"/mnt/shell",
		"/mnt/asec",
		"/mnt/obb",
		"/mnt/media_rw/extSdCard",
		"/mnt/media_rw/sdcard",
		"/storage/emulated",
		Constants.DVD_PATH,
		"/mnt/media_rw/cdfs"
	};

	private static final String[] ALLOWED_SOURCE_PREFIX = new String[] {
		"/dev/block/vold",
		"/dev/fuse",
		"/mnt/media_rw"
	};

	/**
	 * Returns the primary external storage and the volumes mounted in /proc/mounts,
	 * keeping only paths that start with one of STORAGE_ARRAYS.
	 *
	 * @return paths to the available storage directories
	 */
	public static ArrayList<String> getStorageDirectories()
	{
		// Final set of paths
		final ArrayList<String> rv = new ArrayList<String>();

		// The primary storage path goes in first, so a mount line with the same path is skipped
		// later. It still has to pass the STORAGE_ARRAYS check at the end.
		rv.add(EXTERNAL_PUBLIC_DIRECTORY);

		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));

			String line;
			for(; (line = bufferedReader.readLine()) != null;)
			{
				// Each /proc/mounts line is space-separated as source, mount point, type and
				// options, and only the first three tokens are read. A line with fewer tokens
				// makes nextToken throw, which ends the whole scan in the catch below and keeps
				// what was gathered so far.
				final StringTokenizer tokens = new StringTokenizer(line, " ");
				final String fileSystemSource = tokens.nextToken();
				final String fileSystemPath = tokens.nextToken();
				final String fileSystemType = tokens.nextToken();

				// A mount is skipped if its path is already listed, its type is tmpfs, its path
				// has a banned prefix, its source lacks an allowed prefix, or its path is a
				// /mnt/runtime view. For example, /dev/fuse mounted on /storage/emulated is
				// dropped by the banned prefix.
				if (rv.contains(fileSystemPath) || BANNED_FILE_SYSTEM.contains(fileSystemType) || Strings.startsWith(BANNED_FILE_PREFIX, fileSystemPath)
				|| !Strings.startsWith(ALLOWED_SOURCE_PREFIX, fileSystemSource) || fileSystemPath.startsWith("/mnt/runtime")) {
					continue;
				}

				// Either a listed file-system type or an allowed mount prefix is enough for a
				// mount to be added.
				if (ALLOWED_FILE_SYSTEM.contains(fileSystemType) || Strings.startsWith(ALLOWED_FILE_PREFIX, fileSystemPath)) {
					// Replace an earlier entry that has the same directory name
					final int duplicateIndex = Strings.containsName(rv, FileUtils.getFileNameFromPath(fileSystemPath));
					// The old entry is removed before the new one is added, so the later mount
					// wins and moves to the end of the list.
					if (duplicateIndex > -1) {
						rv.remove(duplicateIndex);
					}
					rv.add(fileSystemPath);
				}
			}
		}
		catch (final Exception ex)
		{
			// Any failure here, such as an unreadable mount table or a short line, is only logged.
			// The method still returns the paths collected before the failure.
			Log.d("HOOCCHI/AndroidDevices", "getStorageDirectories exception");
		}
		finally
		{
			// Closing in finally releases the reader even when the scan stopped early.
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        // The loop walks a copy because removing from rv while iterating rv itself would throw
        // ConcurrentModificationException.
        ArrayList<String> copyRv = new ArrayList<String>(rv);
        for (String realPath : copyRv) {
            if (!Strings.startsWith(STORAGE_ARRAYS, realPath)) {
                rv.remove(realPath);
                Log.d("HOOCCHI/AndroidDevices", "remove path = " + realPath);
            }
        }

		return rv;
	}
}

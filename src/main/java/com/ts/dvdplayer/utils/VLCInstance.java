/*
 * Holds one lazily created LibVLC engine shared by the whole app. get() creates it on the first
 * call while holding the class lock. Before creating it, get() checks the CPU with VLCUtil and, on
 * API level 8 or lower, loads a native compatibility library through linkCompatLib. linkCompatLib
 * loads libcompat.7.so from the app's files directory. It copies the file from the app's assets
 * first when the file is missing or fails to load.
 */
package com.ts.dvdplayer.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ts.dvdplayer.DVDApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class VLCInstance {
    public final static String TAG = "HOOCCHI/VLCInstance";

    private static LibVLC sLibVLC = null;

    public static void linkCompatLib(Context context) {
        File compatDir = new File(context.getFilesDir(), "compat");
        if (!compatDir.exists())
            compatDir.mkdir();
        final File compatLib = new File(compatDir, "libcompat.7.so");
        if (compatLib.exists()) {
        	try {
                // A copy left by an earlier run is loaded directly. A link error falls through to
                // copy it again from the assets, overwriting the file.
                System.load(compatLib.getPath());
                return;
        	}catch (UnsatisfiedLinkError e) {
        		
        	}
        }

        // Copy the compat lib from the assets, then load it
        boolean copy = false ;
        InputStream is = null;
		OutputStream os = null;
		try {
            is = DVDApplication.getAppResources().
                    getAssets().open("libcompat.7.so");
            os = new FileOutputStream(compatLib);
            byte[] buffer = new byte[16 * 1024];
            int len;
            // Only len bytes are written each time, because the last read can fill the 16 KiB
            // buffer only partly.
            while ((len=((is.read(buffer)))) != -1) {
                os.write(buffer, 0, len ) ;
            }
            // copy is set only after the whole asset was written, so a failed copy is never
            // loaded.
            copy = true;
		} catch (IOException e) {
			Log.e(TAG, "linkCompatLib: copy failed", e);
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        if(copy) {
            try {
                System.load(compatLib.getPath());
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "linkCompatLib: load failed", e);
            }
        }
    }

    /**
     * The method is synchronized so that concurrent first callers create only one instance. If the
     * CPU check fails, sLibVLC stays null and every later call throws again.
     */
    public synchronized static LibVLC get() throws IllegalStateException {
        if(sLibVLC == null) {
            final Context context = DVDApplication.getAppContext();
            if (!VLCUtil.hasCompatibleCPU(context)) {
                Log.e(TAG, VLCUtil.getErrorMsg());
                throw new IllegalStateException("LibVLC initialisation failed: " + VLCUtil.getErrorMsg());
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                Log.w(TAG, "linking with true compat lib...");
                linkCompatLib(context);
            }

            sLibVLC = new LibVLC(context, VLCOptions.getLibOptions());
        }

        return sLibVLC;
    }
}

/*
 * Helpers for storage space and cache directory location, with fallbacks chosen by the platform
 * API level.
 */
package com.ixmetor.extremevfx.util;

import android.os.Build;
import android.os.Environment;

import com.ixmetor.extremevfx.MainApp;

import java.io.File;

public class StorageUtils {
	
	public static long getUsableSpace(File file) {
		return file.getUsableSpace();
	}
	
	/**
	 * Below Gingerbread the platform call is unavailable, so external storage is assumed
	 * removable.
	 */
	public static boolean isExternalRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		} else {
			return true;
		}
	}
	
	public static File getExternalCacheDirectory() {
		
		final File retVal;
		if (hasExternalCacheDir()) {
			retVal = MainApp.getAppContext().getExternalCacheDir();
		} else {
			// Before Froyo, builds <external root>/Android/data/<package>/cache/ by hand; the
			// directory is not created here.
			final String cacheDir = "/Android/data/" + MainApp.getAppContext().getPackageName() + "/cache/";
			retVal = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
		
		return retVal;
	}
	
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	
	
}

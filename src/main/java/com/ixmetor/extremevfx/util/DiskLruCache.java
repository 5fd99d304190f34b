/*
 * Caches bitmaps as compressed image files in one directory, keyed by URL, and evicts the least
 * recently used files when the file count or total size grows too large. The open factory checks
 * the directory before any instance exists. put compresses a bitmap to a path from createFilePath,
 * records it through addEntry, then calls trimToSize. get decodes the file for a known key or
 * adopts a matching file already on disk. The synchronized, access-ordered entries map holds key
 * to path, fileCount and cacheSize track it, and get and put both lock on that map.
 */
package com.ixmetor.extremevfx.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ixmetor.extremevfx.MainApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskLruCache {	
	private static final String TAG = "DiskLruCache";
	private static final String CACHE_FILENAME_PREFIX = "cache_";
	private final static FilenameFilter cacheFileFilter = new CacheFileFilter();
	/**
	 * Key to file path, access-ordered, so iteration starts at the least recently used entry.
	 */
	private final Map entries;
	private final File directory;
	
	private int fileCount = 0;
	private int cacheSize = 0;
	private final int maxFileCount = 5000;
	/**
	 * Replaced by the maxSize passed to the constructor.
	 */
	private long maxCacheSize = 20971520L;
	private Bitmap.CompressFormat compressFormat;
	private int compressQuality;

	private DiskLruCache(File file, long maxSize) {
		fileCount = 0;
		cacheSize = 0;
		compressFormat = Bitmap.CompressFormat.JPEG;
		compressQuality = 70;
		entries = Collections.synchronizedMap(new LinkedHashMap(32, 0.75F, true));
		directory = file;
		maxCacheSize = maxSize;
	}

	/**
	 * Creates the directory if missing, and returns null unless it is a writable directory whose
	 * usable space exceeds maxSize.
	 */
	public static DiskLruCache open(File file, long maxSize) {
		if (!file.exists()) {
			file.mkdir();
		}

		if (file.isDirectory() && file.canWrite()
				&& StorageUtils.getUsableSpace(file) > maxSize) {
			return new DiskLruCache(file, maxSize);
		} else {
			return null;
		}
	}

	/**
	 * Strips '*', URL-encodes the rest in UTF-8 and adds the prefix, e.g. "a b/c*" gives
	 * dir/cache_a+b%2Fc; the result is null if encoding fails.
	 */
	public static String createFilePath(File file, String url) {
		String path = null;
		try {
			path = (new StringBuilder(String.valueOf(file.getAbsolutePath())))
					.append(File.separator).append(CACHE_FILENAME_PREFIX)
					.append(URLEncoder.encode(url.replace("*", ""), "UTF-8")).toString();
		}

		catch (UnsupportedEncodingException unsupportedencodingexception) {
			Log.e(TAG, "createFilePath - " + unsupportedencodingexception);
		}
		return path;
	}

	private void trimToSize() {
		
		// Removes the eldest entry and its file at most four times per call, so one put may leave
		// the cache still over its limits.
		for (int i = 0; i < 4
				&& (fileCount > maxFileCount || cacheSize > maxCacheSize); i++) {
			final Map.Entry entry = (Map.Entry) entries.entrySet().iterator()
					.next();
			final File file = new File((String) entry.getValue());
			final long length = file.length();
			entries.remove(entry.getKey());
			file.delete();
			fileCount = entries.size();
			cacheSize = (int) (cacheSize - length);
			Log.d(TAG, (new StringBuilder("flushCache - Removed cache file, "))
					.append(file).append(", ").append(length).toString());
		}

	}

	private void addEntry(String key, String filePath) {
		entries.put(key, filePath);
		fileCount = entries.size();
		cacheSize += (new File(filePath)).length();
	}

	private boolean writeBitmap(Bitmap bitmap, String filePath) throws IOException {
		boolean compressed = false;
		OutputStream outputstream = null;
		try {
			outputstream = new BufferedOutputStream(new FileOutputStream(filePath),
					8192);
			compressed = bitmap.compress(compressFormat, compressQuality,
					outputstream);
		}

		finally {
			if (outputstream != null) {
				outputstream.close();
			}
		}
		return compressed;
	}

	/**
	 * Uses the internal cache dir only when external storage is both unmounted and removable;
	 * otherwise it uses the external cache dir.
	 */
	public static File getCacheFile(String name) {
		final String path;
		final File cacheFile;
		
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& StorageUtils.isExternalRemovable()) {
			path = MainApp.getAppContext().getCacheDir().getPath();
		} else {
			path = StorageUtils.getExternalCacheDirectory().getPath();
		}
		cacheFile = new File(
				(new StringBuilder(String.valueOf(path))).append(File.separator)
						.append(name).toString());

		return cacheFile;
	}

	public Bitmap get(String key) {
		
		synchronized (entries) {
			final Bitmap bitmap;
			final String filePath = (String) entries.get(key);
			if (filePath != null) {
				Log.d(TAG, "Disk cache hit");
				bitmap = BitmapFactory.decodeFile(filePath);
			} else {
				// A file from an earlier session may exist on disk without a map entry, so it is
				// registered before decoding.
				final String createdFilePath = createFilePath(directory, key);
				if (new File(createdFilePath).exists()) {
					addEntry(key, createdFilePath);
					Log.d(TAG, "Disk cache hit (existing file)");
					bitmap = BitmapFactory.decodeFile(createdFilePath);
				} else {
					bitmap = null;
				}

			}
			return bitmap;
		}
	}

	public void put(String url, Bitmap bitmap) {
		synchronized (entries) {
			// A URL that is already mapped is not rewritten. Exceptions from writing are logged
			// and swallowed.
			if (entries.get(url) == null) {
				try {
					final String filePath = createFilePath(directory, url);
					if (bitmap != null && writeBitmap(bitmap, filePath)) {
						addEntry(url, filePath);
						trimToSize();
					}
				}

				catch (FileNotFoundException filenotfoundexception) {
					Log.e(TAG,
							(new StringBuilder("Error in put: ")).append(
									filenotfoundexception.getMessage())
									.toString());
				} catch (IOException e) {
					Log.e(TAG,
							(new StringBuilder("Error in put: ")).append(
									e.getMessage()).toString());
				}
				
			}
		}
	}
	
}

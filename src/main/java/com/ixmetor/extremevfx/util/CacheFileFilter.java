/*
 * Accepts only file names beginning with "cache_", the prefix DiskLruCache gives its files.
 */
package com.ixmetor.extremevfx.util;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File file, String name) {
		return name.startsWith("cache_");
	}
}

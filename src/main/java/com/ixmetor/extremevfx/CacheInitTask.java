/*
 * Opens the gallery's disk cache at the given directory on a background thread. Then, under the
 * activity's lock, it clears diskCacheStarting and calls notifyAll so threads waiting for the
 * cache can read it.
 */
package com.ixmetor.extremevfx;

import android.os.AsyncTask;

import com.ixmetor.extremevfx.util.DiskLruCache;

import java.io.File;

class CacheInitTask extends AsyncTask<File, Void, Boolean> 
{
	final AppGalleryActivity activity;
	CacheInitTask(AppGalleryActivity appGalleryActivity) {
		this.activity = appGalleryActivity;
	}
	@Override
    protected Boolean doInBackground(File... args) {
        synchronized(activity.lock) {
            File cacheFile = args[0];
            // 5 MB disk cache
            activity.storage = DiskLruCache.open(cacheFile,
                5242880L);
            activity.diskCacheStarting = false;
            activity.lock.notifyAll();
        }

        return true;
    }
}

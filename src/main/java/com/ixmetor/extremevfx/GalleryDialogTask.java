/*
 * Opens the gallery's disk cache through CacheInitTask. Then, on the UI thread and whatever the
 * result, it dismisses the progress dialog and loads videos from the output path.
 */
package com.ixmetor.extremevfx;

import com.ixmetor.extremevfx.constants.StoragePath;

class GalleryDialogTask extends CacheInitTask {
	
	GalleryDialogTask(AppGalleryActivity appGalleryActivity) {
		super(appGalleryActivity);
		galleryActivity = appGalleryActivity;
	}

	final AppGalleryActivity galleryActivity;

    protected void showResult(Boolean success) {
        galleryActivity.progressDialog.dismiss();
        galleryActivity.loadVideos(StoragePath.OUTPUT.getPath());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }
}

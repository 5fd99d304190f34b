package com.ixmetor.extremevfx;

import com.ixmetor.extremevfx.constants.StoragePath;

class GalleryDialogTask extends CacheInitTask {
	
	GalleryDialogTask(AppGalleryActivity appGalleryActivity) {
		super(appGalleryActivity);
		appGalleryActivity2 = appGalleryActivity;
	}

	final AppGalleryActivity appGalleryActivity2;

    protected void showResult(Boolean success) {
        appGalleryActivity2.progressDialog.dismiss();
        appGalleryActivity2.loadVideos(StoragePath.OUTPUT.getPath());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }
}

package com.ixmetor.extremevfx;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the video files the gallery lists: .mp4 and .3gp.
 */
class VideoFileFilter implements FileFilter {
	final AppGalleryActivity activity;
	VideoFileFilter(AppGalleryActivity appGalleryActivity) {
		this.activity = appGalleryActivity;
	}
	public boolean accept(File file) {
		// Lowercased with a fixed locale, so ".MP4" matches whatever the device's locale is.
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		// Directories with video-like names are rejected.
		return file.isFile() && (name.endsWith(".mp4") || name.endsWith(".3gp"));
	}
}

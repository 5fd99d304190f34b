/*
 * Compares two files by name alone, case-insensitively, so "b.mp4" sorts after "A.mp4". The held
 * gallery activity plays no part in the comparison.
 */
package com.ixmetor.extremevfx;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the gallery's files by name, ignoring case.
 */
class FileNameComparator implements Comparator<File> {
	final AppGalleryActivity activity;
	FileNameComparator(AppGalleryActivity appGalleryActivity) {
		this.activity = appGalleryActivity;
	}
	public int compare(File first, File second) {
		return first.getName().compareToIgnoreCase(second.getName());
	}
}

/*
 * Pairs each storage volume with its MediaStore video content URI, the base for ID lookups.
 */
package com.ixmetor.extremevfx.util;

import android.net.Uri;
import android.provider.MediaStore;

enum MediaVolume {
	INTERNAL(MediaStore.Video.Media.INTERNAL_CONTENT_URI),
	EXTERNAL(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	
	Uri contentUri;
	private MediaVolume(Uri contentUri) {
		this.contentUri = contentUri;
	}
}

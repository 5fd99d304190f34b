/*
 * Turns a file path into a MediaStore video content URI by looking up the row ID, trying the
 * external volume before the internal one.
 */
package com.ixmetor.extremevfx.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUriResolver {
	

	/**
	 * Returns the _ID of the first row whose DATA column matches filePath via LIKE, or -1 when the
	 * cursor is null or empty.
	 */
	private static long queryMediaId(Uri contentUri, ContentResolver cr, String filePath) {
	    Cursor cursor = cr.query(contentUri,
	            new String[] { MediaStore.Video.Media._ID },
	            MediaStore.Video.Media.DATA + " LIKE ?",
	            new String[] { filePath }, null);
	    long id = cursor != null && cursor.moveToFirst()
	            ? cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
	            : -1;
	    if (cursor != null)
	        cursor.close();
	    return id;
	}
	
	/**
	 * For CONTENT, e.g. ID 42 on the external volume gives that volume's content URI with /42
	 * appended; FILE or no match gives null.
	 */
	public static Uri resolveUri(SourceType sourceType, ContentResolver contentResolver, String filePath) {
		final Uri retVal;
		switch(sourceType) {
			case CONTENT:
				Uri baseUri = MediaVolume.EXTERNAL.contentUri;
				long mediaId = queryMediaId(baseUri, contentResolver, filePath);
				if (mediaId > -1) {
					retVal = Uri.withAppendedPath(baseUri, "" + mediaId);
				} else {
					baseUri = MediaVolume.INTERNAL.contentUri;
					mediaId = queryMediaId(baseUri, contentResolver, filePath);
					if (mediaId > -1) {
						retVal = Uri.withAppendedPath(baseUri, "" + mediaId);
					} else {
						retVal = null;
					}
				}
				break;
			default:
				retVal = null;
				break;
		}
		
		return retVal;
	}
	
}

/*
 * Builds thumbnails in the background for a copy of the gallery's video list. For MPEG4 and 3GP
 * entries without a thumbnail, it first looks in the shared disk cache. If that fails it makes a
 * micro video thumbnail, and failing that it uses a bundled icon. Each handled entry is published
 * so the gallery adapter refreshes. All cache access goes through the activity's lock, and reads
 * wait until the cache has opened.
 */
package com.ixmetor.extremevfx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixmetor.extremevfx.constants.VideoFormat;
import com.ixmetor.extremevfx.model.EffectPreview;

import java.util.ArrayList;

class ThumbnailLoadTask extends AsyncTask<Void, EffectPreview, String> {

    //~ Instance/static variables ---------------------------------------------

	private ArrayList<EffectPreview> videos = null;
    /**
     * The loop runs, and rows refresh, only while this is true; finishLoading clears it.
     */
    public boolean running;
    final AppGalleryActivity activity;
    //~ Constructors ----------------------------------------------------------

    public ThumbnailLoadTask(AppGalleryActivity activity, ArrayList<EffectPreview> videos)
    {
    	super();
    	this.activity = activity;
        // Copying the list means later changes to the caller's list do not affect this pass,
        // though the EffectPreview objects are shared and receive the thumbnails.
        this.videos = new ArrayList<EffectPreview>(videos);
    }

    //~ Methods ---------------------------------------------------------------

    private void cacheBitmap(String key, Bitmap bitmap)
    {
        // Only the first bitmap stored for a key is kept, and nothing is cached while storage is
        // still null.
        synchronized(activity.lock) {
            if ((activity.storage != null)
                && (activity.storage.get(key) == null))
            {
            	activity.storage.put(key, bitmap);
            }
        }
    }

    private Bitmap loadCachedBitmap(String key)
    {
        synchronized(activity.lock) {
            // wait until the cache has been opened
            while (activity.diskCacheStarting) {
                try {
                	activity.lock.wait();
                } catch (InterruptedException e) {
                	continue;
                }
            }

            if (activity.storage != null) {
                return activity.storage.get(key);
            }

            return null;
        }
    }

    protected String generateThumbnails(Void... args)
    {
        for (int i = 0; ((i < videos.size()) && running); i++) {
            if (((videos.get(i).format == VideoFormat.MPEG4)
                || (videos.get(i).format == VideoFormat.GPP3))
                && ((videos.get(i).thumbnail == null)))
            {
                String image =
                		String.valueOf(videos.get(i).videoPath);
                Bitmap bitmap;
                try{
                	bitmap = loadCachedBitmap(image);
					if (bitmap == null) {
						bitmap = ThumbnailUtils.createVideoThumbnail(videos.get(i).videoPath,
								MediaStore.Video.Thumbnails.MICRO_KIND);
					}
	
                    // Only real thumbnails are cached. The fallback icon is not, so a later pass
                    // tries to build the thumbnail again.
                    if (bitmap != null) {
                        cacheBitmap(image, bitmap);
                    } else {
                        bitmap =
                                BitmapFactory.decodeResource(
                                		activity.getApplicationContext().getResources(),
                                    R.drawable.video_icon_light);
                    }
					
                    videos.get(i).thumbnail = bitmap;
                }catch(OutOfMemoryError e){
                	System.gc();
			        Runtime.getRuntime().gc();
                }
                publishProgress(videos.get(i));
            }
        }

        return "done";
    }

    protected void finishLoading(String result)
    {
        running = false;
    }

    public void refreshThumbnails(EffectPreview... results)
    {
        if (running) {
        	activity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String doInBackground(Void ... args)
    {
        return generateThumbnails(args);
    }

    @Override
    protected void onPostExecute(String result)
    {
        finishLoading(result);
    }

    @Override
    public void onProgressUpdate(EffectPreview... args)
    {
        refreshThumbnails(args);
    }

}

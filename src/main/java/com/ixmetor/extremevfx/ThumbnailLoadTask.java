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

	private ArrayList<EffectPreview> effects = null;
    public boolean running;
    final AppGalleryActivity activity;
    //~ Constructors ----------------------------------------------------------

    public ThumbnailLoadTask(AppGalleryActivity activity, ArrayList<EffectPreview> effects)
    {
    	super();
    	this.activity = activity;
        this.effects = new ArrayList<EffectPreview>(effects);
    }

    //~ Methods ---------------------------------------------------------------

    private void cacheBitmap(String key, Bitmap bitmap)
    {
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
            while (activity.active) {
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
        for (int i = 0; ((i < effects.size()) && running); i++) {
            if (((effects.get(i).effect == VideoFormat.MPEG4)
                || (effects.get(i).effect == VideoFormat.GPP3))
                && ((effects.get(i).thumbnail == null)))
            {
                String image =
                		String.valueOf(effects.get(i).imageName);
                Bitmap bitmap;
                try{
                	bitmap = loadCachedBitmap(image);
					if (bitmap == null) {
						bitmap = ThumbnailUtils.createVideoThumbnail(effects.get(i).imageName,
								MediaStore.Video.Thumbnails.MICRO_KIND);
					}
	
                    if (bitmap != null) {
                        cacheBitmap(image, bitmap);
                    } else {
                        bitmap =
                                BitmapFactory.decodeResource(
                                		activity.getApplicationContext().getResources(),
                                    R.drawable.video_icon_light);
                    }
					
                    effects.get(i).thumbnail = bitmap;
                }catch(OutOfMemoryError e){
                	System.gc();
			        Runtime.getRuntime().gc();
                }
                publishProgress(effects.get(i));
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

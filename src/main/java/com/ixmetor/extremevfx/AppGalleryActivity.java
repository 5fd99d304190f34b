/*
 * Lists the video files of one folder as rows showing name, size and format, with icon sizes
 * chosen by screen density, and fills in thumbnails with a background task. onCreate binds the
 * list, click listener and file filter, sets the icon size, shows a loading dialog and starts
 * GalleryDialogTask on the "videoIcons" cache folder. loadVideos rebuilds videoFiles, installs a
 * fresh adapter and starts a ThumbnailLoadTask over that same list. At most one such task is
 * referenced at a time, and both loadVideos and onDestroy clear its running flag before dropping
 * it.
 */
package com.ixmetor.extremevfx;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.ixmetor.extremevfx.adapter.VideoListAdapter;
import com.ixmetor.extremevfx.constants.VideoFormat;
import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.model.EffectPreview;
import com.ixmetor.extremevfx.util.DiskLruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class AppGalleryActivity extends Activity {
	private ListView listView;
	private VideoFileFilter fileFilter;
	/**
	 * Square icon size in pixels, set by updateIconSize; loadVideos copies iconWidth into each
	 * preview's iconSize.
	 */
	public int iconWidth;
	public int iconHeight;
	private float screenDensity;
	public VideoListAdapter adapter;
	private AdLayout adLayout;
	/**
	 * Raw list of EffectPreview that every loadVideos call replaces; the thumbnail task gets this
	 * same list instance, and the adapter is filled from it.
	 */
	public ArrayList videoFiles = null;
	
	/**
	 * Indexed by how many times the size was divided by 1024, minus one.
	 */
	private String[] sizeUnits = {"KB", "MB", "GB"};
	
	ThumbnailLoadTask loadTask = null;
	DiskLruCache storage;
	final Object lock = new Object();
	boolean diskCacheStarting = true;
	LoadingDialog progressDialog;
	
	private AdapterView.OnItemClickListener itemClickListener = new GalleryItemClickListener(this);
	Comparator fileComparator = new FileNameComparator(this);
	
	// Updating icon size based on density
    private void updateIconSize()
    {
    	// Picks the tier from the density factor: 1.5 gives 48, 2.0 gives 64 and 3.0 gives 96. It
    	// must run after screenDensity is read, because the default of zero falls in the 32 tier.
    	if (screenDensity <= 1.0)
    	{
    		iconWidth = 32;
    		iconHeight = 32;
    	}
    	else if (screenDensity <= 1.5)
    	{
    		iconWidth = 48;
    		iconHeight = 48;
    	}
    	else if (screenDensity <= 2.0)
    	{
    		iconWidth = 64;
    		iconHeight = 64;
    	}
    	else if (screenDensity > 2.0)
    	{
    		iconWidth = 96;
    		iconHeight = 96;
    	}
    }
    
    public void loadVideos(String path)
    {
    	// Stopping and freeing the thumbnail loading task
        if (loadTask != null)
        {
        	// The old task is only told through running to stop; unlike onDestroy, this does not
        	// cancel it.
        	loadTask.running = false;
        	loadTask = null;
        }
    	
    	EffectPreview preview;
    	videoFiles = new ArrayList();
    	File videoFolder = new File(path);
    	File[] files = videoFolder.listFiles(fileFilter);
    	// A folder that is missing or can't be read lists no videos.
    	if (files == null)
    		files = new File[0];
    	// Sorting here sets the row order, since previews are built and added in array order.
    	Arrays.sort(files, fileComparator);
    	
    	for (File file : files)
    	{
    		preview = new EffectPreview();
    		preview.videoPath = file.getPath();
    		
    		// Lowercasing with Locale.ENGLISH makes "clip.MP4" match under any device locale; a
    		// file with neither suffix keeps the preview's default format.
    		if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".mp4"))
    		{
    			preview.format = VideoFormat.MPEG4;
    		}
    		else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".3gp"))
    		{
    			preview.format = VideoFormat.GPP3;
    		}
    		
    		long fileSize = file.length();
    		// Divides by 1024 at most three times, which keeps index inside sizeUnits. For
    		// example, 5,000,000 bytes gives 4882KB, then 4MB. A file under 1024 bytes never
    		// enters the loop, so sizeText is left unset.
    		for (int index = 0; index < 3 && fileSize >= 1024; index++)
    		{
    			fileSize = fileSize / 1024;
    			preview.sizeText = String.valueOf(fileSize) + sizeUnits[index];
    		}
    		
    		preview.videoName = file.getName();
    		preview.iconSize = iconWidth;
    		videoFiles.add(preview);
    	}
    	
    	// A new adapter per call drops the rows of the previously listed folder.
    	adapter = new VideoListAdapter(this);
		listView.setAdapter(adapter);
		
		// The task starts before the rows are added; it and the adapter both work from videoFiles.
		loadTask = new ThumbnailLoadTask(this, videoFiles);
		loadTask.running = true;
		loadTask.execute();
    	
    	// Adding and showing all the videos to the list
        for (int index = 0; index < videoFiles.size(); index++)
        {
        	adapter.add((EffectPreview)videoFiles.get(index));
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.app_gallery_activity);
		
		AdRegistration.setAppKey(getResources().getString(R.string.appKeyAmazon));
		adLayout = (AdLayout)findViewById(R.id.adview);
		adLayout.loadAd();
		
	    listView = (ListView) findViewById(R.id.list);
	    listView.setOnItemClickListener(itemClickListener);
	    fileFilter = new VideoFileFilter(this);
	    
	    screenDensity = getResources().getDisplayMetrics().density;
    	updateIconSize();
	    
	    File cacheDir = DiskLruCache.getCacheFile("videoIcons");
	    
		progressDialog = LoadingDialog.show(this, 
				R.string.pleaseWait, "", true, false, null, true);
	    new GalleryDialogTask(this).execute(cacheDir);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();

    	if (loadTask != null)
    	{
    		loadTask.running = false;
            // cancel(true) also interrupts the task, which loadVideos does not do.
            loadTask.cancel(true);
    		loadTask = null;
    	}
    }
}

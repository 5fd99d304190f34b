/*
 * Lists the effects offered by the server and opens EffectBuyActivity for the tapped one. onCreate
 * sizes thumbnails by screen density and attaches EffectMarketAdapter. When a network is up, it
 * starts MarketLoadTask with a POST to the EFFECTLIST endpoint; otherwise it shows a dialog that
 * ends through MarketExitListener. onDestroy aborts that request and cancels the list task and the
 * image fetch task when they exist.
 */
package com.ixmetor.extremevfx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.ixmetor.extremevfx.constants.ServerEndpoint;
import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.model.EffectItem;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;

public class EffectMarketActivity extends Activity implements AdapterView.OnItemClickListener
{
	static String TAG = "EffectMarketActivity";
	
	private ListView effectsList;
	EffectMarketAdapter effectsAdapter;
    private AdLayout adLayout;
    
	/**
	 * Row i of the list is effects.get(i); onItemClick passes its name on as the effect code.
	 */
	ArrayList<EffectItem> effects = new ArrayList<EffectItem>();
	/**
	 * Kept in a field so onDestroy can abort the same request the list task runs.
	 */
	private HttpPost listRequest = new HttpPost(ServerEndpoint.EFFECTLIST.getUrl());
	
	private EffectListTask loadTask = null;
	ImageDownloadTask fetchTask = null;
	LoadingDialog progressDialog = null;
	
	private float screenDensity;
	int thumbWidth;
	int thumbHeight;
	
	// Updating thumbnail size based on density
    private void updateThumbSize()
    {
    	// Density 1.0 or lower gives 96, 1.5 gives 144, 2.0 gives 192, and anything above that
    	// gives 288.
    	if (screenDensity <= 1.0)
    	{
    		thumbWidth = 96;
    		thumbHeight = 96;
    	}
    	else if (screenDensity <= 1.5)
    	{
    		thumbWidth = 144;
    		thumbHeight = 144;
    	}
    	else if (screenDensity <= 2.0)
    	{
    		thumbWidth = 192;
    		thumbHeight = 192;
    	}
    	else if (screenDensity > 2.0)
    	{
    		thumbWidth = 288;
    		thumbHeight = 288;
    	}
    }
    
    private boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

	    // No active network counts as offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    
    private void showNoConnectionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.actnettitle);
		builder.setMessage(R.string.actnet);

		builder.setPositiveButton(android.R.string.ok,
				new MarketExitListener(this));
		builder.show();
	}
    
    final void showNetworkError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.errortitle);
		builder.setMessage(R.string.net_error);

		// Unlike the no-connection dialog, OK here goes to MarketCloseListener.
		builder.setPositiveButton(android.R.string.ok,
				new MarketCloseListener(this));
		builder.show();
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
		
		setContentView(R.layout.effect_market);
		
		AdRegistration.setAppKey(getResources().getString(R.string.appKeyAmazon));
		adLayout = (AdLayout)findViewById(R.id.adview);
		adLayout.loadAd();
		
		screenDensity = getResources().getDisplayMetrics().density;
		updateThumbSize();
		
		effectsList = (ListView)findViewById(R.id.effects_list);
    	effectsAdapter = new EffectMarketAdapter(this, this);
    	
    	effectsList.setAdapter(effectsAdapter);
    	effectsList.setOnItemClickListener(this);
    	
    	if (isNetworkAvailable())
		{
    		loadTask = new MarketLoadTask(this);
    		loadTask.execute(listRequest);
		}
		else
		{
			showNoConnectionDialog();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (loadTask != null)
		{
			// Aborting the request ends the HTTP exchange the task may be waiting on; cancel(true)
			// then cancels the task and interrupts it.
			listRequest.abort();
			loadTask.cancel(true);
		}
		
		if (fetchTask != null)
		{
			fetchTask.cancel(true);
		}
	}
    
    @Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		Intent intent;

		// A position at or past effects.size() opens nothing; for example, position 5 is ignored
		// when only five effects are loaded.
		if (position < effects.size())
		{
			intent = new Intent(this, EffectBuyActivity.class);
			intent.putExtra("effectCode", effects.get(position).name);
			startActivity(intent);
		}
	}
}

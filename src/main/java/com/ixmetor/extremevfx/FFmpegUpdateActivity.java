/*
 * Lets the user fetch an updated renderer engine built for this device's processor. On create it
 * loads an ad and, only when a network is connected, starts the update check task; otherwise it
 * shows a toast and closes. The download button runs updateFFmpeg, which detects the processor and
 * posts its arch and feature as form fields to the engine endpoint. An unzip task then saves the
 * reply as libRenderer.zip in the TEMP path and extracts it under the ENGINE path. onDestroy
 * aborts both HTTP requests and cancels both tasks.
 */
package com.ixmetor.extremevfx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.ixmetor.extremevfx.constants.CpuArch;
import com.ixmetor.extremevfx.constants.CpuFeature;
import com.ixmetor.extremevfx.constants.ServerEndpoint;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.ffmpegsupport.BinaryInstaller;
import com.ixmetor.extremevfx.helper.DownloadTask;
import com.ixmetor.extremevfx.model.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class FFmpegUpdateActivity extends Activity{
	/**
	 * installedVersion is filled by refreshInstalledVersion; downloadingText is loaded from
	 * resources in onCreate.
	 */
	String serverVersion = "",installedVersion = "",extraInfo = "",downloadingText;
	/**
	 * When false, the back key does nothing at all, because onBackPressed never calls super.
	 */
	boolean finishOnBack = true;
	/**
	 * Starts as NOTSUPPORTED; detectProcessor overwrites it and prepareEngineRequest reads it to
	 * build the form fields.
	 */
	private CpuArch processorType = CpuArch.NOTSUPPORTED;

	/**
	 * Kept as a field so onDestroy can abort it while the check task may still be using it.
	 */
	HttpPost ffmpegUpdateRequest = new HttpPost(ServerEndpoint.FFMPEGUPD.getUrl());
	private HttpPost engineRequest = new HttpPost(ServerEndpoint.ENGINE.getUrl());
	/**
	 * Null until the first engine download starts; updateFFmpeg uses null to choose between
	 * starting and aborting.
	 */
	private DownloadTask downloadTask = null;
	
    static String logTag = "FFmpegUpdateActivity"; 

	/**
	 * An AsyncTask can be executed only once, so this instance serves a single check per activity;
	 * onCreate logs any exception from execute.
	 */
	private AsyncTask<Void, Void, Boolean> checkTask = new FFmpegUpdateCheckTask(this);
	private AdLayout adLayout;
	
	LoadingDialog loadingDialog;
	ProgressBar progressBar;
	TextView progressTextView,versionInfoView,featureDetailsView;
	private Button downloadButton;
	public void onBackPressed(){
		if(finishOnBack){
			finish();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ffmpeg_update);
		
		AdRegistration.setAppKey(getResources().getString(R.string.appKeyAmazon));
		adLayout = (AdLayout) findViewById(R.id.adview);
		adLayout.loadAd();
		
		versionInfoView = (TextView) findViewById(R.id.versionInfo);
		featureDetailsView = (TextView) findViewById(R.id.featureDetails);
		progressTextView = (TextView) findViewById(R.id.progressTxt);
		downloadButton = (Button) findViewById(R.id.download);
		progressBar = (ProgressBar) findViewById(R.id.downProgress);
		
	    downloadingText = getResources().getString(R.string.downloading);
	    
	    // Without a connection the activity finishes at once and the check task never runs.
	    if(isNetworkAvailable()){
	    	try {
	    		checkTask.execute();
	    	}
	    	catch (Exception e) {
	    		Logger.log(logTag, e.toString());
	    	}
	    }
	    else {
	    	Toast.makeText(getApplicationContext(), R.string.actnet, Toast.LENGTH_LONG).show();
	    	finish();
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// abort() ends any in-flight execution of each request, and cancel(true) may also
		// interrupt the task threads.
		ffmpegUpdateRequest.abort();
		checkTask.cancel(true);
		
		engineRequest.abort();
		// downloadTask stays null unless the user started an engine download.
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
	}
	
	/**
	 * The first click starts a download. Once a task exists, each further click only aborts the
	 * current engine request; this method never sets downloadTask back to null.
	 */
	public void updateFFmpeg(View view) {
		if (downloadTask == null) {
			engineRequest = new HttpPost(ServerEndpoint.ENGINE.getUrl());
			downloadButton.setText(R.string.pause);
			// detectProcessor must run before prepareEngineRequest, which reads processorType to
			// fill the arch and feature fields.
			detectProcessor();
			prepareEngineRequest();
		}
		else {
			engineRequest.abort();
		}
	}
	
	private void prepareEngineRequest(){
		if(processorType!=CpuArch.NOTSUPPORTED || processorType.getFeature()!=CpuFeature.NOTSUPPORTED){
			engineRequest = new HttpPost(ServerEndpoint.ENGINE.getUrl());
	    	List<NameValuePair> rendererParamPairs = new ArrayList<NameValuePair>(2);
			// Lowercased with Locale.ENGLISH so the value does not change with the device locale;
			// for example, ARMV7 with NEON posts arch=armv7 and feature=neon.
			rendererParamPairs.add(new BasicNameValuePair("arch", processorType.name().toLowerCase(Locale.ENGLISH)));
			rendererParamPairs.add(new BasicNameValuePair("feature", processorType.getFeature().name().toLowerCase(Locale.ENGLISH)));
			
			File rendererArchive = new File(StoragePath.TEMP.getPath() + File.separator + "libRenderer.zip");
	    	String extractingLabel = getResources().getString(R.string.extractingFiles);
			try {
				engineRequest.setEntity(new UrlEncodedFormEntity(rendererParamPairs));
				// The archive lands in TEMP as libRenderer.zip and is extracted under ENGINE.
				downloadTask = new FFmpegUnzipTask(this, 
						rendererArchive, true, StoragePath.ENGINE.getPath() + File.separator, extractingLabel);
				downloadTask.execute(engineRequest);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
	
	/**
	 * Installs, then logs the version that BinaryInstaller reports afterwards.
	 */
	final void installBinary(){
		BinaryInstaller.install(this);
		Logger.log(logTag, BinaryInstaller.getInstalledVersion(this));
	}
	
	final void  refreshInstalledVersion() {
		installedVersion = BinaryInstaller.getInstalledVersion(this);
	}
	
	/**
	 * Scans /proc/cpuinfo line by line. A "Processor" line naming ARM with a v5, v6 or v7 marker
	 * sets the arch, and a later match overrides an earlier one. A "Features" line sets the
	 * feature only if ARMv6 or ARMv7 was already matched, so a Features line that comes before the
	 * Processor line is ignored. For example, "(v7l)" followed by a Features line containing
	 * "neon" gives ARMV7 with NEON.
	 */
	private void detectProcessor() {
		String file="/proc/cpuinfo";
        File cpuinfo = new File(file);

        if(cpuinfo.exists()){

        	StringBuffer sb = new StringBuffer();
        	try {
				BufferedReader br = new BufferedReader( new FileReader(new File(file)) );
				for( String line = br.readLine(); line != null; line = br.readLine() ){
					sb.append(line+"\n");
					// An "ARM9" processor counts as v5, and its feature is fixed to ARM right away
					// because no Features line is checked for v5.
					if (line.startsWith("Processor") && line.contains("ARM") && (line.contains("(v5") || line.contains("ARMv5") || line.contains("ARM9"))){
						processorType = CpuArch.ARMV5;
						processorType.setFeature(CpuFeature.ARM);
					}
					else if(line.startsWith("Processor") && line.contains("ARM") && (line.contains("(v6") || line.contains("ARMv6"))){
						processorType = CpuArch.ARMV6;
					}
					else if (line.startsWith("Processor") && line.contains("ARM")	&& (line.contains("(v7") || line.contains("ARMv7"))) {
						processorType = CpuArch.ARMV7;
					}
					// Only ARMv6 and ARMv7 take their feature from the Features line: v6 gets VFP
					// or NO, and v7 gets NEON or VFPV3.
					if (processorType == CpuArch.ARMV6) {
						if( line.startsWith("Features")){
							if (line.contains("vfp")) {
								processorType.setFeature(CpuFeature.VFP);
							}
							else {
								processorType.setFeature(CpuFeature.NO);
							}
						}
					}
					else if (processorType == CpuArch.ARMV7) {
						if( line.startsWith("Features")){
							if (line.contains("neon")) {
								processorType.setFeature(CpuFeature.NEON);
							}
							else {
								processorType.setFeature(CpuFeature.VFPV3);
							}
						}
					}
				}
				br.close();
			} catch (IOException e) {
				Logger.log(logTag, e.toString());
			}
        	
        }
        // When cpuinfo gave no ARM match (newer kernels have no "Processor" line), the CPU family
        // decides between MIPS, x86 and ARMv7 with NEON; any other family leaves NOTSUPPORTED.
        if(processorType == CpuArch.NOTSUPPORTED){
        	if (BinaryInstaller.cpuFamily()==2) {
        		processorType = CpuArch.MIPS;
        		processorType.setFeature(CpuFeature.PROC32);
        	}
        	else if (BinaryInstaller.cpuFamily()==3) {
				processorType = CpuArch.X86INTEL;
				processorType.setFeature(CpuFeature.ATOM);
			}
        	else if (BinaryInstaller.cpuFamily()==4) {
        		processorType = CpuArch.ARMV7;
        		processorType.setFeature(CpuFeature.NEON);
        	}
        }
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must tap OK, which runs NetworkErrorListener.
	 */
	final void showNetworkError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
        builder.setTitle(R.string.errortitle);
        builder.setMessage(R.string.net_error);
        builder.setPositiveButton(android.R.string.ok, new NetworkErrorListener(this));
        builder.show();
	}
	
	/**
	 * The same non-cancelable dialog as the network error, with NoSpaceErrorListener on OK.
	 */
	final void showNoSpaceError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
        builder.setTitle(R.string.errortitle);
        builder.setMessage(R.string.noSpaceError);
        builder.setPositiveButton(android.R.string.ok, new NoSpaceErrorListener(this));
        builder.show();
	}
	
	/**
	 * Returns false when there is no active network or when that network is not connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = 
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return null != activeNetworkInfo && activeNetworkInfo.isConnected();
	}
}

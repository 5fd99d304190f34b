/*
 * Serves as the home screen. Its buttons open other screens, record a video or pick one; the
 * chosen video's URI is resolved to a file path, rid of certain characters, stored in MainApp and
 * passed to a MediaProcessTask. On create it loads an ad, sets default preferences and initialises
 * app state. If the engine is not installed, it either runs processor detection over an existing
 * engine library or, with a network, detects the processor itself and then offers a download or an
 * unsupported-device report. The download posts the arch and feature fields, and an extraction
 * task unpacks the archive under ENGINE.
 */
package com.ixmetor.extremevfx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.View;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.ixmetor.extremevfx.constants.CpuArch;
import com.ixmetor.extremevfx.constants.CpuFeature;
import com.ixmetor.extremevfx.constants.ProcessType;
import com.ixmetor.extremevfx.constants.ServerEndpoint;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.ffmpegsupport.BinaryInstaller;
import com.ixmetor.extremevfx.helper.DownloadTask;
import com.ixmetor.extremevfx.helper.MediaProcess;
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

public class LaunchActivity extends Activity {

    static String launchLogTag = "LaunchActivity";
	/**
	 * Null until startEngineDownload runs; it is set there before downloadTask, so onDestroy can
	 * abort it whenever downloadTask is non-null.
	 */
	HttpPost engineRequest = null;
	
	private AdLayout adLayout;
	
	private CpuArch processorType = CpuArch.NOTSUPPORTED;

	/**
	 * Appended to the body of the unsupported-device report.
	 */
	private String deviceInfo = "";
	
	/**
	 * Stays null when the form entity cannot be built; onDestroy uses null to skip cleanup.
	 */
	DownloadTask downloadTask = null;
	
	LoadingDialog loadingDialog = null;
	ProgressDialog progressDialog = null;
	
    /**
     * The value is passed as a bound argument, not joined into the SQL. Returns the number of rows
     * deleted, which updateMediaStore checks to decide on a fallback.
     */
    private int deleteMediaRecord(Uri tableUri, String colName, String value){
		return getContentResolver().delete(tableUri, colName + "=?", new String[] { value });
    }

	/**
	 * Returns the _data column of the first row. It returns null when the resolver gives no cursor
	 * or the result is empty. The finally block closes the cursor on every path, including when
	 * getColumnIndexOrThrow throws because the column is missing.
	 */
	private String queryDataPath(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				return null;
			}
			final int column_index = cursor.getColumnIndexOrThrow(column);
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	// Renames the file so its name has no '%', '[', ']' or ';' and rescans it
	private String sanitizeAndScanFile(String inputPath, String mediaType){
		// Each of the four characters is handled in turn, and each step renames the file left by
		// the step before. If a rename fails, the previous name is kept, so later steps still work
		// on a file that exists. For example, "clip[1]%.mp4" becomes "clip_1]_.mp4", then
		// "clip_1__.mp4".
		File inFile = new File(inputPath);
		File outFile = inFile;
		boolean changed = false;
		
		if (inFile.getName().contains("%")) {
			outFile = new File(inFile.getParentFile(), inFile.getName().replace("%", "_"));
			if (inFile.renameTo(outFile)) {
				changed = true;
			}
			else {
				outFile = inFile;
			}
		}
		
		if (outFile.getName().contains("[")) {
			File rentemp = outFile;
			outFile = new File(outFile.getParentFile(), outFile.getName().replace("[", "_"));
			if (rentemp.renameTo(outFile)) {
				changed = true;
			}
			else {
				outFile = rentemp;
			}
		}
		
		if (outFile.getName().contains("]")) {
			File rentemp = outFile;
			outFile = new File(outFile.getParentFile(), outFile.getName().replace("]", "_"));
			if (rentemp.renameTo(outFile)) {
				changed = true;
			}
			else {
				outFile = rentemp;
			}
		}
		
		if (outFile.getName().contains(";")) {
			File rentemp = outFile;
			outFile = new File(outFile.getParentFile(), outFile.getName().replace(";", "_"));
			if (rentemp.renameTo(outFile)) {
				changed = true;
			}
			else {
				outFile = rentemp;
			}
		}
		
		// Only after at least one rename: it asks the media scanner to index the new file, then
		// deletes the record of the old path. Any exception here is ignored, and the new path is
		// still returned.
		if (changed) {
			try {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(outFile));
				sendBroadcast(intent);
				updateMediaStore(inputPath, mediaType);
			} catch (Exception e) {
			}
		}
		
		// This is the original path when no rename succeeded.
		return outFile.getAbsolutePath();
	}
	
	public static boolean isExternalStorageUri(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	/**
	 * Cannot be cancelled, so the user must choose OK or Cancel, which run the download-permission
	 * listeners.
	 */
	private void showDownloadDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.downloadtitle);
		builder.setMessage(R.string.downloadpermission);
		builder.setPositiveButton(android.R.string.ok, new DownloadPermissionOkListener(this));
		builder.setNegativeButton(android.R.string.cancel, new DownloadPermissionCancelListener(this));
		builder.show();
	}
	
	/**
	 * Picks the media tables by substring, so "video" or "video/mp4" both select the video tables.
	 * It deletes from the external table first. Only if no row was deleted does it retry the
	 * matching internal table, with the column name chosen in the first branch.
	 */
	private void updateMediaStore(String inputPath, String mediaType){
		Uri tableUri = null;
		String colName = "";
		if (mediaType.contains("image")) {
			tableUri = Images.Media.EXTERNAL_CONTENT_URI;
			colName = Images.ImageColumns.DATA;
		}
		else if (mediaType.contains("video")) {
			tableUri = Video.Media.EXTERNAL_CONTENT_URI;
			colName = Video.VideoColumns.DATA;
		}
		else if (mediaType.contains("audio")) {
			tableUri = Audio.Media.EXTERNAL_CONTENT_URI;
			colName = Audio.AudioColumns.DATA;
		}
		
		if(deleteMediaRecord(tableUri, colName, inputPath)<=0){
			if (mediaType.contains("image")) {
				tableUri = Images.Media.INTERNAL_CONTENT_URI;
			}
			else if (mediaType.contains("video")) {
				tableUri = Video.Media.INTERNAL_CONTENT_URI;
			}
			else if (mediaType.contains("audio")) {
				tableUri = Audio.Media.INTERNAL_CONTENT_URI;
			}

			deleteMediaRecord(tableUri, colName, inputPath);
		}
	}
	
	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	private void showUnsupportedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
        builder.setTitle(R.string.nospporttitle);
        builder.setMessage(R.string.nospport);
        builder.setPositiveButton(android.R.string.ok, new UnsupportedOkListener(this));
        builder.setNegativeButton(android.R.string.cancel, new UnsupportedCancelListener(this));
        builder.show();
	}
	
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * Sends the same arch and feature form fields as the update screen. If the entity cannot be
	 * encoded, the exception is swallowed and downloadTask stays null, so no download runs.
	 */
	final void startEngineDownload(){
		engineRequest = new HttpPost(ServerEndpoint.ENGINE.getUrl());
		List<NameValuePair> rendererParamPairs = new ArrayList<NameValuePair>(2);
		rendererParamPairs.add(new BasicNameValuePair("arch", processorType.name().toLowerCase(Locale.ENGLISH)));
		rendererParamPairs.add(new BasicNameValuePair("feature", processorType.getFeature().name().toLowerCase(Locale.ENGLISH)));

		File rendererArchive = new File(StoragePath.TEMP.getPath() + File.separator + "libRenderer.zip");
		String downloadingLabel = getResources().getString(R.string.downloading);
		String extractingLabel = getResources().getString(R.string.extractingFiles);
		try {
			engineRequest.setEntity(new UrlEncodedFormEntity(rendererParamPairs));
			downloadTask = new RendererDownloadTask(this, 
					rendererArchive, true, StoragePath.ENGINE.getPath() + File.separator, downloadingLabel, extractingLabel);
			downloadTask.execute(engineRequest);
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	/**
	 * Maps a picked URI to a file path. On KitKat and later, document URIs are handled by
	 * provider: external storage, downloads, then media. Plain content URIs are queried directly,
	 * and file URIs give their path. Queries can return null, and any case that matches nothing
	 * gives back the fixed string below instead of null.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private  String resolveFilePath(Uri uri) {
		final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		String selection = null;
		String[] selectionArgs = null;
		// Uri is different in versions after KITKAT (Android 4.4), we need to deal with different Uris.
		if (needToCheckUri && DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
			if (isExternalStorageUri(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// A docId such as "primary:DCIM/clip.mp4" resolves to the external storage
				// directory plus "/DCIM/clip.mp4"; any other volume type falls through to the last
				// return.
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("primary".equalsIgnoreCase(type)) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				// Only a numeric document id is a row of the downloads table; any other id falls
				// through to the last return.
				if (id.matches("\\d+")) {
					uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					return queryDataPath(uri, null, null);
				}
			} else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// A docId such as "video:17" queries the external video table with _id=17; if that
				// gives no path, the matching internal table is queried with the same id.
				final String[] split = docId.split(":");
				final String type = split[0];
				Uri contentUri = null;
				if ("image".equals(type)) {
					contentUri = Images.Media.EXTERNAL_CONTENT_URI;
				} 
				else if ("video".equals(type)) {
					contentUri = Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					contentUri = Audio.Media.EXTERNAL_CONTENT_URI;
				}
				selection = "_id=?";
				selectionArgs = new String[] {split[1]};
				String path = queryDataPath(contentUri, selection, selectionArgs);
				if (path==null || path.equals(null)) {
					if ("image".equals(type)) {
						contentUri = Images.Media.INTERNAL_CONTENT_URI;
					}
					else if ("video".equals(type)) {
						contentUri = Video.Media.INTERNAL_CONTENT_URI;
					}
					else if ("audio".equals(type)) {
						contentUri = Audio.Media.INTERNAL_CONTENT_URI;
					}
					path = queryDataPath(contentUri, selection, selectionArgs);
				}
				return path;
			}
		}
		else if ("content".equalsIgnoreCase(uri.getScheme())) {
			// A Google Photos URI returns its last path segment without any query; other content
			// URIs are queried for _data.
			return isGooglePhotosUri(uri) ? uri.getLastPathSegment() : queryDataPath(uri, null, null);
		}
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return "Check_getPath";
	}
	
	/**
	 * Opens a chooser to send a prefilled report that includes deviceInfo, then finishes this
	 * activity.
	 */
	final void sendUnsupportedReport(){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Extreme VFX is not supported.");
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Extreme VFX app is not supported on this device. \nPlease make it available.\n"+deviceInfo);
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.reportViaMail)));
		finish();
	}
	
	final void startRendererDetection(){
		new ProcessorDetectTask(this).execute(getApplicationContext());
	}
	
	/**
	 * CPU family codes 2 to 6 map straight to an arch and feature. Code 7 reads /proc/cpuinfo and
	 * sets ARMv5 with ARM, or ARMv6 with NO. Any other code, or code 7 with no matching line,
	 * leaves processorType as it was, which is NOTSUPPORTED on a fresh activity, and onCreate
	 * treats that as unsupported.
	 */
	private void detectProcessorArch() {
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
        else if (BinaryInstaller.cpuFamily()==5) {
			processorType = CpuArch.ARMV7;
			processorType.setFeature(CpuFeature.VFPV3);
		}
        else if (BinaryInstaller.cpuFamily()==6) {
			processorType = CpuArch.ARMV6;
			processorType.setFeature(CpuFeature.VFP);
		}
        else if (BinaryInstaller.cpuFamily()==7) {  
	        final String file="/proc/cpuinfo";
	        File cpuinfo = new File(file);
	        
	        if(cpuinfo.exists()) {     	        	
	        	try {
					BufferedReader br = new BufferedReader( new FileReader(new File(file)) );
					for( String line = br.readLine(); line != null; line = br.readLine() ){
						if (line.startsWith("Processor") && line.contains("ARM") && (line.contains("(v5") || line.contains("ARMv5") || line.contains("ARM9"))){
							processorType = CpuArch.ARMV5;
		        			processorType.setFeature(CpuFeature.ARM);
						}
						else if(line.startsWith("Processor") && line.contains("ARM") && (line.contains("(v6") || line.contains("ARMv6"))){
							processorType = CpuArch.ARMV6;
		        			processorType.setFeature(CpuFeature.NO);
						}
					}
					br.close();
				} catch (IOException e) {
					Logger.log(launchLogTag, e.toString());
				}
	        }
        }
	}
	
	final void openVideoDetail(){
		startActivity(new Intent(LaunchActivity.this,VideoDetailActivity.class));
	}
	
	/**
	 * Cannot be cancelled; OK runs LaunchNetworkErrorListener.
	 */
	final void showNetworkError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
        builder.setTitle(R.string.errortitle);
        builder.setMessage(R.string.net_error);
        builder.setPositiveButton(android.R.string.ok, new LaunchNetworkErrorListener(this));
        builder.show();
	}
	
	/**
	 * Cannot be cancelled; OK runs LaunchNoSpaceErrorListener.
	 */
	final void showNoSpaceError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
        builder.setTitle(R.string.errortitle);
        builder.setMessage(R.string.noSpaceError);
        builder.setPositiveButton(android.R.string.ok, new LaunchNoSpaceErrorListener(this));
        builder.show();
	}
	
    /**
     * Cannot be cancelled; OK runs NoNetworkListener.
     */
    private void showNoNetworkDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
        builder.setTitle(R.string.actnettitle);
        builder.setMessage(R.string.actnet);
        builder.setPositiveButton(android.R.string.ok, new NoNetworkListener(this));
        builder.show();
    }

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = 
			 (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return null != activeNetworkInfo && activeNetworkInfo.isConnected();
	}

	/**
	 * Handles only successful results for the VIDEO and RECORD request codes, which come from
	 * onSelectVideoClick and onRecordVideoClick.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode!=ProcessType.VIDEO.getCode() && requestCode!=ProcessType.RECORD.getCode()) {
			return;
		}
		Uri selectedFileUri = data.getData();
		String inputPath = resolveFilePath(selectedFileUri);
		// A record that gives no path is told apart as a file that doesn't exist.
		if (inputPath == null) {
			Toast.makeText(getApplicationContext(), R.string.fileNotExist, Toast.LENGTH_LONG).show();
			return;
		}

		// A resolved path can still point nowhere, for example the fixed string from
		// resolveFilePath or the record of a deleted file.
		File in = new File(inputPath);
		if (!in.exists()) {
			// Removes the stale media record of the missing file before telling the user.
			updateMediaStore(inputPath, "video");
			Toast.makeText(getApplicationContext(), R.string.fileNotExist, Toast.LENGTH_LONG).show();
			return;
		}

		// From here on, the renamed path is used, because the MediaProcess below is built from it.
		inputPath = sanitizeAndScanFile(inputPath, "video");

		// Stored in MainApp before the task starts.
		MainApp.mediaProcess = new MediaProcess(this, inputPath, selectedFileUri);
		new MediaProcessTask(this).execute();
	}

	public void onAppGalleryClick(View view){
		startActivity(new Intent(LaunchActivity.this,AppGalleryActivity.class));
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		
		AdRegistration.setAppKey(getResources().getString(R.string.appKeyAmazon));
		adLayout = (AdLayout) findViewById(R.id.adview);
		adLayout.loadAd();
		
		// With readAgain set to false, defaults are applied only if they have not been applied
		// before, so user settings are kept.
		PreferenceManager.setDefaultValues(this, R.xml.setting_activity, false);
		
		MainApp.initialize();
		Logger.checkSize();
		// Installation has three paths: an existing engine library goes straight to renderer
		// detection; with no network, a dialog is shown and nothing else runs; otherwise the
		// processor is detected here.
		if (!BinaryInstaller.isInstalled(getApplicationContext())) {
			if (BinaryInstaller.hasEngineLibrary()) {
				startRendererDetection();
			}
			else {
				if (!isNetworkAvailable()) {
					showNoNetworkDialog();
					return;
				}
				detectProcessorArch();
				// An unsupported arch or an unsupported feature is enough to show the unsupported
				// dialog.
				if(processorType==CpuArch.NOTSUPPORTED || processorType.getFeature()==CpuFeature.NOTSUPPORTED)
					showUnsupportedDialog();
				else
					showDownloadDialog();
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// engineRequest is always set whenever downloadTask is, so it can be aborted here;
		// keepRunning is cleared as well as the task being cancelled.
		if(downloadTask!=null){
			engineRequest.abort();
			downloadTask.keepRunning = false;
			downloadTask.cancel(true);
		}
	}
	
	
	public void onEffectMarketClick(View view){
		startActivity(new Intent(LaunchActivity.this,EffectMarketActivity.class));
	}
	
	/**
	 * Either a rear or a front camera is enough; the result comes back to onActivityResult under
	 * the RECORD code.
	 */
	public void onRecordVideoClick(View view) {
		PackageManager pm = getPackageManager();
	    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
	    	Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	    	startActivityForResult(takeVideoIntent, ProcessType.RECORD.getCode());
	    }
	    else
	    	Toast.makeText(this, R.string.noCameraFound, Toast.LENGTH_SHORT).show();
	}
	
	public void onSelectVideoClick(View view) {
		String chooseTitle = getResources().getString(R.string.selectVideoVia);
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, chooseTitle), ProcessType.VIDEO.getCode());
	}
	
	public void onSettingsClick(View view){
		startActivity(new Intent(LaunchActivity.this,SettingActivity.class));
	}
}

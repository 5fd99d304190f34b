package com.ixmetor.extremevfx;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.helper.EffectBuilder;
import com.ixmetor.extremevfx.helper.MediaProcess;
import com.ixmetor.extremevfx.model.Logger;
import com.ixmetor.extremevfx.util.EffectDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: holds the clip being edited, the effects placed over it and the local effect
 * database, and knows the folders and the server the app works with.
 */
public class MainApp extends Application {

	/**
	 * Set in onCreate; getAppContext and everything built on it fail if called before then.
	 */
	public static MainApp instance;

	/**
	 * The clip picked or recorded on the launch screen.
	 */
	public static MediaProcess mediaProcess;

	/**
	 * The effects placed over the clip, in render order.
	 */
	public static ArrayList<EffectBuilder> effectBuilders = new ArrayList<EffectBuilder>();

	private static EffectDatabase database;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MainApp getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Creates the storage folders the engine, the market, the log and the gallery use.
	 */
	public static void initialize() {
		for (StoragePath path : StoragePath.values()) {
			// mkdirs returns false both when a folder exists and when it can't be made. The result
			// is ignored, so a failure only shows later.
			new File(path.getPath()).mkdirs();
		}
	}

	public static String getBaseUrl() {
		return getAppContext().getString(R.string.baseUrl);
	}

	/**
	 * Called from worker threads when the server can't be reached or answers with an error.
	 */
	public static void onNetworkError() {
		Logger.log("MainApp", "network error");
		// A toast must be shown on the main thread, so it is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getAppContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Synchronized so that two threads can't each create a database.
	 */
	public static synchronized EffectDatabase getDatabase() {
		if (database == null) {
			database = new EffectDatabase(getAppContext());
		}
		return database;
	}

	public ArrayList getEffects() {
		return getDatabase().getEffects();
	}

	public void addEffect(String[] effect) {
		getDatabase().insertEffect(effect);
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public static String getPreviewPath(String source) {
		// Only the file name is used, so "/a/clip.mp4" and "/b/clip.mp4" share the same TEMP
		// preview path, "clip.mp4.preview.jpg".
		return StoragePath.TEMP.getPath() + File.separator + new File(source).getName() + ".preview.jpg";
	}

	public static String getCachePath(String source) {
		return StoragePath.TEMP.getPath() + File.separator + new File(source).getName() + ".cache";
	}

	/**
	 * A path in the output folder, without extension, that no rendered video uses yet.
	 */
	public static String buildOutputPath(String name) {
		String path = StoragePath.OUTPUT.getPath() + File.separator + name + "_vfx";
		String output = path;
		// Both extensions are checked. Name "clip" gives "clip_vfx", then "clip_vfx1",
		// "clip_vfx2", with the number joined directly.
		for (int i = 1; new File(output + ".mp4").exists() || new File(output + ".3gp").exists(); i++) {
			output = path + i;
		}
		return output;
	}
}

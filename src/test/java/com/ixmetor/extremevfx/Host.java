package com.ixmetor.extremevfx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.ffmpegsupport.BinaryInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketServer;

/**
 * The host side of the tests: what Android and the machine do around the app. It starts the
 * stand-in server where the app's base URL points, resets the device to a new install, runs the
 * main looper and takes pictures and texts of the screen.
 */
final class Host {

	/**
	 * One server for the whole run; every setUp calls startServer, but it starts only once.
	 */
	private static MarketServer server;

	static File nativeFile(String name) {
		return new File(System.getProperty("native.dir"), name);
	}

	static void startServer() throws Exception {
		if (server == null) {
			// The port comes from the app's base URL, so the app's requests reach this server.
			int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseUrl)).getPort();
			server = new MarketServer(new File(System.getProperty("catalogue.dir")), nativeFile("libRenderer.so"), port);
			// Another test run on this machine may hold the port for a while
			for (int i = 0; ; i++) {
				try {
					server.start();
					break;
				} catch (java.net.BindException e) {
					// At most 120 retries 1 s apart, about two minutes, then the BindException
					// fails the run.
					if (i == 120) {
						throw e;
					}
					Thread.sleep(1000);
				}
			}
		}
	}

	/**
	 * The app's folders, installed engine and local effects are gone, as on a new install.
	 */
	static void newInstall() throws Exception {
		// The app starts in a new process: the statics that keep paths of an earlier start go
		for (String field : new String[] { "ffmpegsupport.BinaryInstaller.installedLibrary",
				"ffmpegsupport.BinaryInstaller.engineLibrary", "ffmpegsupport.FFmpegController.binaryFile",
				"helper.MediaProcess.rendererLib", "MainApp.database" }) {
			// Names are "package.Class.field" under com.ixmetor.extremevfx; the last dot splits
			// the class from the field.
			int dot = field.lastIndexOf('.');
			java.lang.reflect.Field cache = Class.forName("com.ixmetor.extremevfx." + field.substring(0, dot))
					.getDeclaredField(field.substring(dot + 1));
			cache.setAccessible(true);
			// A null target works only for static fields.
			cache.set(null, null);
		}
		delete(new File(StoragePath.OUTPUT.getPath()));
		delete(RuntimeEnvironment.getApplication().getDir("libs", 0));
		// MainApp.database was cleared above, so this initializes anew; then the effects table is
		// emptied.
		MainApp.initialize();
		MainApp.getDatabase().getWritableDatabase().delete("effects", null, null);
	}

	static void installEngine() throws Exception {
		newInstall();
		copy(nativeFile("libRenderer.so"), new File(StoragePath.ENGINE.getPath(), "libRenderer.so"));
		BinaryInstaller.install(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs Debian's ffmpeg or ffprobe; returns what it printed.
	 */
	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe can't stall ffmpeg; stderr is merged
		// into it.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new AssertionError(output);
		}
		return output;
	}

	/**
	 * A test clip: a moving pattern, with a tone when withSound.
	 */
	static File clip(String name, String size, int seconds, boolean withSound) throws Exception {
		File file = new File(android.os.Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		String video = "testsrc=size=" + size + ":rate=25:duration=" + seconds;
		// Files named .3gp take h263, others mpeg4; the tone is mono aac.
		if (withSound) {
			run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", "sine=duration=" + seconds,
					"-c:v", name.endsWith(".3gp") ? "h263" : "mpeg4", "-c:a", "aac", "-ac", "1", file.getPath());
		} else {
			run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video, "-c:v", name.endsWith(".3gp") ? "h263" : "mpeg4", file.getPath());
		}
		return file;
	}

	static void copy(File from, File to) {
		try {
			to.getParentFile().mkdirs();
			// Overwrites a file from an earlier test. The IOException becomes an AssertionError
			// that fails the test.
			java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static void delete(File file) {
		// listFiles is null for a plain file or a missing path, so both are handled; a failed
		// delete is ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Runs the main looper until background tasks have posted their results, or the condition holds.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 s. The sleep lets background threads work and idle
		// delivers what they posted. Nothing fails here if the condition never holds; the caller's
		// assertion does.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs what was posted along with the condition becoming true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * The texts the screen shows: the activity's, then those of the dialog over it.
	 */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden views and everything in them are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Draws what the screen shows, the activity with the dialog over it, into a PNG file.
	 */
	static void picture(Activity activity, File file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(screen, canvas, width, height, 0);
		if (dialog() != null) {
			// Half-transparent black dims the activity under the dialog.
			canvas.drawColor(Color.argb(128, 0, 0, 0));
			View window = dialog().getWindow().getDecorView();
			// The dialog is 9/10 of the width with 1/20 margin on the left: on 1080 px, 972 px
			// wide at 54.
			draw(window, canvas, width * 9 / 10, height, width / 20);
		}
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void draw(View view, Canvas canvas, int width, int height, int left) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, left == 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		canvas.save();
		// Centres the view vertically: (height - measured height) / 2.
		canvas.translate(left, (height - view.getMeasuredHeight()) / 2f);
		view.draw(canvas);
		canvas.restore();
	}
}

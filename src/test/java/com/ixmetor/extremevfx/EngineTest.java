/*
 * Drives the engine's life cycle through real activities under Robolectric. setUp starts the
 * server once and resets the device to a new install, so each test begins with a first start. Each
 * test then works the launch, settings or engine update screen by clicking dialog buttons and
 * idling the main looper until background downloads post their results. It checks files on disk,
 * the installed version, toasts, dialog texts and the HTTP request an activity built. The system
 * property standin.cpuFamily sets the CPU the app sees, and tearDown clears it.
 */
package com.ixmetor.extremevfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixmetor.extremevfx.constants.ServerEndpoint;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.ffmpegsupport.BinaryInstaller;
import com.ixmetor.extremevfx.helper.DownloadTask;
import com.ixmetor.extremevfx.helper.TaskResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The engine: first-start download and install, the engine update screen, settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * The message the app shows for a refused transfer. Three tests look for it among the screen
	 * texts.
	 */
	private static final String NETWORK_ERROR = "A network error occurred. Please try again later.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The server starts only once, because Host keeps it in a static. newInstall then removes
		// folders, the installed library and local effects.
		Host.startServer();
		Host.newInstall();
	}

	@After
	public void tearDown() {
		// Clearing the property here, not in the tests, keeps a family set by a failing test out
		// of the next one.
		System.clearProperty("standin.cpuFamily");
	}

	/**
	 * Clicks a button of the dialog that shows now, then idles the main looper so the click's
	 * handler runs. With no dialog showing, Host.dialog() returns null and the cast call throws.
	 */
	private static void click(int button) {
		((AlertDialog) Host.dialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An installed engine whose version can't be read, so it differs from the server's.
	 */
	private void installOldEngine() throws Exception {
		Host.installEngine();
		// Overwrites the library that installEngine just installed, so the app finds an engine
		// whose contents are three bytes.
		new FileWriter(new File(app.getDir("libs", 0), "libRenderer.so")).append("old").close();
	}

	private LaunchActivity launch() throws Exception {
		// setup() runs create, start and resume. A waitFor on an always-true condition skips its
		// sleep loop and only idles the main looper once.
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(() -> true);
		return activity;
	}

	/**
	 * Returns the exception text instead of throwing, so a waitFor polling this keeps going while
	 * the file can't be read.
	 */
	private static String permissions(Path file) {
		try {
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
		} catch (IOException e) {
			return e.toString();
		}
	}

	@Test
	public void firstStartDownloadsExtractsAndInstallsTheEngine() throws Exception {
		LaunchActivity activity = launch();
		assertTrue(Host.texts(activity).contains("Download renderer"));
		// The first start offers the download, and the positive button starts it.
		click(AlertDialog.BUTTON_POSITIVE);
		// waitFor gives up after 300 rounds of 50 ms even if the condition never holds. The
		// asserts after it are what fail the test.
		Host.waitFor(() -> BinaryInstaller.isInstalled(app) && Host.dialog() == null);

		// After install, the zip stays in the temp folder and the extracted library stays in the
		// engine folder.
		assertTrue(new File(StoragePath.TEMP.getPath(), "libRenderer.zip").exists());
		assertTrue(new File(StoragePath.ENGINE.getPath(), "libRenderer.so").exists());
		// The progress dialog keeps its last message and value after it is dismissed: extraction
		// ends at 100.
		assertEquals("Extracting files", shadowOf(activity.progressDialog).getMessage().toString());
		assertEquals(100, activity.progressDialog.getProgress());
		assertEquals("1.1", BinaryInstaller.getInstalledVersion(app));
		// Only the app may write or run the installed library
		Path installed = new File(app.getDir("libs", 0), "libRenderer.so").toPath();
		// The mode is polled before it is asserted, like the other results that background work
		// produces.
		Host.waitFor(() -> permissions(installed).equals("rwx------"));
		assertEquals("rwx------", permissions(installed));

		// A second start, with the engine installed, shows no dialog.
		launch();
		assertNull(Host.dialog());
	}

	@Test
	public void extractedEngineIsInstalledWithoutDownload() throws Exception {
		// An extracted library already in the engine folder is installed from there, so no zip is
		// fetched.
		Host.copy(Host.nativeFile("libRenderer.so"), new File(StoragePath.ENGINE.getPath(), "libRenderer.so"));
		launch();
		Host.waitFor(() -> BinaryInstaller.isInstalled(app) && Host.dialog() == null);
		assertTrue(BinaryInstaller.isInstalled(app));
		assertFalse(new File(StoragePath.TEMP.getPath(), "libRenderer.zip").exists());
	}

	@Test
	public void firstStartDialogsWithoutNetworkCancelOrUnsupportedCpuCloseTheApp() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the active network to restore it later. Setting null makes the device look
		// offline.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LaunchActivity activity = launch();
		assertTrue(Host.texts(activity).contains("Please activate a network connection."));
		click(AlertDialog.BUTTON_POSITIVE);
		// OK on the no-network dialog closes the app.
		assertTrue(activity.isFinishing());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// With the network back, the download prompt shows again, and its negative button also
		// closes the app.
		activity = launch();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		// Family 0 brings the unsupported-device dialog, and its negative button closes the app.
		System.setProperty("standin.cpuFamily", "0");
		activity = launch();
		assertTrue(Host.texts(activity).contains("Device not supported"));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = launch();
		// The positive button on that dialog starts a chooser, which carries the mail intent in
		// EXTRA_INTENT. The app closes as well.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("not supported on this device"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedTransferAndFailedExtractionShowTheirErrors() throws Exception {
		// The server has no engine for MIPS
		System.setProperty("standin.cpuFamily", "2");
		LaunchActivity activity = launch();
		click(AlertDialog.BUTTON_POSITIVE);
		// The network error dialog appears once the refused download ends. Its OK button closes
		// the app.
		Host.waitFor(() -> Host.texts(activity).contains(NETWORK_ERROR));
		assertTrue(Host.texts(activity).contains(NETWORK_ERROR));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// A file where the engine folder should be keeps the archive from being extracted
		System.clearProperty("standin.cpuFamily");
		Host.delete(new File(StoragePath.ENGINE.getPath()));
		// FileWriter creates an empty file at the folder's path after the recursive delete removed
		// the folder.
		new FileWriter(StoragePath.ENGINE.getPath()).close();
		LaunchActivity second = launch();
		click(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> Host.texts(second).contains("The files could not be extracted. Please free some storage space."));
		assertTrue(Host.texts(second).contains("The files could not be extracted. Please free some storage space."));
		assertFalse(BinaryInstaller.isInstalled(app));
		// newInstall deletes only the output and libs folders, so this file would stay in later
		// tests if it were not removed here.
		new File(StoragePath.ENGINE.getPath()).delete();
	}

	@Test
	public void settingsHoldRenderQualityAndOpenTheEngineUpdate() throws Exception {
		LaunchActivity launcher = launch();
		// The handler is called with a null view. The intent it starts is then used to build the
		// settings screen.
		launcher.onSettingsClick(null);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

		ListPreference quality = (ListPreference) settings.findPreference(app.getString(R.string.qualityKey));
		// Quality offers two values and defaults to "0". Setting "1" writes it to the default
		// shared preferences under qualityKey.
		assertEquals(Arrays.asList("0", "1"), Arrays.asList(quality.getEntryValues()));
		assertEquals("0", quality.getValue());
		quality.setValue("1");
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.qualityKey), "0"));

		// The item at position 1 of the preference list opens the engine update screen.
		settings.getListView().performItemClick(null, 1, 0);
		assertEquals(FFmpegUpdateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateScreenClosesWhenTheEngineIsUpToDate() throws Exception {
		// installEngine copies the same library the server was started with, so the versions
		// match. The screen closes with a toast.
		Host.installEngine();
		FFmpegUpdateActivity activity = Robolectric.buildActivity(FFmpegUpdateActivity.class).setup().get();
		Host.waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals("The engine is up to date.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateScreenShowsAndInstallsAnotherEngineVersion() throws Exception {
		// The unreadable version differs from the server's 1.1, so the screen shows 1.1 and its
		// feature text.
		installOldEngine();
		FFmpegUpdateActivity activity = Robolectric.buildActivity(FFmpegUpdateActivity.class).setup().get();
		Host.waitFor(() -> activity.versionInfoView.getText().length() > 0);
		assertEquals("1.1", activity.versionInfoView.getText().toString());
		assertTrue(activity.featureDetailsView.getText().toString().contains("Faster rendering"));

		activity.findViewById(R.id.download).performClick();
		boolean unzipping = false;
		// Polls for up to 500 rounds of 10 ms, running main-looper tasks one at a time until the
		// screen finishes.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			// One task at a time, to see the screen between the progress updates
			while (!activity.isFinishing() && !shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				// finishOnBack turning false marks extraction. Back is pressed then and must not
				// close the screen.
				if (!activity.finishOnBack) {
					unzipping = true;
					activity.onBackPressed();
					assertFalse(activity.isFinishing());
				}
			}
		}
		// The loop must have caught the extraction phase at least once before the screen closed
		// with its toast.
		assertTrue(unzipping);
		assertTrue(activity.isFinishing());
		assertEquals("The engine was updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("1.1", BinaryInstaller.getInstalledVersion(app));
	}

	@Test
	public void updateScreenWithoutNetworkOrEngineForTheCpuEnds() throws Exception {
		Host.installEngine();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Offline, the update screen finishes at once with a toast instead of a dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		FFmpegUpdateActivity offline = Robolectric.buildActivity(FFmpegUpdateActivity.class).setup().get();
		assertTrue(offline.isFinishing());
		assertEquals("Please activate a network connection.", ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// installOldEngine runs newInstall again, so the engine is freshly installed before its
		// contents are overwritten.
		installOldEngine();
		// Family 2 asks for a mips engine, which the server refuses. The download ends in the
		// network error dialog, and OK closes the screen.
		System.setProperty("standin.cpuFamily", "2");
		FFmpegUpdateActivity activity = Robolectric.buildActivity(FFmpegUpdateActivity.class).setup().get();
		Host.waitFor(() -> activity.versionInfoView.getText().length() > 0);
		activity.findViewById(R.id.download).performClick();
		Host.waitFor(() -> Host.dialog() != null);
		assertTrue(Host.texts(activity).contains(NETWORK_ERROR));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Runs a DownloadTask directly and blocks on get() for its result. The archive is saved as
	 * download.zip in folder and extracted into the same folder, whose path is passed with a
	 * trailing separator.
	 */
	private static TaskResult download(HttpPost request, File folder) throws Exception {
		File archive = new File(folder, "download.zip");
		return (TaskResult) new DownloadTask(archive, true, folder.getPath() + File.separator).execute(request).get();
	}

	private static HttpPost engineRequest(String arch, String feature) throws Exception {
		// The engine request is a form-encoded POST with two fields, arch and feature.
		HttpPost request = new HttpPost(ServerEndpoint.ENGINE.getUrl());
		request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
				new BasicNameValuePair("arch", arch), new BasicNameValuePair("feature", feature))));
		return request;
	}

	@Test
	public void downloadTaskTellsRefusedTransferBrokenZipAndSuccessApart() throws Exception {
		File folder = new File(StoragePath.TEMP.getPath(), "rules");
		// A mips request is refused, which gives NETWORK. The effect list downloads but won't
		// unzip, which gives UNZIP.
		assertEquals(TaskResult.NETWORK, download(engineRequest("mips", "proc32"), folder));
		// The effect list is no zip archive
		assertEquals(TaskResult.UNZIP, download(new HttpPost(ServerEndpoint.EFFECTLIST.getUrl()), folder));
		// armv7 with neon succeeds, and the extracted library has the same length as the one the
		// server was started with.
		assertEquals(TaskResult.NONE, download(engineRequest("armv7", "neon"), folder));
		assertEquals(Host.nativeFile("libRenderer.so").length(), new File(folder, "libRenderer.so").length());
	}

	private static String postedCpu(HttpPost request) throws Exception {
		// A request without a body reads as "none". Otherwise the form body reads as, for example,
		// arch=armv7&feature=neon.
		return request.getEntity() == null ? "none" : EntityUtils.toString(request.getEntity());
	}

	@Test
	public void cpuFamilyDecidesThePostedArchAndFeature() throws Exception {
		// Each pair is a CPU family and the form body expected on the launch screen. For example,
		// 4 gives arch=armv7&feature=neon and 6 gives arch=armv6&feature=vfp.
		String[][] launchCases = { { "2", "arch=mips&feature=proc32" }, { "3", "arch=x86intel&feature=atom" },
				{ "4", "arch=armv7&feature=neon" }, { "5", "arch=armv7&feature=vfpv3" }, { "6", "arch=armv6&feature=vfp" } };
		for (String[] cpu : launchCases) {
			// newInstall makes each case a first start, and the controller is kept so the activity
			// can be destroyed before the next case.
			Host.newInstall();
			System.setProperty("standin.cpuFamily", cpu[0]);
			ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
			click(AlertDialog.BUTTON_POSITIVE);
			// engineRequest is read right after the click, while the download may still be
			// running.
			assertEquals(cpu[1], postedCpu(controller.get().engineRequest));
			// The download goes on to its end: installed, or refused for a CPU the server has no engine for
			Host.waitFor(() -> Host.dialog() == null || Host.texts(controller.get()).contains(NETWORK_ERROR));
			controller.destroy();
		}

		// The update screen reads /proc/cpuinfo first; this machine's has no "Processor" line
		String[][] updateCases = { { "2", "arch=mips&feature=proc32" }, { "3", "arch=x86intel&feature=atom" },
				{ "4", "arch=armv7&feature=neon" }, { "5", "none" } };
		// The update screen's request is read through reflection, after setAccessible, right after
		// the download click.
		java.lang.reflect.Field engineRequest = FFmpegUpdateActivity.class.getDeclaredField("engineRequest");
		engineRequest.setAccessible(true);
		for (String[] cpu : updateCases) {
			installOldEngine();
			System.setProperty("standin.cpuFamily", cpu[0]);
			ActivityController<FFmpegUpdateActivity> controller = Robolectric.buildActivity(FFmpegUpdateActivity.class).setup();
			Host.waitFor(() -> controller.get().versionInfoView.getText().length() > 0);
			controller.get().findViewById(R.id.download).performClick();
			HttpPost request = (HttpPost) engineRequest.get(controller.get());
			assertEquals(cpu[1], postedCpu(request));
			// For family 5 no body was posted, so the wait ends at once. Other cases wait until
			// the screen closes or a dialog shows.
			Host.waitFor(() -> request.getEntity() == null || controller.get().isFinishing() || Host.dialog() != null);
			controller.destroy();
		}
	}
}

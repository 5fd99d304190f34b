/*
 * Robolectric test that starts the launch activity as a fresh install with the local server
 * running, saves a screenshot and checks the texts shown on the first screen.
 */
package com.ixmetor.extremevfx;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as a user first opens it. Saves target/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void newInstallShowsLaunchScreenUnderEngineDownloadDialog() throws Exception {
		Host.startServer();
		Host.newInstall();
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(() -> true);

		Host.picture(activity, new File("target/start.png"));
		List<String> texts = Host.texts(activity);
		System.out.println("Screen texts: " + texts);
		for (String text : new String[] { "Select video", "Record video", "Gallery", "Market", "Settings", "Download renderer" }) {
			// The message is the expected text, so a failure names which text was missing.
			assertTrue(text, texts.contains(text));
		}
	}
}

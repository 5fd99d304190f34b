package com.ixmetor.extremevfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.ffmpegsupport.FFmpegCommand;
import com.ixmetor.extremevfx.helper.MediaProcess;
import com.ixmetor.extremevfx.model.FfmpegJob;
import com.ixmetor.extremevfx.processor.MyVideoProcessor;
import com.ixmetor.extremevfx.util.Md5Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Render: the editor's list is queued, run in the service through the native stand-in and
 * Debian's ffmpeg, shown on the progress screen and in notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ProgressDisplayActivity progressScreen;

	@Before
	public void setUp() throws Exception {
		Host.installEngine();
		// The effects the market saved and downloaded: code, name, image, video, loop, length, MD5
		for (String[] effect : new String[][] { { "EVFX101", "Ember Burst", "ember_burst", "yes" },
				{ "EVFX102", "Frost Flash", "frost_flash", "no" } }) {
			File video = new File(System.getProperty("catalogue.dir"), "videos/" + effect[2] + ".mp4");
			Host.copy(video, new File(StoragePath.SPVDO.getPath(), video.getName()));
			Host.copy(new File(System.getProperty("catalogue.dir"), "images/" + effect[2] + ".png"),
					new File(StoragePath.SPIMG.getPath(), effect[2] + ".png"));
			MainApp.getInstance().addEffect(new String[] { effect[0], effect[1], effect[2] + ".png", video.getName(),
					effect[3], "2", Md5Utils.computeMd5(video) });
		}
	}

	private VideoDetailActivity openEditor(File clip) throws Exception {
		MainApp.mediaProcess = new MediaProcess(app, clip.getPath(), Uri.fromFile(clip));
		MainApp.mediaProcess.probe();
		return Robolectric.buildActivity(VideoDetailActivity.class).setup().get();
	}

	/**
	 * Chooses the effect at this place of the picker, as the user does, and adds it.
	 */
	private static void addEffect(VideoDetailActivity editor, int index, int startMs, boolean flip) throws Exception {
		editor.onChooseEffectClick(null);
		AlertDialog picker = (AlertDialog) Host.dialog();
		// Picks the list entry at this index; the positive button confirms it.
		picker.getListView().performItemClick(null, index, 0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		editor.startTimeBar.setProgress(startMs);
		if (flip) {
			editor.findViewById(R.id.flip).performClick();
		}
		editor.onAddEffectClick(null);
	}

	/**
	 * Render on the editor; the progress screen and the service start as Android starts them,
	 * and the job runs to its end.
	 */
	private FfmpegJob render(VideoDetailActivity editor) throws Exception {
		editor.onRenderClick(null);
		// Taken before the service runs, since the queue is null once every job has run.
		FfmpegJob job = (FfmpegJob) FFmpegCommand.getPendingJobs().get(0);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(ProgressDisplayActivity.class.getName(), screen.getComponent().getClassName());
		progressScreen = Robolectric.buildActivity(ProgressDisplayActivity.class, screen).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MyVideoProcessor.class, service).create().startCommand(0, 1);
		waitForService();
		return job;
	}

	/**
	 * The service has run every job when the queue is gone.
	 */
	private static void waitForService() throws Exception {
		Host.waitFor(() -> FFmpegCommand.getPendingJobs() == null);
	}

	private static String probe(String path) throws Exception {
		return Host.run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type", "-of", "csv=p=0", path);
	}

	/**
	 * The newest job's row of the progress screen; rows are made anew as jobs start and end.
	 */
	private View progressRow() {
		LinearLayout jobs = (LinearLayout) progressScreen.findViewById(R.id.jobList);
		// The last child is the newest job's row.
		return jobs.getChildAt(jobs.getChildCount() - 1);
	}

	private ProgressBar progressBar() {
		return (ProgressBar) progressRow().findViewById(R.id.renderProgress);
	}

	private String progressText(int id) {
		return ((TextView) progressRow().findViewById(id)).getText().toString();
	}

	@Test
	public void renderOverlaysALoopingAndAPlayOnceEffect() throws Exception {
		// With quality "1" the command is expected to hold -qscale.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.qualityKey), "1").commit();
		VideoDetailActivity editor = openEditor(Host.clip("holiday.mp4", "320x240", 5, true));
		addEffect(editor, 0, 0, false);
		addEffect(editor, 1, 1500, true);
		FfmpegJob job = render(editor);

		assertTrue(job.command.contains("-qscale"));
		String graph = (String) job.command.get(job.command.indexOf("-filter_complex") + 1);
		assertTrue(graph.contains("concat=n=3:v=1:a=0"));
		assertTrue(graph.contains("trim=1.5"));
		assertTrue(graph.contains("hflip"));
		assertFalse(job.failed);
		assertTrue(job.outputPath.startsWith(StoragePath.OUTPUT.getPath()) && job.outputPath.endsWith("holiday_vfx.mp4"));
		String streams = probe(job.outputPath);
		assertTrue(streams, streams.contains("video") && streams.contains("audio"));
		// The duration is the last line of the output. Searching from length - 2 skips the
		// trailing newline, so "video\naudio\n5.02\n" gives 5.02.
		assertEquals(5.0, Double.parseDouble(streams.substring(streams.lastIndexOf('\n', streams.length() - 2) + 1).trim()), 0.3);

		// The progress screen shows the job done, with its title and result text
		assertEquals("Extreme VFX", progressText(R.id.titleText));
		assertEquals("Task complete", progressText(R.id.contentText));
		assertEquals(100, progressBar().getProgress());

		// The finished notification opens the player on the output
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent player = null;
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			// The notification whose saved intent has "videoname". If several have it, the last
			// one wins.
			if (notification.contentIntent != null && shadowOf(notification.contentIntent).getSavedIntent().hasExtra("videoname")) {
				player = shadowOf(notification.contentIntent).getSavedIntent();
			}
		}
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(job.outputPath, player.getStringExtra("videoname"));
	}

	@Test
	public void everyGraphShapeOfTheBuilderRunsInFfmpeg() throws Exception {
		// A looping effect over a clip without sound, as several copies, in a .3gp clip
		VideoDetailActivity editor = openEditor(Host.clip("street.3gp", "176x144", 7, false));
		addEffect(editor, 0, 0, true);
		FfmpegJob loop = render(editor);
		assertTrue(((String) loop.command.get(loop.command.indexOf("-filter_complex") + 1)).contains("asplit=4"));
		assertFalse(loop.failed);
		assertTrue(loop.outputPath.endsWith(".3gp"));
		assertTrue(probe(loop.outputPath).contains("audio"));

		// An effect that plays once from its start time, over a clip without sound
		editor = openEditor(Host.clip("quiet.mp4", "320x240", 4, false));
		addEffect(editor, 1, 2000, false);
		FfmpegJob once = render(editor);
		// Silent audio of 2.0 s, the 2000 ms start time, for a clip without sound.
		assertTrue(((String) once.command.get(once.command.indexOf("-filter_complex") + 1)).contains("aevalsrc=0:d=2.0"));
		assertFalse(once.failed);
		assertTrue(probe(once.outputPath).contains("audio"));

		// An effect that plays once from the start, over a clip with sound that outlasts it
		editor = openEditor(Host.clip("party.mp4", "320x240", 5, true));
		addEffect(editor, 1, 0, false);
		FfmpegJob mixed = render(editor);
		assertFalse(mixed.failed);
		String sound = Host.run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=duration", "-of", "csv=p=0", mixed.outputPath);
		// The sound lasts as long as the 5 s clip, not the shorter effect.
		assertEquals(5.0, Double.parseDouble(sound.trim()), 0.3);
	}

	@Test
	public void cancelledAndFailedJobsEndAsTheCodeSays() throws Exception {
		// A 120 s clip keeps the job running long enough to cancel it partway.
		VideoDetailActivity editor = openEditor(Host.clip("long.mp4", "640x480", 120, true));
		addEffect(editor, 1, 1000, false);
		editor.onRenderClick(null);
		FfmpegJob job = (FfmpegJob) FFmpegCommand.getPendingJobs().get(0);
		progressScreen = Robolectric.buildActivity(ProgressDisplayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Robolectric.buildService(MyVideoProcessor.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Host.waitFor(() -> progressBar().getProgress() > 0);
		assertTrue(progressBar().getProgress() > 0 && progressBar().getProgress() < 100);
		progressScreen.onCancelClick(null);
		waitForService();
		assertTrue(job.failed);
		assertEquals("Cancelled by user", job.lastText);
		assertEquals("Cancelled by user", progressText(R.id.contentText));
		assertFalse(new File(job.outputPath).exists());

		// An effect whose video is gone makes ffmpeg fail
		editor = openEditor(Host.clip("short.mp4", "320x240", 2, true));
		addEffect(editor, 0, 0, false);
		// The video is deleted after the effect is added, so the command names a missing file.
		new File(StoragePath.SPVDO.getPath(), "ember_burst.mp4").delete();
		FfmpegJob failed = render(editor);
		assertTrue(failed.failed);
		assertEquals("An error occurred", failed.lastText);
		assertFalse(new File(failed.outputPath).exists());
	}
}

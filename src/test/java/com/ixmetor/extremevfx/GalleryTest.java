/*
 * Exercises the video gallery and the player the way a user reaches them. Clips are made with the
 * ffmpeg command in the output folder, and Robolectric's media shadows are given their size,
 * length and frame. The gallery is opened by clicking Gallery on the launch screen, then its rows
 * and thumbnails are read back from the list. The player is driven by clicking buttons found by
 * their text, and the main looper is idled for simulated time. Each test first installs the engine
 * through Host.
 */
package com.ixmetor.extremevfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.util.DiskLruCache;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The gallery of rendered videos and the player, as a user opens them from the launch screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private static File output(String name) {
		return new File(StoragePath.OUTPUT.getPath(), name);
	}

	/** A 1 s 80x60 clip made with Debian's ffmpeg in the app's output folder. */
	private static File clip(String name) throws Exception {
		File file = output(name);
		// Makes ten frames of a test pattern, 10 per second for 1 s. -y overwrites the file. When
		// ffmpeg fails, Host.run puts its output into the AssertionError.
		Host.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=80x60:rate=10", "-t", "1", "-pix_fmt", "yuv420p", file.getPath());
		return file;
	}

	/** The device's decoder knows the clip: its size, length and middle frame, all of one colour. */
	private static Bitmap decodable(File clip, int color) {
		String path = clip.getPath();
		// The shadow retriever answers only for this exact path: width 80, height 60 and 1000 ms.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		Bitmap frame = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		// The frame is registered at 500000 µs, the middle of the 1000 ms clip.
		ShadowMediaMetadataRetriever.addFrame(path, 500000L, frame);
		return frame;
	}

	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains text, and the first one found
		// is clicked. get(0) fails when none matches, and checkedPerformClick fails on a disabled
		// or hidden view.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(shadowOf(found.get(0)).checkedPerformClick());
	}

	/** Presses Gallery on the launch screen and waits until the thumbnails are made. */
	private static ActivityController<AppGalleryActivity> openGallery() throws Exception {
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		click(launch, "Gallery");
		Intent intent = shadowOf(launch).getNextStartedActivity();
		ActivityController<AppGalleryActivity> gallery = Robolectric.buildActivity(AppGalleryActivity.class, intent).setup();
		// loadTask stays null until the gallery starts loading. Waiting until it stops running
		// means the thumbnails are set.
		Host.waitFor(() -> gallery.get().loadTask != null && !gallery.get().loadTask.running);
		return gallery;
	}

	/** Each row as the screen shows it: "name size". */
	private static List<String> rows(AppGalleryActivity gallery) {
		ListView list = (ListView) gallery.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		// Only the rows the list has laid out as children are read, which covers the few videos
		// these tests make.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.videoName)).getText() + " " + ((TextView) row.findViewById(R.id.videoSize)).getText());
		}
		return rows;
	}

	private static Bitmap thumbnail(AppGalleryActivity gallery, int row) {
		ListView list = (ListView) gallery.findViewById(R.id.list);
		ImageView image = (ImageView) list.getChildAt(row).findViewById(R.id.videoThumb);
		// Throws ClassCastException when the image holds something other than a BitmapDrawable.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static ActivityController<VideoPlayerActivity> openPlayer(File video) {
		// The shadow player reports 2000 ms for this path, with a 100 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 100));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("videoname", video.getPath());
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		// Idling 100 ms lets the preparation delay pass, so the player is prepared before the test
		// uses it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return player;
	}

	@Test
	public void galleryButtonListsRenderedVideoWithItsThumbnailAndTapOpensPlayer() throws Exception {
		Host.installEngine();
		File clip = clip("ember_render.mp4");
		Bitmap frame = decodable(clip, Color.RED);

		AppGalleryActivity gallery = openGallery().get();

		// The size text is the length divided by 1024 with integer division, so 50000 bytes would
		// read 48KB.
		assertEquals(Arrays.asList("ember_render.mp4 " + (clip.length() / 1024) + "KB"), rows(gallery));
		assertTrue(thumbnail(gallery, 0).sameAs(frame));
		ListView list = (ListView) gallery.findViewById(R.id.list);
		// Tapping the row starts the player, with the clip's full path under the "videoname"
		// extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(clip.getPath(), started.getStringExtra("videoname"));
	}

	@Test
	public void listsOnlyMp4And3gpInNameOrderWithSizeTextAndIconWhenNoFrame() throws Exception {
		Host.installEngine();
		// a.3gp is a copy of a catalogue video. The other files are empty ones stretched to a set
		// length.
		Host.copy(new File(System.getProperty("catalogue.dir"), "videos/ember_burst.mp4"), output("a.3gp"));
		for (Object[] file : new Object[][] { { "c.MP4", 5000000L }, { "B.mp4", 1023L }, { "notes.txt", 4096L }, { "clip.avi", 4096L } }) {
			RandomAccessFile data = new RandomAccessFile(output((String) file[0]), "rw");
			data.setLength((Long) file[1]);
			data.close();
		}
		// A directory named like a video must not be listed.
		output("folder.mp4").mkdir();

		AppGalleryActivity gallery = openGallery().get();

		// 46069 bytes are 44KB; 5,000,000 bytes are 4882KB, then 4MB; under 1KB no size is computed
		assertEquals(Arrays.asList("a.3gp 44KB", "B.mp4 ", "c.MP4 4MB"), rows(gallery));
		// No frame was registered for these paths, so each row shows the app's video icon.
		Bitmap icon = BitmapFactory.decodeResource(gallery.getResources(), R.drawable.video_icon_light);
		for (int row = 0; row < 3; row++) {
			assertTrue(thumbnail(gallery, row).sameAs(icon));
		}
	}

	@Test
	public void missingVideoFolderListsNoVideos() throws Exception {
		Host.installEngine();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		click(launch, "Gallery");
		// The output folder is removed after the launch screen and before the gallery starts, so
		// the gallery finds no folder.
		Host.delete(new File(StoragePath.OUTPUT.getPath()));
		AppGalleryActivity gallery = Robolectric.buildActivity(AppGalleryActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		// videoFiles stays null until the listing is done.
		Host.waitFor(() -> gallery.videoFiles != null);
		assertTrue(gallery.videoFiles.isEmpty());
		assertTrue(rows(gallery).isEmpty());
	}

	@Test
	public void thumbnailIsReadFromDiskCacheOnNextVisit() throws Exception {
		Host.installEngine();
		File clip = clip("frost_render.mp4");
		decodable(clip, Color.RED);
		// The gallery is closed fully, through pause, stop and destroy. The single file in
		// videoIcons is the cached thumbnail.
		openGallery().pause().stop().destroy();
		File cache = DiskLruCache.getCacheFile("videoIcons");
		assertEquals(1, cache.list().length);

		// the decoder no longer gives the frame: what shows now comes from the cache
		ShadowMediaMetadataRetriever.reset();
		AppGalleryActivity gallery = openGallery().get();

		// The centre pixel (40, 30) is checked against ranges, red above 200 and green and blue
		// below 60, instead of an exact match. Its hex value goes into the failure message.
		int pixel = thumbnail(gallery, 0).getPixel(40, 30);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
	}

	@Test
	public void playerPlaysPausesSeeksStopsAndDeletesTheVideo() throws Exception {
		Host.installEngine();
		File video = clip("neon_render.mp4");
		ActivityController<VideoPlayerActivity> controller = openPlayer(video);
		VideoPlayerActivity player = controller.get();
		// The 2000 ms length shows as 00:02 and becomes the seek bar's maximum.
		assertEquals("00:02", player.durationView.getText().toString());
		assertEquals(2000, player.seekBar.getMax());

		click(player, "Play / Pause");
		// 1200 ms of looper time plays past the first second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		// the player's own thread moves the seek bar, which shows the time
		Host.waitFor(() -> "00:01".equals(player.currentTimeView.getText().toString()));
		assertEquals("00:01", player.currentTimeView.getText().toString());
		assertTrue(player.mediaPlayer.isPlaying());
		// Delete is disabled while the video plays and enabled again on pause.
		assertFalse(player.deleteButton.isEnabled());
		click(player, "Play / Pause");
		assertFalse(player.mediaPlayer.isPlaying());
		assertTrue(player.deleteButton.isEnabled());

		// the user drags the seek bar to three quarters: 1.5 s
		float x = player.seekBar.getPaddingLeft() + (player.seekBar.getWidth() - player.seekBar.getPaddingLeft() - player.seekBar.getPaddingRight()) * 0.75f;
		long now = SystemClock.uptimeMillis();
		player.seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		player.seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		int position = player.mediaPlayer.getCurrentPosition();
		assertTrue(position + "", position >= 1500 && position < 1600);
		assertFalse(player.mediaPlayer.isPlaying());

		click(player, "Stop");
		shadowOf(Looper.getMainLooper()).idle();
		// Stop returns the player to position 0 and the time view to 00:00.
		assertEquals(0, player.mediaPlayer.getCurrentPosition());
		assertEquals("00:00", player.currentTimeView.getText().toString());

		click(player, "Delete");
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.exists());
		assertTrue(player.isFinishing());
		controller.destroy();
	}

	@Test
	public void cancellingDeleteAfterTheVideoEndsKeepsTheFile() throws Exception {
		Host.installEngine();
		File video = clip("kept.mp4");
		ActivityController<VideoPlayerActivity> controller = openPlayer(video);
		VideoPlayerActivity player = controller.get();

		click(player, "Play / Pause");
		// 2500 ms runs past the 2000 ms end, so playback has stopped on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertFalse(player.mediaPlayer.isPlaying());
		// the end enables delete again: a disabled button would not take the click
		click(player, "Delete");
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The negative button closes the dialog and keeps both the file and the screen.
		assertNull(Host.dialog());
		assertTrue(video.exists());
		assertFalse(player.isFinishing());
		controller.destroy();
	}
}

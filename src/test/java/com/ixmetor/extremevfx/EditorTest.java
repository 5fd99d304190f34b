/*
 * Robolectric tests of the path from the launch screen into the editor and on to the renderer.
 * Fixtures include a fake media store provider, clips made through Host.clip with a green first
 * frame registered, and effects copied from the catalogue directory and registered through
 * MainApp.addEffect. openEditor feeds a picked clip to the launch activity and builds the editor
 * from the intent that activity starts. The pick, click and touch helpers drive the UI and flush
 * the main looper, so posted work has run before each assertion. Assertions read shared MainApp
 * state: mediaProcess, effectBuilders and the pending FFmpeg jobs.
 */
package com.ixmetor.extremevfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.extremevfx.constants.ProcessType;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.ffmpegsupport.FFmpegCommand;
import com.ixmetor.extremevfx.helper.EffectBuilder;
import com.ixmetor.extremevfx.helper.MediaProcess;
import com.ixmetor.extremevfx.processor.MyVideoProcessor;
import com.ixmetor.extremevfx.views.SpecialEffect;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The editor: a clip picked or recorded on the launch screen is probed, effects from the market are
 * placed over a frame of it, ordered and handed to the renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h1000dp")
public class EditorTest {

	/**
	 * Gives string resources, the shadow package manager, sent broadcasts and started services to
	 * the tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// JUnit runs this before every test, so no test depends on another test having called
		// installEngine.
		Host.installEngine();
	}

	/**
	 * The device's media store: one video record per file path, the row number its id.
	 */
	public static class MediaRows extends ContentProvider {
		/**
		 * The list index is the record id. A deleted record is set to null instead of removed, so
		 * later ids keep their rows.
		 */
		final List<String> paths = new ArrayList<String>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { paths.get(Integer.parseInt(uri.getLastPathSegment())) });
			return cursor;
		}
		public int delete(Uri uri, String where, String[] args) {
			// Only the external video URI with the exact "_data=?" selection and a known path
			// deletes; anything else reports 0 rows.
			int row = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) && "_data=?".equals(where) ? paths.indexOf(args[0]) : -1;
			if (row >= 0) {
				paths.set(row, null);
			}
			return row >= 0 ? 1 : 0;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * A 2 s 320x240 clip with sound made by the machine's ffmpeg; its first frame is plain green.
	 */
	private static File clip(String name) throws Exception {
		File file = Host.clip("DCIM/" + name, "320x240", 2, true);
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GREEN);
		// The frame is registered under the path with '[', ']' and ';' turned into '_', so a
		// renamed clip still yields it; "beach [1];x.mp4" becomes "beach _1__x.mp4".
		ShadowMediaMetadataRetriever.addFrame(file.getPath().replaceAll("[\\[\\];]", "_"), 0, frame);
		return file;
	}

	/**
	 * An effect as the market leaves it: its row in the local database, its picture and video
	 * downloaded; its password is the MD5 of the video named.
	 */
	private static void effect(String code, String name, String loop, String md5Of) throws Exception {
		// "Frost Flash" becomes "frost_flash", the base name of both the catalogue files and the
		// stored copies.
		String file = name.toLowerCase().replace(' ', '_');
		File server = new File(System.getProperty("catalogue.dir"));
		Host.copy(new File(server, "images/" + file + ".png"), new File(StoragePath.SPIMG.getPath(), file + ".png"));
		Host.copy(new File(server, "videos/" + file + ".mp4"), new File(StoragePath.SPVDO.getPath(), file + ".mp4"));
		// The stored hash is taken from the md5Of video, not from this effect's own video, so
		// naming another clip makes the effect fail its check.
		MainApp.getInstance().addEffect(new String[] { code, name, file + ".png", file + ".mp4", loop, "2", md5(md5Of) });
	}

	private static String md5(String file) throws Exception {
		byte[] video = Files.readAllBytes(new File(System.getProperty("catalogue.dir"), "videos/" + file + ".mp4").toPath());
		// Signum 1 reads the digest as unsigned, and %032x pads leading zeros so the result is
		// always 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(video)));
	}

	private static void idle() {
		// Runs every task now queued on the main looper, so work posted by a click has finished
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, String text) {
		// Matches the exact button text among touchable views and clicks the first match; if none
		// matches it throws.
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
				view.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static void touch(View view, int action, int x, int y) {
		// Coordinates are in the view's own space because the event is dispatched straight to that
		// view; the event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The time the balloon popup shows, null when it is not showing.
	 */
	private static String balloon(Activity activity) {
		// The last view added to the window manager is the newest window, which is the popup when
		// it shows; if that window has no timeTxt, null is returned.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		TextView time = (TextView) windows.get(windows.size() - 1).findViewById(R.id.timeTxt);
		return time == null ? null : time.getText().toString();
	}

	private static LaunchActivity launch() throws Exception {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		idle();
		return launch;
	}

	/**
	 * The editor opened for a picked clip, drawn once as Android draws a new screen.
	 */
	private VideoDetailActivity openEditor() throws Exception {
		LaunchActivity launch = launch();
		// Calling onActivityResult directly skips the chooser and hands the clip over as if it had
		// been picked.
		launch.onActivityResult(ProcessType.VIDEO.getCode(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip("clip.mp4"))));
		Host.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
		// The editor is built from the intent the launch activity started, so it gets that
		// intent's data and extras.
		VideoDetailActivity editor = Robolectric.buildActivity(VideoDetailActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		Host.waitFor(() -> true);
		Host.picture(editor, new File("target/editor.png"));
		return editor;
	}

	private static List<CharSequence> pick(VideoDetailActivity editor, String name) {
		click(editor, "Choose effect");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(picker).getItems());
		// An unknown name leaves the dialog open and just returns the offered items, which is how
		// tests check an empty or filtered list.
		if (items.contains(name)) {
			shadowOf(picker).clickOnItem(items.indexOf(name));
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		return items;
	}

	@Test
	public void selectVideoProbesTheClipAndOpensTheEditor() throws Exception {
		// The brackets and semicolon make the app rename the file before probing it.
		File clip = clip("beach [1];x.mp4");
		File sane = new File(clip.getParentFile(), "beach _1__x.mp4");
		MediaRows media = Robolectric.setupContentProvider(MediaRows.class, "media");
		media.paths.add(clip.getPath());
		LaunchActivity launch = launch();

		click(launch, "Select video");
		ShadowActivity.IntentForResult chooser = shadowOf(launch).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(ProcessType.VIDEO.getCode(), chooser.requestCode);
		// The chooser is also recorded as a started activity; consuming it here leaves the editor
		// as the next one.
		assertEquals(chooser.intent, shadowOf(launch).getNextStartedActivity());
		shadowOf(launch).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/0")));
		Host.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);

		assertEquals(VideoDetailActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// Renamed without '[', ']' and ';', rescanned, and the old name's record dropped
		assertTrue(sane.exists());
		// The first broadcast carries the renamed file's URI.
		assertEquals(Uri.fromFile(sane), shadowOf(app).getBroadcastIntents().get(0).getData());
		assertNull(media.paths.get(0));
		MediaProcess probed = MainApp.mediaProcess;
		assertEquals(sane.getPath(), probed.getSourcePath());
		assertEquals(2f, probed.getDuration(), 0.05f);
		// The expected string is width x height, frame rate, sample aspect, display aspect and
		// audio stream index.
		assertEquals("320x240 25.0 1/1 4/3 sound 0", probed.getWidth() + "x" + probed.getHeight() + " " + probed.getFrameRate() + " "
				+ probed.getSar() + " " + probed.getDar() + " sound " + probed.getAudioStream());
	}

	@Test
	public void recordVideoNeedsACameraAndForgetsAClipThatIsGone() throws Exception {
		File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/VID_0001.mp4");
		MediaRows media = Robolectric.setupContentProvider(MediaRows.class, "media");
		media.paths.add(gone.getPath());
		LaunchActivity launch = launch();
		ShadowPackageManager device = shadowOf(app.getPackageManager());
		device.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		// With both camera features off the app only shows a toast; turning the front camera back
		// on is enough to record.
		device.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		click(launch, "Record video");
		assertEquals(app.getString(R.string.noCameraFound), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launch).getNextStartedActivity());

		device.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		click(launch, "Record video");
		ShadowActivity.IntentForResult camera = shadowOf(launch).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		assertEquals(ProcessType.RECORD.getCode(), camera.requestCode);
		// Drops the capture intent from the started list so the final assertNull sees only what
		// follows.
		shadowOf(launch).getNextStartedActivity();
		// The camera returns a file that does not exist, so the app shows fileNotExist and removes
		// the file's media record.
		shadowOf(launch).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		idle();

		assertEquals(app.getString(R.string.fileNotExist), ShadowToast.getTextOfLatestToast());
		assertNull(media.paths.get(0));
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void pickedVideoWithoutAPathIsToldNotToExist() throws Exception {
		MediaRows media = Robolectric.setupContentProvider(MediaRows.class, "media");
		media.paths.add(null);
		ProviderInfo downloads = new ProviderInfo();
		downloads.authority = "com.android.providers.downloads.documents";
		downloads.packageName = "com.android.providers.downloads";
		downloads.name = "DownloadStorageProvider";
		ShadowPackageManager device = shadowOf(app.getPackageManager());
		device.addOrUpdateProvider(downloads);
		// The provider and its intent filter let DocumentsContract treat the downloads URI below
		// as a document URI.
		device.addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		LaunchActivity launch = launch();
		// A media record with no path, and a downloaded file whose document id is not a number
		for (Uri picked : new Uri[] { Uri.parse("content://media/external/video/media/0"),
				DocumentsContract.buildDocumentUri(downloads.authority, "raw:/sdcard/Download/clip.mp4") }) {
			// The count is taken for each URI, so each pick must show exactly one toast.
			int shown = ShadowToast.shownToastCount();
			launch.onActivityResult(ProcessType.VIDEO.getCode(), Activity.RESULT_OK, new Intent().setData(picked));
			idle();
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.fileNotExist), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(launch).getNextStartedActivity());
		}
	}

	@Test
	public void editorPlacesEffectsOverTheClipFrameAndRendersThem() throws Exception {
		effect("EVFX101", "Ember Burst", "yes", "ember_burst");
		effect("EVFX102", "Frost Flash", "no", "frost_flash");
		VideoDetailActivity editor = openEditor();
		Bitmap frame = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.framePreview)).getDrawable()).getBitmap();
		int green = frame.getPixel(160, 120);
		// Loose bounds allow for small colour shifts in the preview while still requiring plain
		// green.
		assertTrue(Color.green(green) > 240 && Color.red(green) < 16 && Color.blue(green) < 16);

		// The picked effect's picture fills the box
		pick(editor, "Frost Flash");
		// The bitmap is the box view's 640x480 size, so (320, 240) is its centre.
		Bitmap box = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		editor.effectBox.draw(new Canvas(box));
		assertEquals(BitmapFactory.decodeFile(StoragePath.SPIMG.getPath() + "/frost_flash.png").getPixel(48, 48), box.getPixel(320, 240));

		// A play-once effect starts where the seek bar is left; the balloon shows the time meanwhile
		SeekBar bar = editor.startTimeBar;
		assertEquals(View.VISIBLE, bar.getVisibility());
		idle();
		// The track is the bar width without padding. A quarter of it on the 2 s clip is 0.5 s and
		// half is 1.0 s, the two balloon times.
		int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + track / 4, 10);
		assertEquals("0:00.5", balloon(editor));
		touch(bar, MotionEvent.ACTION_MOVE, bar.getPaddingLeft() + track / 2, 10);
		assertEquals("0:01.0", balloon(editor));
		touch(bar, MotionEvent.ACTION_UP, bar.getPaddingLeft() + track / 2, 10);
		assertNull(balloon(editor));
		click(editor, "Flip");
		click(editor, "Add");

		// A looping effect runs the whole clip
		pick(editor, "Ember Burst");
		// A looping effect hides the start-time bar.
		assertEquals(View.GONE, bar.getVisibility());
		click(editor, "Add");

		List<String> texts = Host.texts(editor);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1 : ", "2 : ", "Ember Burst (LOOP)")));
		EffectBuilder once = MainApp.effectBuilders.get(0);
		assertTrue(once.mInfo == MainApp.mediaProcess && once.hflipEnabled && !once.loopEnabled);
		// trimStartMs 1000 is the seek bar left at half of the 2 s clip.
		assertEquals("Frost Flash Frost Flash 1000", once.movieInfo.label + " " + once.effectLabel + " " + once.trimStartMs);
		EffectBuilder loop = MainApp.effectBuilders.get(1);
		assertTrue(loop.loopEnabled && loop.trimStartMs == 0);

		click(editor, "Render");
		// One Render press queues exactly one job, starts MyVideoProcessor and closes the editor.
		assertEquals(1, FFmpegCommand.getPendingJobs().size());
		assertEquals(MyVideoProcessor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void boxPointsAreReportedInClipPixels() throws Exception {
		effect("EVFX102", "Frost Flash", "no", "frost_flash");
		VideoDetailActivity editor = openEditor();
		pick(editor, "Frost Flash");
		// The box first covers the whole 640x480 view: the whole 320x240 clip
		assertEquals(new Point(0, 0), editor.boxStart);
		assertEquals(new Point(320, 240), editor.boxEnd);

		// Resized by its corner sizer to 316x216 view pixels
		touch(editor.effectBox, MotionEvent.ACTION_DOWN, 620, 460);
		touch(editor.effectBox, MotionEvent.ACTION_MOVE, 300, 200);
		touch(editor.effectBox, MotionEvent.ACTION_UP, 300, 200);
		// 316x216 view pixels halve to 158x108 clip pixels.
		assertEquals(new Point(158, 108), editor.boxEnd);
		// Moved past the bottom right corner, it stops at the clip's edges
		touch(editor.effectBox, MotionEvent.ACTION_DOWN, 100, 100);
		touch(editor.effectBox, MotionEvent.ACTION_MOVE, 630, 470);
		touch(editor.effectBox, MotionEvent.ACTION_UP, 630, 470);
		click(editor, "Add");

		// The box is clamped so its end stays at the clip corner: its start is 320 - 158 = 162 and
		// 240 - 108 = 132.
		assertEquals(new Point(162, 132), MainApp.effectBuilders.get(0).overlayPosition);
		assertEquals(new Point(320, 240), MainApp.effectBuilders.get(0).overlayEnd);

		// A box made in code draws its first box as the laid-out one does
		SpecialEffect box = new SpecialEffect(editor);
		box.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		assertEquals(new Point(0, 0), box.getStart());
	}

	@Test
	public void pickerOffersOnlyDownloadedEffectsWhoseVideoPassesItsMd5() throws Exception {
		VideoDetailActivity editor = openEditor();
		// With no effects registered the picker offers nothing, and a toast points to the market.
		assertTrue(pick(editor, "Ember Burst").isEmpty());
		assertEquals(app.getString(R.string.getEffectsInMarket), ShadowToast.getTextOfLatestToast());

		effect("EVFX101", "Ember Burst", "yes", "ember_burst");
		// Frost Flash is given Ember Burst's hash, so its own video fails the check, and Neon Wave
		// has no files copied; only Ember Burst remains.
		effect("EVFX102", "Frost Flash", "no", "ember_burst");
		// Owned but not downloaded
		MainApp.getInstance().addEffect(new String[] { "EVFX201", "Neon Wave", "neon_wave.png", "neon_wave.mp4", "yes", "2", md5("neon_wave") });
		assertEquals(Arrays.asList("Ember Burst"), pick(editor, "Ember Burst"));
		assertEquals("Ember Burst", editor.selectedEffect.label);
	}

	@Test
	public void draggingARowMovesItsEffectToTheDroppedPlace() throws Exception {
		effect("EVFX102", "Frost Flash", "no", "frost_flash");
		VideoDetailActivity editor = openEditor();
		pick(editor, "Frost Flash");
		// Twelve rows are more than fit, so the last row starts off screen.
		for (int i = 0; i < 12; i++) {
			click(editor, "Add");
		}
		List<EffectBuilder> order = new ArrayList<EffectBuilder>(MainApp.effectBuilders);
		ListView list = (ListView) editor.findViewById(R.id.effectOrder);
		assertTrue(list.getLastVisiblePosition() < 11);

		// A long press picks up the fourth row; held at the bottom edge the list scrolls to its end
		View row = list.getChildAt(3);
		int y = row.getTop() + row.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		// Holding the touch for one second passes the long-press timeout, so the row is picked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(list, MotionEvent.ACTION_MOVE, 100, y + 10);
		idle();
		// The finger is held at the bottom edge. Each of the 100 frames advances the clock 16 ms
		// and runs one task, so the timed scrolling steps run until row 11 shows.
		touch(list, MotionEvent.ACTION_MOVE, 100, list.getHeight() - 2);
		for (int frame = 0; frame < 100; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(11, list.getLastVisiblePosition());
		touch(list, MotionEvent.ACTION_UP, 100, list.getHeight() - 2);
		idle();

		// The expected order moves the fourth effect to index 11, the last of the twelve, where
		// the row was dropped.
		order.add(11, order.remove(3));
		assertEquals(order, MainApp.effectBuilders);
	}
}

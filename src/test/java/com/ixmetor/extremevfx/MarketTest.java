/*
 * Drives the effect market and the effect page through Robolectric against a local HTTP relay that
 * logs every request and forwards it to a MarketServer. The relay binds the port named in the
 * app's baseUrl string, so the app's requests reach it unchanged. The static flags serverError,
 * ignoreRange and imageParts, set by a test before it acts, decide how the relay answers. setUp
 * starts the relay and server while server is still null, and before each test it resets those
 * flags and the request log. Tests then open activities, wait on the main looper through
 * Host.waitFor, and check texts, progress bars, saved effects and files under the StoragePath
 * folders.
 */
package com.ixmetor.extremevfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ixmetor.extremevfx.constants.ConfigKey;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.util.StringCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MarketServer;

/**
 * The effect market and the effect page, opened from the launch screen. The app's port holds a
 * relay to the stand-in server that sends answers 1 KB every 10 ms (images half by half when the
 * test lets it), so progress can be watched and a download paused, and that can fail with 500.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/**
	 * Null until the first setUp starts it, so it also marks that the relay is already listening;
	 * later setUps reuse both.
	 */
	private static MarketServer server;
	/**
	 * Each entry is the path, a space, the request body as UTF-8 and, when a Range header came, a
	 * space and that header, e.g. "/downloadVideo.php vdoname=ember_burst.mp4 bytes=1234-"; tests
	 * compare entries as exact strings. It is synchronized because relay pool threads append while
	 * the test thread reads and clears it.
	 */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile, like the two flags below, because the test thread writes it and relay threads read
	 * it.
	 */
	private static volatile boolean serverError;
	/**
	 * When non-null, each downloadimage.php answer is sent in two halves, each waiting for one
	 * permit; when null, every answer goes out in 1 KB steps.
	 */
	private static volatile Semaphore imageParts;
	/**
	 * When true the app's Range header is not passed on, so the server answers with the whole body
	 * even to a resume request.
	 */
	private static volatile boolean ignoreRange;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			// The relay must sit on the exact port of the app's baseUrl, because the app's
			// requests go there unchanged.
			int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseUrl)).getPort();
			// Bound to loopback only; a backlog of 0 lets HttpServer use the system default.
			HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			// A cached pool lets each request run on its own thread, so one paced or half-held
			// answer does not hold back the others.
			relay.setExecutor(Executors.newCachedThreadPool());
			relay.createContext("/", MarketTest::relay);
			relay.start();
			// The catalogue folder comes from the catalogue.dir system property, which must be set
			// when the tests run.
			server = new MarketServer(new File(System.getProperty("catalogue.dir")), Host.nativeFile("libRenderer.so"), 0);
			server.start();
		}
		// Resets all per-test state, since the relay and server outlive each test.
		serverError = false;
		ignoreRange = false;
		imageParts = null;
		requests.clear();
		Host.installEngine();
	}

	private static void relay(HttpExchange exchange) throws IOException {
		byte[] form = exchange.getRequestBody().readAllBytes();
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Logged before the serverError check, so refused requests still show up in the log.
		requests.add(exchange.getRequestURI().getPath() + " " + new String(form, StandardCharsets.UTF_8) + (range == null ? "" : " " + range));
		if (serverError) {
			// A length of -1 sends the headers with no body at all.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		// Forwards the same path and query string to the server's own port.
		HttpURLConnection to = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + exchange.getRequestURI()).openConnection();
		// Writing the form body below makes HttpURLConnection send a POST.
		to.setDoOutput(true);
		if (range != null && !ignoreRange) {
			to.setRequestProperty("Range", range);
		}
		to.getOutputStream().write(form);
		int status = to.getResponseCode();
		// For 400 and above the body is read from the error stream, so the app gets the server's
		// error body with the same status.
		byte[] answer = (status < 400 ? to.getInputStream() : to.getErrorStream()).readAllBytes();
		// The full length is known first, so Content-Length is set even though the body is paced
		// out afterwards.
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (imageParts != null && exchange.getRequestURI().getPath().equals("/downloadimage.php")) {
				for (int half = 0; half < 2; half++) {
					// If no permit comes within 10 seconds, the half is sent anyway, so a test
					// that never releases cannot hang the relay.
					imageParts.tryAcquire(10, TimeUnit.SECONDS);
					// For 1001 bytes, half 0 writes 500 bytes from offset 0, and half 1 writes
					// from offset 500 a length of 500 plus 1, so the odd byte goes into the second
					// half.
					out.write(answer, half * answer.length / 2, answer.length / 2 + half * (answer.length % 2));
					out.flush();
				}
				return;
			}
			// One 1 KB chunk every 10 ms, so a 10 KB answer takes about 100 ms and a download can
			// be paused part way.
			for (int i = 0; i < answer.length; i += 1024) {
				out.write(answer, i, Math.min(1024, answer.length - i));
				out.flush();
				Thread.sleep(10);
			}
		} catch (IOException | InterruptedException e) {
			// the app stopped reading: a paused download
		}
	}

	@Test
	public void marketListsEveryEffectAndShowsEachThumbnailAfterItsProgressBar() throws Exception {
		// No permits at the start, so every image answer waits for the test to release its halves.
		imageParts = new Semaphore(0);
		EffectMarketActivity market = openMarket();
		ListView list = (ListView) market.findViewById(R.id.effects_list);
		Host.waitFor(() -> list.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			ProgressBar bar = (ProgressBar) list.getChildAt(i).findViewById(R.id.imgDnPg);
			ImageView thumbnail = (ImageView) list.getChildAt(i).findViewById(R.id.img);
			// The bar turns determinate once a download's progress is known, and its progress must
			// still be 0 then, since no bytes have been let through.
			Host.waitFor(() -> !bar.isIndeterminate());
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(0, bar.getProgress());
			imageParts.release();
			Host.waitFor(() -> bar.getProgress() > 0);
			// One released half gives about 50 percent; the 45 to 55 range allows for rounding.
			assertTrue("half the image gives " + bar.getProgress(), bar.getProgress() >= 45 && bar.getProgress() <= 55);
			// Until the second half arrives the thumbnail holds a drawable with no bitmap.
			assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
			imageParts.release();
			Host.waitFor(() -> bar.getVisibility() == View.GONE);
			assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		}
		assertEquals(List.of("Ad", "Ember Burst", "Free", "$0.0", "Frost Flash", "Free", "$0.0", "Neon Wave", "Paid", "$1.99", "Extreme VFX"), Host.texts(market));
		assertEquals(List.of("ember_burst.png", "frost_flash.png", "neon_wave.png"), List.of(new File(StoragePath.SPIMG.getPath()).list()).stream().sorted().toList());
	}

	@Test
	public void marketWithoutNetworkOrWithServerErrorShowsDialogWhoseOkCloses() throws Exception {
		// The original network is kept so it can be put back for the server error half of the
		// test.
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		EffectMarketActivity market = Robolectric.buildActivity(EffectMarketActivity.class).setup().get();
		assertTrue(Host.texts(market).containsAll(List.of("No network", "Please activate a network connection.")));
		ok();
		assertTrue(market.isFinishing());
		// With no network the market makes no request at all.
		assertTrue(requests.isEmpty());

		shadowOf(connectivity()).setActiveNetworkInfo(network);
		serverError = true;
		EffectMarketActivity failed = Robolectric.buildActivity(EffectMarketActivity.class).setup().get();
		Host.waitFor(() -> Host.dialog() != null && Host.texts(failed).contains("A network error occurred. Please try again later."));
		assertTrue(Host.texts(failed).contains("A network error occurred. Please try again later."));
		// After the 500 answer the effect list stays empty.
		assertTrue(failed.effects.isEmpty());
		ok();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void tappingARowOpensTheEffectPageWithItsDetails() throws Exception {
		EffectMarketActivity market = openMarket();
		Host.waitFor(() -> market.effects.size() == 3 && market.effects.stream().allMatch(e -> e.downloadState == 2));
		ListView list = (ListView) market.findViewById(R.id.effects_list);
		// Position 1 is the second row, which the market lists as Frost Flash, so the started
		// intent must carry EVFX102.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(market).getNextStartedActivity();
		assertEquals("EVFX102", intent.getStringExtra("effectCode"));
		EffectBuyActivity page = Robolectric.buildActivity(EffectBuyActivity.class, intent).setup().get();
		Host.waitFor(() -> page.effectInfo != null);
		Host.picture(page, new File("target/effect-page.png"));
		assertNotNull(page.billingService);
		assertNotNull(((ImageView) page.findViewById(R.id.imgPreview)).getDrawable());
		assertEquals(List.of("Ad", "Frost Flash", "Free", "$0.0", "Plays once", "Status: available", "Downloaded: no", "Download", "Extreme VFX"),
				Host.texts(page));
	}

	@Test
	public void freeEffectIsSavedOnceDownloadsAndAsksBeforeDownloadingAgain() throws Exception {
		// Opening the same page twice checks that the effect is stored only once.
		openPage("EVFX101");
		EffectBuyActivity page = openPage("EVFX101");
		assertEquals(1, saved("EVFX101"));
		assertTrue(Host.texts(page).contains("Status: available"));

		page.buyButton.performClick();
		assertEquals("Pause", page.buyButton.getText().toString());
		assertEquals(View.VISIBLE, page.progressBar.getVisibility());
		Host.waitFor(() -> page.downloadTask == null);
		assertDownloadedWhole(page, "ember_burst.mp4");

		page.buyButton.performClick();
		assertTrue(Host.texts(page).contains("This effect is already downloaded. Download it again?"));
		ok();
		assertEquals("Pause", page.buyButton.getText().toString());
		Host.waitFor(() -> page.downloadTask == null);
		assertDownloadedWhole(page, "ember_burst.mp4");
		// Both downloads send the same request with no Range, since the first one left no partial
		// file behind.
		assertEquals(2, Collections.frequency(requests, "/downloadVideo.php vdoname=ember_burst.mp4"));
	}

	@Test
	public void paidEffectShowsBuyAndTheRefusedPurchaseShowsTheErrorAndSavesNothing() throws Exception {
		EffectBuyActivity page = openPage("EVFX201");
		List<String> texts = Host.texts(page);
		assertTrue(texts.containsAll(List.of("Neon Wave", "Paid", "$1.99", "Plays in a loop", "Status: buy this effect to use it", "Buy")));
		assertFalse(texts.contains("Downloaded: no"));

		// The billing service answers the buy request with RESPONSE_CODE 3, which the page shows
		// as the network error dialog.
		page.buyButton.performClick();
		Host.waitFor(() -> Host.dialog() != null);
		assertTrue(Host.texts(page).contains("A network error occurred. Please try again later."));
		assertEquals(0, saved("EVFX201"));
		assertFalse(page.available);
		assertEquals("Buy", page.buyButton.getText().toString());
		ok();
		assertTrue(page.isFinishing());
		assertEquals(0, new File(StoragePath.SPVDO.getPath()).list().length);
	}

	@Test
	public void pausedAndResumedDownloadEndsWholeWithTheRightMd5() throws Exception {
		EffectBuyActivity page = openPage("EVFX101");
		File partial = new File(StoragePath.SPVDO.getPath(), "ember_burst.mp4.tmp");
		page.buyButton.performClick();
		// The first click starts the download; the second, once the bar reaches 50, pauses it.
		progressReaches(page, 50);
		page.buyButton.performClick();
		// The button stays disabled until the paused task ends and downloadTask turns null.
		assertFalse(page.buyButton.isEnabled());
		Host.waitFor(() -> page.downloadTask == null);
		long kept = partial.length();
		// The partial file must be at least half of 46069 bytes and less than 46069.
		assertTrue("kept " + kept, kept >= 46069 / 2 && kept < 46069);
		// The pause leaves only the .tmp file in the video folder.
		assertEquals(List.of(partial.getName()), List.of(partial.getParentFile().list()));
		assertTrue(Host.texts(page).containsAll(List.of("Downloaded: no", "Download")));

		page.buyButton.performClick();
		int shown = progressReaches(page, 1);
		// The resumed bar starts from the bytes on disk, so its first value can be no higher than
		// the share the partial file gives.
		assertTrue("resumed bar shows " + shown, shown <= partial.length() * 100 / 46069);
		Host.waitFor(() -> page.downloadTask == null);
		// The resume request asks for the bytes after the kept length.
		assertEquals("/downloadVideo.php vdoname=ember_burst.mp4 bytes=" + kept + "-", requests.get(requests.size() - 1));
		assertFalse(partial.exists());
		assertDownloadedWhole(page, "ember_burst.mp4");
	}

	@Test
	public void partialFileIsReplacedWhenTheServerSendsTheWholeVideo() throws Exception {
		EffectBuyActivity page = openPage("EVFX101");
		File partial = new File(StoragePath.SPVDO.getPath(), "ember_burst.mp4.tmp");
		partial.getParentFile().mkdirs();
		// A partial file of 1000 zero bytes, which the app offers to resume from.
		Files.write(partial.toPath(), new byte[1000]);
		// The server then sends the whole video, and the app must replace the partial file instead
		// of adding to it.
		ignoreRange = true;
		page.buyButton.performClick();
		Host.waitFor(() -> page.downloadTask == null);
		assertFalse(partial.exists());
		assertDownloadedWhole(page, "ember_burst.mp4");
	}

	@Test
	public void recycledRowShowsOnlyItsNewItemsProgress() throws Exception {
		// Without a network the market loads nothing, so its list holds only the items added
		// below.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		EffectMarketActivity market = Robolectric.buildActivity(EffectMarketActivity.class).setup().get();
		for (int i = 0; i < 2; i++) {
			EffectItem item = new EffectItem();
			item.downloadState = 1;
			item.type = "free";
			item.progressText = new EditText(market);
			market.effects.add(item);
		}
		// The row is built for item 0 and then reused for item 1, as a ListView recycles rows.
		View row = market.effectsAdapter.getView(0, null, null);
		market.effectsAdapter.getView(1, row, null);
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.imgDnPg);
		market.effects.get(0).progressText.setText("40");
		// A change to item 0's progress text must no longer move the reused row's bar.
		assertEquals(0, bar.getProgress());
		market.effects.get(1).progressText.setText("60");
		assertEquals(60, bar.getProgress());
	}

	private static int progressReaches(EffectBuyActivity page, int percent) throws InterruptedException {
		// Polls up to 5000 times, sleeping 1 ms and then running the main looper so that posted
		// progress updates take effect; it returns the bar's value even if the target was not
		// reached.
		for (int i = 0; i < 5000 && page.progressBar.getProgress() < percent; i++) {
			Thread.sleep(1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page.progressBar.getProgress();
	}

	@Test
	public void imageNameLeadingOutsideTheImageFolderIsSkipped() throws Exception {
		// With no network the market makes no requests, so the log holds only what downloadImages
		// asks for.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		EffectMarketActivity market = Robolectric.buildActivity(EffectMarketActivity.class).setup().get();
		for (String image : new String[] { "../../leak.png", "frost_flash.png" }) {
			EffectItem item = new EffectItem();
			item.imageName = image;
			item.progressText = new EditText(market);
			market.effects.add(item);
		}
		new ImageDownloadTask(market).downloadImages();
		// Only the second name is requested; the first, which climbs out of the image folder, is
		// skipped before any request.
		assertEquals(List.of("/downloadimage.php imgname=frost_flash.png"), requests);
		assertFalse(new File(StoragePath.SPIMG.getPath(), "../../leak.png").exists());
		assertNull(market.effects.get(0).thumbnail);
		assertNotNull(market.effects.get(1).thumbnail);
	}

	@Test
	public void paidEffectOwnedWithoutSignedPurchaseDataIsNotSaved() throws Exception {
		EffectBuyActivity page = openPage("EVFX201");
		// This billing service reports EVFX201 as owned, but with a null signature for its
		// purchase data.
		page.billingService = new IInAppBillingService.Stub() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
				owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("EVFX201");
				owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"EVFX201\"}");
				owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(null);
				return owned;
			}
		};
		// effectInfo is cleared so the wait below sees queryPurchases finish.
		page.effectInfo = null;
		page.queryPurchases();
		Host.waitFor(() -> page.effectInfo != null);
		assertTrue(Host.texts(page).containsAll(List.of("Status: buy this effect to use it", "Buy")));
		assertFalse(page.available);
		assertEquals(0, saved("EVFX201"));
	}

	@Test
	public void payloadCheckAcceptsOnlyTheEncodedUniqid() {
		// Only the UNIQID value encoded by StringCodec passes; the plain value, another encoded
		// string and an empty string all fail.
		assertTrue(EffectBuyActivity.isPayloadValid(StringCodec.encode(ConfigKey.UNIQID.getValue())));
		assertFalse(EffectBuyActivity.isPayloadValid(ConfigKey.UNIQID.getValue()));
		assertFalse(EffectBuyActivity.isPayloadValid(StringCodec.encode("exvfx-effect-purchase2")));
		assertFalse(EffectBuyActivity.isPayloadValid(""));
	}

	private static EffectMarketActivity openMarket() throws Exception {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Reaches the market as a user does, by clicking the launch screen's view whose text is
		// exactly "Market".
		assertTrue(click(launch.getWindow().getDecorView(), "Market"));
		return Robolectric.buildActivity(EffectMarketActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
	}

	private static EffectBuyActivity openPage(String code) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectBuyActivity.class).putExtra("effectCode", code);
		EffectBuyActivity page = Robolectric.buildActivity(EffectBuyActivity.class, intent).setup().get();
		// Returns only once the page has loaded its effect details.
		Host.waitFor(() -> page.effectInfo != null);
		return page;
	}

	private static long saved(String code) {
		// Counts the app's saved effects whose name field equals the code, so 0 means not saved
		// and 2 would mean saved twice.
		return ((List<?>) MainApp.getInstance().getEffects()).stream().filter(e -> ((EffectItem) e).name.equals(code)).count();
	}

	private static void assertDownloadedWhole(EffectBuyActivity page, String video) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(StoragePath.SPVDO.getPath(), video).toPath());
		// The page's password field must equal the lowercase hex MD5 of the saved video, so a
		// truncated or doubled file fails.
		assertEquals(page.effectInfo.getString("password"), HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)));
		assertTrue(Host.texts(page).containsAll(List.of("Downloaded: yes", "Download")));
		assertEquals(View.GONE, page.progressBar.getVisibility());
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void ok() {
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean click(View view, String text) {
		// Searches depth first and clicks the first TextView whose text matches exactly; the
		// result is performClick's, which is true when the view has a click listener.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}

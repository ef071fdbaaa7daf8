/*
 * Drives Apps against a local HTTP server started for each test, which serves byte arrays by path,
 * counts hits per path, records the ad-list query and can hold image requests until a future
 * completes. Each test writes an XML ad list, calls load, and waits until the view shows new boxes
 * while idling the Robolectric main looper. The assertions then inspect each box's ad view,
 * position, timers, downloads and installer intents. The cache directories under /sdcard are
 * emptied first, so downloaded files do not carry over from one test to the next.
 */
package com.sylelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	/**
	 * Maps a request path to its response body; a path with no entry gets a 404 with no body.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	/**
	 * Volatile because the server thread writes these and the test thread reads them.
	 */
	private volatile String query;
	/**
	 * Already complete by default, so image requests pass straight through; a test swaps in a
	 * pending future to delay them.
	 */
	private volatile CompletableFuture<Void> held = CompletableFuture.completedFuture(null);
	private HttpServer server;
	private String base;
	private Activity act;
	private Apps apps;

	@Before
	public void setUp() throws Exception {
		// Port 0 makes the system choose a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			if (path.endsWith(".jsp")) query = ex.getRequestURI().getQuery();
			// join blocks the server thread until the test completes held.
			if (path.endsWith(".png")) held.join();
			byte[] body = files.get(path);
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Apps.host is static, so each test sets it again for its own port.
		Apps.host = base + "/adapi";
		files.put("/ad.png", Files.readAllBytes(Paths.get("stubs/adserver/adapi/ad.png")));
		// 20000 zero bytes, the length that assertInstalls checks on the saved file.
		files.put("/app.apk", new byte[20000]);
		for (String dir : new String[] { "/sdcard/adcache", "/sdcard/.application" }) {
			File[] old = new File(dir).listFiles();
			for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		}
		act = Robolectric.buildActivity(Activity.class).setup().get();
		apps = new Apps();
		apps.setActivity(act);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper each time so
		// posted UI work runs, then fails if the condition still does not hold.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void load(String ads) throws InterruptedException {
		// Wraps the ads in an apps element after an XML declaration, at the path the test expects
		// load to request under Apps.host.
		files.put("/adapi/ad/api.jsp", ("<?xml version=\"1.0\"?>\n<apps>" + ads + "</apps>").getBytes());
		reload();
	}

	private void reload() throws InterruptedException {
		// Keeps the current first box so that the wait ends only when load has replaced it. With
		// no children this is null, so any new box ends the wait.
		View old = apps.getView().getChildAt(0);
		apps.load();
		waitFor(() -> apps.getView().getChildCount() > 0 && apps.getView().getChildAt(0) != old);
	}

	/**
	 * params must come in name and value pairs; each pair becomes a self-closing param child of
	 * the app element.
	 */
	private String ad(String name, String type, int x, int y, int w, int h, String... params) {
		StringBuilder sb = new StringBuilder("<app name=\"" + name + "\" type=\"" + type + "\" x=\"" + x + "\" y=\"" + y
				+ "\" width=\"" + w + "\" height=\"" + h + "\">");
		for (int i = 0; i < params.length; i += 2)
			sb.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\"/>");
		return sb + "</app>";
	}

	private ViewGroup box(int i) {
		return (ViewGroup) apps.getView().getChildAt(i);
	}

	/**
	 * Unchecked cast: the type of the variable it is assigned to sets T, as in "WebView timed =
	 * adView(0)".
	 */
	private <T extends View> T adView(int i) {
		return (T) box(i).getChildAt(0);
	}

	private void assertPlace(int i, int x, int y, int w, int h) {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) box(i).getLayoutParams();
		// Compares all four values as one string, so a failure shows every number at once.
		assertEquals(x + "," + y + "," + w + "," + h, lp.x + "," + lp.y + "," + lp.width + "," + lp.height);
	}

	private String twoAds() {
		// The second ad is inside a group element, so the expected three boxes also show that
		// nested ads are found.
		return ad(StringRes.STR_WEB, "pop", 5, 6, 100, 50, "URL", base + "/page")
				+ "<group>" + ad("mingscape", "pop", 7, 60, 120, 40, "URL", base + "/ad.png") + "</group>";
	}

	private void assertTwoAdsAndFallback() {
		// Two served ads plus a third AdView box at 0,0 with width and height -2, which is
		// WRAP_CONTENT.
		assertEquals(3, apps.getView().getChildCount());
		assertTrue(adView(0) instanceof WebView);
		assertPlace(0, 5, 6, 100, 50);
		assertTrue(adView(1) instanceof ImageView);
		assertPlace(1, 7, 60, 120, 40);
		assertTrue(adView(2) instanceof AdView);
		assertPlace(2, 0, 0, -2, -2);
	}

	@Test
	public void loadShowsServedAdsAtTheirPlacesAndSavesTheList() throws Exception {
		load(twoAds());
		assertTwoAdsAndFallback();
		assertTrue(query, query.contains("package=" + act.getPackageName()));
		// backup.db in the app's files directory must hold the served list byte for byte; the next
		// test reads it back while the server is down.
		assertEquals(new String(files.get("/adapi/ad/api.jsp")),
				new String(Files.readAllBytes(act.getFileStreamPath("backup.db").toPath())));
	}

	@Test
	public void loadShowsSavedListWhenServerIsDown() throws Exception {
		load(twoAds());
		// With the server stopped, a new Apps must build the same screen from the saved list.
		server.stop(0);
		apps = new Apps();
		apps.setActivity(act);
		reload();
		assertTwoAdsAndFallback();
	}

	@Test
	public void webAdRunsJavaScriptAndReloadsEveryTime() throws Exception {
		load(ad(StringRes.STR_WEB, "pop", 0, 0, 100, 50, "URL", base + "/a", "TIME", "1000")
				+ ad(StringRes.STR_WEB, "pop", 0, 50, 100, 50, "URL", base + "/b"));
		WebView timed = adView(0), untimed = adView(1);
		assertTrue(timed.getSettings().getJavaScriptEnabled());
		assertEquals(base + "/a", shadowOf(timed).getLastLoadedUrl());
		// Both views are set to about:blank by hand, and then the clock moves 1000 ms; only the ad
		// with TIME 1000 should go back to its URL.
		timed.loadUrl("about:blank");
		untimed.loadUrl("about:blank");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(base + "/a", shadowOf(timed).getLastLoadedUrl());
		assertEquals("about:blank", shadowOf(untimed).getLastLoadedUrl());
	}

	private void waitForImages() throws InterruptedException {
		waitFor(() -> ((ImageView) adView(0)).getDrawable() != null && ((ImageView) adView(1)).getDrawable() != null);
	}

	@Test
	public void imageAdIsFetchedOnceAndScaledToItsBox() throws Exception {
		String ads = ad("mingscape", "pop", 0, 0, 240, 80, "URL", base + "/ad.png")
				+ ad("mingscape", "pop", 0, 80, 240, 80, "URL", base + "/none.png");
		// Holds /ad.png responses for up to 5 seconds, so the ad view can be checked before its
		// image arrives.
		held = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
		load(ads);
		ImageView image = adView(0), none = adView(1);
		assertNull(image.getDrawable()); // the ad is up before its image came, so not fetched on the main thread
		held.complete(null);
		waitForImages();
		assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
		assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// A failed image still gets a BitmapDrawable, but with a null bitmap.
		assertNull(((BitmapDrawable) none.getDrawable()).getBitmap());
		// Once /none.png is served, a reload shows both images while /ad.png still counts one hit,
		// so the second load must reuse the first download.
		files.put("/none.png", files.get("/ad.png"));
		load(ads);
		waitForImages();
		assertEquals(120, ((BitmapDrawable) ((ImageView) adView(0)).getDrawable()).getBitmap().getWidth());
		assertEquals(120, ((BitmapDrawable) ((ImageView) adView(1)).getDrawable()).getBitmap().getWidth());
		assertEquals(1, (int) hits.get("/ad.png"));
	}

	@Test
	public void admobAdTakesPublisherIdAndIntervalAndShowsOnAd() throws Exception {
		load(ad(StringRes.STR_ADMOB, "pop", 0, 0, 320, 48, "ADMOB_ID", "pub-1", "TIME", "30", "CLOSE", "1")
				+ ad(StringRes.STR_ADMOB, "pop", 0, 48, 320, 48));
		AdView admob = adView(0);
		assertEquals("pub-1", admob.getPublisherId());
		assertEquals(30, admob.getRequestInterval());
		// An ad with no ADMOB_ID is expected to keep this default publisher id.
		assertEquals("YOUR_ADMOB_PUBLISHER_ID", ((AdView) adView(1)).getPublisherId());
		// Child 1 of the box is a container that holds the close button.
		View close = ((ViewGroup) box(0).getChildAt(1)).getChildAt(0);
		admob.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		// The AdView here never fetches ads, so the test calls onReceiveAd itself to simulate an
		// ad arriving and checks that both views become visible again.
		admob.getAdListener().onReceiveAd(admob);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, admob.getVisibility());
		assertEquals(View.VISIBLE, close.getVisibility());
	}

	private Intent installer() {
		return shadowOf(act).peekNextStartedActivity();
	}

	private void assertInstalls(String apk) {
		Intent intent = installer();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		File file = new File(intent.getData().getPath());
		// The saved file is named by passing the URL through convertString and adding .apk, under
		// /sdcard/.application.
		assertEquals(new File("/sdcard/.application/" + Util.convertString(apk) + ".apk"), file);
		assertEquals(20000, file.length());
	}

	@Test
	public void webAdWithInstallDownloadsTappedLinkAndStartsInstaller() throws Exception {
		load(ad(StringRes.STR_WEB, "pop", 0, 0, 100, 50, "URL", base + "/page", "INSTALL", "1"));
		WebView web = adView(0);
		List<String> texts = new ArrayList<String>();
		((TextView) box(0).getChildAt(box(0).getChildCount() - 1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { texts.add(s.toString()); }
		});
		// True means the WebView does not load the apk link itself, which is why the last loaded
		// URL below stays /page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/app.apk"));
		waitFor(() -> installer() != null);
		assertInstalls(base + "/app.apk");
		assertEquals(base + "/page", shadowOf(web).getLastLoadedUrl());
		waitFor(() -> texts.contains("Downloaded:100%"));
	}

	@Test
	public void imageAdTapDownloadsApkAndStartsInstaller() throws Exception {
		load(ad("mingscape", "pop", 0, 0, 120, 40, "URL", base + "/ad.png", "APK", base + "/app.apk"));
		adView(0).performClick();
		waitFor(() -> installer() != null);
		assertInstalls(base + "/app.apk");
	}

	@Test
	public void apkAlreadyDownloadedIsInstalledAtOnce() throws Exception {
		new File("/sdcard/.application").mkdirs();
		// An apk with the expected name is already present, so the tap must install it without a
		// request; the last line checks that /app.apk got no hit.
		Util.writeFileData("/sdcard/.application/" + Util.convertString(base + "/app.apk") + ".apk", new byte[20000]);
		load(ad("mingscape", "pop", 0, 0, 120, 40, "URL", base + "/ad.png", "APK", base + "/app.apk"));
		adView(0).performClick();
		waitFor(() -> installer() != null);
		assertInstalls(base + "/app.apk");
		assertNull(hits.get("/app.apk"));
	}

	@Test
	public void apkTheServerLacksStartsNoInstaller() throws Exception {
		load(ad("mingscape", "pop", 0, 0, 120, 40, "URL", base + "/ad.png", "APK", base + "/missing.apk"));
		adView(0).performClick();
		waitFor(() -> hits.containsKey("/missing.apk"));
		// Gives the failed download time to end, so an installer started late would still be
		// caught.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(installer());
		// The 404 must leave no partial file behind.
		assertEquals(0, new File("/sdcard/.application/").list().length);
	}

	@Test
	public void closeButtonHidesAdAndReloads() throws Exception {
		load(ad("mingscape", "pop", 0, 0, 120, 40, "URL", base + "/ad.png", "CLOSE", "1"));
		View image = adView(0);
		ImageView close = (ImageView) ((ViewGroup) box(0).getChildAt(1)).getChildAt(0);
		assertEquals(44, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
		// Box 1 is the extra AdView box, and it also carries a close-button container.
		assertTrue(((ViewGroup) box(1).getChildAt(1)).getChildAt(0) instanceof ImageView);
		close.performClick();
		assertEquals(View.GONE, image.getVisibility());
		assertEquals(View.GONE, close.getVisibility());
		// A close removes every box at once; the wait then expects a second request for the list
		// and the two boxes back.
		assertEquals(0, apps.getView().getChildCount());
		waitFor(() -> hits.get("/adapi/ad/api.jsp") == 2 && apps.getView().getChildCount() == 2);
		assertEquals(View.VISIBLE, adView(0).getVisibility());
	}

	@Test
	public void closeTellsTheAppsOwnListenerInstead() throws Exception {
		int[] closed = { 0 };
		// Once a close listener is set, the click goes to it instead and both boxes stay.
		apps.setCloseListener(() -> closed[0]++);
		load(ad("mingscape", "pop", 0, 0, 120, 40, "URL", base + "/ad.png", "CLOSE", "1"));
		((ViewGroup) box(0).getChildAt(1)).getChildAt(0).performClick();
		assertEquals(1, closed[0]);
		assertEquals(2, apps.getView().getChildCount());
	}

	private String rollAds() {
		return ad(StringRes.STR_WEB, "roll", 0, 0, 100, 40, "URL", base + "/a", "ANIM", "alpha", "DURATION", "500",
				"ALL_TIME", "3000")
				+ ad(StringRes.STR_WEB, "roll", 0, 0, 120, 30, "URL", base + "/b", "ANIM", "translate", "ALL_TIME",
						"5000");
	}

	@Test
	public void rollAdsTakeTurnsInOneBoxWithTheirAnimations() throws Exception {
		// Pausing the choreographer stops animation frames from moving the looper clock, so each
		// idleFor step lands at an exact time.
		ShadowChoreographer.setPaused(true); // the animations' frames would move the clock on
		load(rollAds());
		ViewGroup roll = box(1);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) roll.getLayoutParams();
		// The roll box takes the largest size among its ads: width 120 from the second ad and
		// height 40 from the first.
		assertEquals(120 + "x" + 40, lp.width + "x" + lp.height);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
		assertEquals(0, roll.getChildCount());
		// The box is empty until 8000 ms. It then shows /a for its ALL_TIME of 3000 ms and /b for
		// 5000 ms, then /a again. Steps of 1, 2999, 1, 4999 and 1 reach 8000, 10999, 11000, 15999
		// and 16000, just after each switch and just before the next.
		int[] steps = { 1, 2999, 1, 4999, 1 };
		String[] shown = { "/a", "/a", "/b", "/b", "/a" };
		for (int i = 0; i < steps.length; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(steps[i]));
			WebView web = (WebView) ((ViewGroup) roll.getChildAt(0)).getChildAt(0);
			assertEquals(base + shown[i], shadowOf(web).getLastLoadedUrl());
			// Even steps fall right at a switch, when the box carries the new ad's animation:
			// alpha for 500 ms on /a, and translate on /b, which is expected to last 3000 ms when
			// no DURATION is given.
			if (i % 2 == 0) {
				Animation anim = roll.getAnimation();
				assertEquals("/a".equals(shown[i]) ? AlphaAnimation.class : TranslateAnimation.class, anim.getClass());
				assertEquals("/a".equals(shown[i]) ? 500 : 3000, anim.getDuration());
			}
		}
	}

	@Test
	public void freeRemovesEveryAdAndStopsEveryTimer() throws Exception {
		load(rollAds() + ad(StringRes.STR_WEB, "pop", 0, 0, 100, 50, "URL", base + "/c", "TIME", "1000"));
		WebView web = adView(0);
		ViewGroup roll = box(2);
		// free must remove all boxes and cancel both the TIME reload and the roll switching. After
		// 30 seconds of idling, the web view must still show about:blank and the roll box must
		// stay empty.
		apps.free();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, apps.getView().getChildCount());
		web.loadUrl("about:blank");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertEquals(0, roll.getChildCount());
	}
}

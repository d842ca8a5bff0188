/*
 * Robolectric tests of the moregames flow: how MoregamesManager.init picks URL or cache mode, how
 * icons are chosen from the cached data.json, the intent that displayMoregames builds, the
 * WebView's request handling, and the cache updater run against a local HttpServer. Each test
 * starts with a fresh activity in Platform, a reset ShadowMoregamesManager, mIsCacheUpdating set
 * to false and an empty icon list, because the manager keeps its state in statics. tearDown stops
 * the server and waits for any background refresh. Private fields are read and written by name
 * through ReflectionHelpers, so renaming them breaks these tests.
 */
package com.hg.coreframework.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.coreframework.Platform;
import com.hg.coreframework.R;
import com.hg.engine.ShadowMoregamesManager;
import com.hg.engine.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoregamesManagerTest {
	
	// Icons a and b for every app; b is dropped where its own package list names this app.
	private static final String DATA_AB = "{\"groups\":[{\"packages\":[],\"fixedBanners\":[\"a\",\"b\"]}],"
			+ "\"banners\":{\"a\":{\"packages\":[]},\"b\":{\"packages\":[\"com.other\"]}}}";
	
	private Activity game;
	private File cacheDir;
	private HttpServer server;
	/**
	 * Collects the server's header checks and the listener's outcomes in the order they happen, so
	 * one assert can check the whole sequence.
	 */
	private final List<String> outcomes = new ArrayList<String>();
	
	@Before
	public void setUp() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.setMainActivity(game);
		// This is the cache subfolder where the tests write files and look for unpacked ones.
		cacheDir = new File(game.getCacheDir().getCanonicalPath(), MoregamesManager.CACHE_SUBDIR);
		ShadowMoregamesManager.reset();
		// Statics outlive each test in the same JVM, so a refresh flag left set by an earlier test
		// would carry over.
		ReflectionHelpers.setStaticField(MoregamesManager.class, "mIsCacheUpdating", false);
		// Clearing the manager's static icon list makes its next use read data.json again, as a
		// new process would.
		iconNames().clear();
	}
	
	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		// A refresh of the content server's address, which fails here, may still be running.
		Start.waitForCacheUpdate();
	}
	
	private static List<String> iconNames() {
		return ReflectionHelpers.getStaticField(MoregamesManager.class, "iconNames");
	}
	
	/**
	 * Writes a minimal cache: an index page, the given data.json, and icons a, b and c whose bytes
	 * are their own names, so the recorded icons spell out the order in which they were sent.
	 */
	private void writeCache(String dataJson) throws Exception {
		cacheDir.mkdirs();
		Files.write(new File(cacheDir, "index.html").toPath(), "<html></html>".getBytes());
		Files.write(new File(cacheDir, "data.json").toPath(), dataJson.getBytes());
		for (String id : new String[] { "a", "b", "c" }) {
			Files.write(new File(cacheDir, "icon_" + id + ".png").toPath(), id.getBytes());
		}
	}
	
	/**
	 * Joins every icon the shadow recorded; with writeCache's icons, "aba" means a, then b, then
	 * a.
	 */
	private String receivedIcons() {
		StringBuilder icons = new StringBuilder();
		for (byte[] icon : ShadowMoregamesManager.icons) {
			icons.append(new String(icon));
		}
		return icons.toString();
	}
	
	/** Serves the status and, for 200, a zip of the given names and contents on 127.0.0.1. */
	private String serve(int status, String... namesAndContents) throws Exception {
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// The arguments alternate name and content; a name ending in a slash makes a directory
		// entry.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes());
		}
		out.close();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			outcomes.add("If-Modified-Since " + exchange.getRequestHeaders().containsKey("If-Modified-Since"));
			// A length of -1 sends no body, which is what the 304 and 404 cases need.
			exchange.sendResponseHeaders(status, status == 200 ? zip.size() : -1);
			exchange.getResponseBody().write(status == 200 ? zip.toByteArray() : new byte[0]);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android.zip";
	}
	
	private void runUpdater(String url, IMoregamesCacheUpdaterListener listener) {
		// Calls run directly rather than start, so the update finishes on the test thread before
		// the asserts.
		new MoregamesCacheUpdater(false, url, cacheDir, listener).run();
	}
	
	@Test
	public void initSelectsModeThenSendsInitAndIcon() throws Exception {
		// A full URL as the first argument selects URL mode: no refresh starts and init completes
		// at once.
		MoregamesManager.init("https://moregames.example/index.html", "moregames.local");
		assertTrue((Boolean) ReflectionHelpers.getStaticField(MoregamesManager.class, "mLoadFromUrl"));
		assertFalse((Boolean) ReflectionHelpers.getStaticField(MoregamesManager.class, "mIsCacheUpdating"));
		assertEquals(1, ShadowMoregamesManager.initCompleted);
		
		// No cache: the download of the content server's address fails here.
		MoregamesManager.init("", "moregames.local");
		assertEquals("https://content.example/android.zip",
				ReflectionHelpers.getStaticField(MoregamesManager.class, "mMoregamesPlatform"));
		Start.waitForCacheUpdate();
		// The failed refresh created no cache folder, and init still completed without sending an
		// icon.
		assertFalse(cacheDir.exists());
		assertEquals(2, ShadowMoregamesManager.initCompleted);
		assertEquals("", receivedIcons());
		
		writeCache(DATA_AB);
		// With a cache present, "android" sends init and the first icon, a, with no refresh left
		// running.
		MoregamesManager.init("android", "moregames.local");
		assertFalse((Boolean) ReflectionHelpers.getStaticField(MoregamesManager.class, "mIsCacheUpdating"));
		assertEquals(3, ShadowMoregamesManager.initCompleted);
		assertEquals("a", receivedIcons());
	}
	
	@Test
	public void nextIconRotatesAndStepsBackOnANewList() throws Exception {
		writeCache(DATA_AB);
		MoregamesManager.init("android", "moregames.local");
		MoregamesManager.loadNextMoregamesIcon();
		MoregamesManager.loadNextMoregamesIcon();
		// init sent a, the first call stepped to b and the second wrapped back to a, because
		// DATA_AB keeps both icons for this app.
		assertEquals("aba", receivedIcons());
		
		// A new process reads the list again and shows the last shown icon once more.
		iconNames().clear();
		MoregamesManager.loadNextMoregamesIcon();
		assertEquals("abaa", receivedIcons());
	}
	
	@Test
	public void groupsAndBannersAreChosenByPackage() throws Exception {
		// Groups without packages add up; the first group naming this app replaces them and ends the
		// scan; a banner whose own packages name this app is dropped.
		writeCache("{\"groups\":[{\"packages\":[],\"fixedBanners\":[\"a\"]},"
				+ "{\"packages\":[\"com.other\"],\"fixedBanners\":[\"x\"]},"
				+ "{\"packages\":[\"com.hg\"],\"fixedBanners\":[\"b\",\"c\"]},"
				+ "{\"packages\":[],\"fixedBanners\":[\"y\"]}],"
				+ "\"banners\":{\"b\":{\"packages\":[\"com.hg.play_expansion.full\"]},\"c\":{\"packages\":[]}}}");
		// Traced: group one adds a; group two names com.other and is passed over; group three
		// names this app, so b and c replace a and y is never reached; b's own list names this
		// app, so only c remains.
		MoregamesManager.loadNextMoregamesIcon();
		assertEquals(Arrays.asList("icon_c.png"), iconNames());
		
		iconNames().clear();
		writeCache("{\"groups\":[{\"packages\":[],\"fixedBanners\":[\"a\"]},"
				+ "{\"packages\":[\"com.other\"],\"fixedBanners\":[\"x\"]},"
				+ "{\"packages\":[],\"fixedBanners\":[\"b\"]}],"
				+ "\"banners\":{\"a\":{\"packages\":[]},\"b\":{\"packages\":[]}}}");
		// Here no group names this app, so the package-free groups one and three add up to a and
		// b, in that order.
		MoregamesManager.loadNextMoregamesIcon();
		assertEquals(Arrays.asList("icon_a.png", "icon_b.png"), iconNames());
	}
	
	@Test
	public void displayOpensTheScreenOrPlaysAtOnceWithoutCache() throws Exception {
		// URL mode starts the screen at the full display size and passes both the URL and the
		// authority.
		MoregamesManager.init("https://moregames.example/index.html", "moregames.local");
		MoregamesManager.displayMoregames();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MoregamesActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(MoregamesManager.INTENT_EXTRA_LOAD_WITH_URL, false));
		assertEquals("https://moregames.example/index.html", intent.getStringExtra(MoregamesManager.INTENT_EXTRA_WEBVIEW_URL));
		assertEquals("moregames.local", intent.getStringExtra(MoregamesManager.INTENT_EXTRA_AUTHORITY));
		assertEquals(Platform.getDisplayMetrics().widthPixels, intent.getIntExtra(MoregamesManager.INTENT_EXTRA_VIEW_WIDTH, 0));
		assertEquals(Platform.getDisplayMetrics().heightPixels, intent.getIntExtra(MoregamesManager.INTENT_EXTRA_VIEW_HEIGHT, 0));
		
		MoregamesManager.init("android", "moregames.local");
		Start.waitForCacheUpdate();
		// In cache mode with no cache, nothing is started and the call counts as one Play click,
		// so the game goes on.
		MoregamesManager.displayMoregames();
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(1, ShadowMoregamesManager.playClicked);
	}
	
	@Test
	public void screenServesTheCachedPageAndPlayTellsTheEngine() throws Exception {
		writeCache(DATA_AB);
		MoregamesManager.init("android", "moregames.local");
		MoregamesManager.displayMoregames();
		// The intent the manager started is fed to a real MoregamesActivity so that its WebView
		// setup runs.
		MoregamesActivity activity = Robolectric
				.buildActivity(MoregamesActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		WebView webView = activity.findViewById(R.id.moregames_webview);
		assertEquals("https://moregames.local/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// icon_b.png is answered with the file writeCache put in the cache directory.
		byte[] icon = client.shouldInterceptRequest(webView, "https://moregames.local/icon_b.png").getData().readAllBytes();
		assertEquals("b", new String(icon));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://moregames.local/index.html"));
		// store.example is a different host, so true is returned and an ACTION_VIEW intent is
		// started instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://store.example/game"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		
		activity.findViewById(R.id.moregames_play_button).performClick();
		assertEquals(1, ShadowMoregamesManager.playClicked);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void refreshUnpacksTheZipAndSendsTheFirstIcon() throws Exception {
		cacheDir.mkdirs();
		// A leftover file that the 200 answer must remove before unpacking.
		File stale = new File(cacheDir, "stale.txt");
		Files.write(stale.toPath(), "old".getBytes());
		// img/ is a directory entry, and img/logo.png checks that nested paths are unpacked.
		String url = serve(200, "index.html", "<html></html>", "data.json", DATA_AB, "img/", "",
				"img/logo.png", "logo", "icon_a.png", "a", "icon_b.png", "b");
		// Set as during a refresh, so the assert at the end shows that the manager's own listener
		// clears it on success.
		ReflectionHelpers.setStaticField(MoregamesManager.class, "mIsCacheUpdating", true);
		// The manager's private listener is used so that success also makes it send the first
		// icon, a.
		runUpdater(url, ReflectionHelpers.getStaticField(MoregamesManager.class, "mCacheUpdaterListener"));
		assertFalse(stale.exists());
		assertEquals("logo", new String(Files.readAllBytes(new File(cacheDir, "img/logo.png").toPath())));
		assertEquals("a", receivedIcons());
		assertFalse((Boolean) ReflectionHelpers.getStaticField(MoregamesManager.class, "mIsCacheUpdating"));
	}
	
	@Test
	public void notModifiedIsSkippedAndOtherAnswersFail() throws Exception {
		IMoregamesCacheUpdaterListener listener = new IMoregamesCacheUpdaterListener() {
			@Override
			public void onMoregamesCacheUpdateSkipped() {
				outcomes.add("skipped");
			}
			
			@Override
			public void onMoregamesCacheUpdateSuccess() {
				outcomes.add("success");
			}
			
			@Override
			public void onMoregamesCacheUpdateFailed() {
				outcomes.add("failed");
			}
		};
		// With index.html present, the updater sends If-Modified-Since on both requests.
		writeCache(DATA_AB);
		runUpdater(serve(304), listener);
		// Stopped here because serve replaces the server field, and tearDown stops only the last
		// server.
		server.stop(0);
		runUpdater(serve(404), listener);
		assertEquals(Arrays.asList("If-Modified-Since true", "skipped", "If-Modified-Since true", "failed"), outcomes);
		// The 404 left the cache alone, since clearing happens only on 200.
		assertTrue(new File(cacheDir, "index.html").exists());
	}
}

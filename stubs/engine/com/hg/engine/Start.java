// Stand-in for the host: does Android's part (starting the activities and the download service)
// and the game engine's (calling MoregamesManager as through JNI), and prints what each screen shows
// and what the engine received. Run it with: mvn -B test -Dtest=Start
package com.hg.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.hg.coreframework.Platform;
import com.hg.coreframework.moregames.MoregamesActivity;
import com.hg.coreframework.moregames.MoregamesManager;
import com.hg.play_expansion.ExpansionFileBridgeActivity;
import com.hg.play_expansion.ObbDownloaderService;
import com.hg.play_expansion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
	
	/** The download service that Android started for the last expansion-file screen. */
	public static ObbDownloaderService downloadService;
	
	@Test
	public void start() throws Exception {
		// The game's main activity hands itself to Platform at its start.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.setMainActivity(game);
		// The device's shared storage, which holds the OBB folder.
		ShadowEnvironment.addExternalDir("sdcard");
		
		// The engine in local mode: the content server can't be reached here, so there is no cache.
		MoregamesManager.init("android", "moregames.local");
		waitForCacheUpdate();
		MoregamesManager.loadNextMoregamesIcon();
		MoregamesManager.displayMoregames();
		printEngine("local mode");
		
		// The engine in URL mode: the more-games screen opens.
		MoregamesManager.init("https://content.example/moregames/index.html", "moregames.local");
		MoregamesManager.displayMoregames();
		Intent intent = shadowOf(game).getNextStartedActivity();
		MoregamesActivity moregames = Robolectric.buildActivity(MoregamesActivity.class, intent).setup().get();
		WebView webView = moregames.findViewById(com.hg.coreframework.R.id.moregames_webview);
		System.out.println("More-games screen shows: " + shadowOf(webView).getLastLoadedUrl());
		moregames.findViewById(com.hg.coreframework.R.id.moregames_play_button).performClick();
		printEngine("after Play");
		
		ExpansionFileBridgeActivity screen = startExpansionFileScreen();
		System.out.println("Expansion-file screen shows: "
				+ ((TextView) screen.findViewById(R.id.expansion_file_status_text)).getText());
	}
	
	/**
	 * Android's part: starts ExpansionFileBridgeActivity, then the download service that it asks for,
	 * and lets the screen bind to that service.
	 */
	public static ExpansionFileBridgeActivity startExpansionFileScreen() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<ExpansionFileBridgeActivity> controller = Robolectric
				.buildActivity(ExpansionFileBridgeActivity.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			downloadService = Robolectric.buildService(ObbDownloaderService.class, started).create()
					.startCommand(0, 1).get();
			// Robolectric connects no service on bindService by itself, so this makes a bind with
			// that intent deliver the service's messenger binder, as Android would.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(),
					downloadService.onBind(started));
		}
		controller.start().postCreate(null).resume().visible();
		// Robolectric holds posted main-looper work until idled, so the service's state messages
		// reach the screen only here, where Android would run them on its own.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
	
	public static void waitForCacheUpdate() throws InterruptedException {
		for (int i = 0; i < 100 && (Boolean) ReflectionHelpers.getStaticField(MoregamesManager.class, "mIsCacheUpdating"); i++) {
			Thread.sleep(50);
		}
	}
	
	private static void printEngine(String when) {
		System.out.println("Engine, " + when + ": " + ShadowMoregamesManager.initCompleted + " init completed, "
				+ ShadowMoregamesManager.icons.size() + " icons, " + ShadowMoregamesManager.playClicked + " play");
	}
}

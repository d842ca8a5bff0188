/*
 * Robolectric tests of the expansion-file download screen: the check at start, the storage
 * permission request below Android 13, how service states and progress are shown, the buttons, the
 * cellular-data dialog, completion, back, and the notification tap. As the tests show, a screen
 * started through Start.startExpansionFileScreen is bound to a service whose first reported state
 * is the unlicensed failure. Each test gets a new shared-storage folder, so OBB files written by
 * one test are never seen by another.
 */
package com.hg.play_expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.hg.coreframework.NotificationActivity;
import com.hg.coreframework.Platform;
import com.hg.engine.Start;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileBridgeActivityTest {
	
	/**
	 * These are the two permissions the screen requests below Android 13, in this order.
	 */
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	private Application app;
	
	@Before
	public void setUp() {
		// The device's shared storage, which holds the OBB folder. Robolectric keeps its base folder
		// for the whole run, so each test takes a new one.
		ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime());
		app = RuntimeEnvironment.getApplication();
		// ExpansionFileManager and PermissionManager reach the context through Platform, so a main
		// activity must be set.
		Platform.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}
	
	private File writeMainFile(String content) throws Exception {
		// This is the name the screen's check looks for, as validFilesFinishAtOnce shows.
		File file = new File(app.getObbDir(), "main.1.com.hg.play_expansion.obb");
		return Files.write(file.toPath(), content.getBytes()).toFile();
	}
	
	private static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.expansion_file_status_text)).getText().toString();
	}
	
	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
	
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs posted work, such as dialog clicks and messages, before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Below Android 13 without storage permissions: the explanation's OK asks Android, which answers. */
	private ExpansionFileBridgeActivity answerPermissionRequest(int[] grantResults) {
		// SDK_INT 32 is below TIRAMISU, which is 33, so the screen takes the path that asks for
		// storage permissions.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		ExpansionFileBridgeActivity activity = Robolectric.buildActivity(ExpansionFileBridgeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.T_ANDROIDM_PERMISSION_OBB_TEXT), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(STORAGE, request.requestedPermissions);
		// An interrupted request comes back with no permission names as well as no results.
		String[] permissions = grantResults.length == 0 ? new String[0] : request.requestedPermissions;
		// The request code that Android received is passed back, because PermissionManager ignores
		// any other code.
		activity.onRequestPermissionsResult(request.requestCode, permissions, grantResults);
		return activity;
	}
	
	@Test
	public void validFilesFinishAtOnce() throws Exception {
		writeMainFile("obb");
		// A non-empty main file means there is nothing to download, so the screen finishes while
		// it is being created.
		assertTrue(Robolectric.buildActivity(ExpansionFileBridgeActivity.class).setup().get().isFinishing());
	}
	
	@Test
	public void grantedPermissionsStartTheDownload() {
		int granted = PackageManager.PERMISSION_GRANTED;
		// No main file exists, so once the permissions are granted the marshaller starts the
		// service.
		ExpansionFileBridgeActivity activity = answerPermissionRequest(new int[] { granted, granted });
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.text_validation_failed), status(activity));
		assertTrue(shown(activity, R.id.expansion_file_retry_button));
	}
	
	@Test
	public void deniedOrEmptyAnswerShowsState20() {
		int denied = PackageManager.PERMISSION_DENIED;
		// A denial and an empty answer end the same way: Retry, plus a Settings button for
		// granting the permissions by hand.
		for (int[] answer : new int[][] { { denied, denied }, {} }) {
			ExpansionFileBridgeActivity activity = answerPermissionRequest(answer);
			assertEquals(app.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED), status(activity));
			assertTrue(shown(activity, R.id.expansion_file_retry_button));
			assertTrue(shown(activity, R.id.expansion_file_settings_button));
		}
	}
	
	@Test
	public void startedServiceReportsUnlicensed() {
		ExpansionFileBridgeActivity activity = Start.startExpansionFileScreen();
		assertEquals(app.getString(R.string.state_failed_unlicensed), status(activity));
		assertTrue(shown(activity, R.id.expansion_file_resume_button));
		// The unlicensed state is a failure, so Resume is offered and the progress bar is hidden.
		assertFalse(shown(activity, R.id.expansion_file_progress_bar));
	}
	
	@Test
	public void stateAndProgressAreShown() {
		ExpansionFileBridgeActivity activity = Start.startExpansionFileScreen();
		activity.onDownloadStateChanged(4);
		assertTrue(shown(activity, R.id.expansion_file_pause_button));
		assertTrue(shown(activity, R.id.expansion_file_progress_bar));
		DownloadProgressInfo progress = new DownloadProgressInfo();
		progress.mOverallProgress = 5242880;
		progress.mOverallTotal = 104857600;
		activity.onDownloadProgress(progress);
		// Worked numbers: 5242880 / 1048576 = 5.0 and 104857600 / 1048576 = 100.0, shown in MB
		// with one decimal after the state text.
		assertEquals(app.getString(R.string.state_downloading) + " (5.0 MB / 100.0 MB)", status(activity));
	}
	
	@Test
	public void buttonsPauseContinueRetryAndOpenSettings() throws Exception {
		ExpansionFileBridgeActivity activity = Start.startExpansionFileScreen();
		click(activity, R.id.expansion_file_pause_button);
		assertEquals(app.getString(R.string.state_paused_by_request), status(activity));
		click(activity, R.id.expansion_file_resume_button);
		assertEquals(app.getString(R.string.state_failed_unlicensed), status(activity));
		
		// An empty main file counts as invalid, so Retry must delete it before downloading again.
		File brokenFile = writeMainFile("");
		click(activity, R.id.expansion_file_retry_button);
		assertFalse(brokenFile.exists());
		// Retry unbinds the old connection, starts the service again and binds a new stub.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNotNull(shadowOf(app).getNextStartedService());
		// The new stub is connected at once, so the service's state reaches the visible screen.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(app.getString(R.string.state_failed_unlicensed), status(activity));
		
		click(activity, R.id.expansion_file_settings_button);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// Settings opens this app's details page, addressed by a package: URI.
		assertEquals("package:com.hg.play_expansion", settings.getDataString());
	}
	
	@Test
	public void cellularDialogNoOnlyClosesAndYesAllowsCellular() {
		ExpansionFileBridgeActivity activity = Start.startExpansionFileScreen();
		// After state 8, Resume asks about cellular data in a dialog first.
		activity.onDownloadStateChanged(8);
		click(activity, R.id.expansion_file_resume_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// No only closes the dialog, and the state text stays as it was.
		assertEquals(app.getString(R.string.state_require_cellular_permission), status(activity));
		
		click(activity, R.id.expansion_file_resume_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Yes sets the service's mFlags to 1 and resumes, after which the service's state is shown
		// again.
		assertEquals(1, (int) ReflectionHelpers.getField(Start.downloadService, "mFlags"));
		assertEquals(app.getString(R.string.state_failed_unlicensed), status(activity));
	}
	
	@Test
	public void completionFinishesOnlyWithValidFiles() throws Exception {
		ExpansionFileBridgeActivity activity = Start.startExpansionFileScreen();
		activity.onDownloadStateChanged(5);
		// Completion without a valid main file is treated as a failed validation and offers Retry.
		assertEquals(app.getString(R.string.text_validation_failed), status(activity));
		assertTrue(shown(activity, R.id.expansion_file_retry_button));
		
		writeMainFile("obb");
		activity.onDownloadStateChanged(5);
		assertEquals(app.getString(R.string.state_completed), status(activity));
		assertFalse(activity.isFinishing());
		// With a valid file, the finish is posted with a delay, so the completed text shows first;
		// idling one second runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void backIsIgnored() {
		ExpansionFileBridgeActivity activity = Start.startExpansionFileScreen();
		activity.onBackPressed();
		// Back does not close the screen while the download is pending.
		assertFalse(activity.isFinishing());
	}
	
	@Test
	public void notificationTapBringsTheTaskBack() throws Exception {
		Start.startExpansionFileScreen();
		// Starting the screen posts the download notification, and sending its PendingIntent
		// starts NotificationActivity.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
		// NEW_TASK is required whenever an activity is started from outside an activity context,
		// as it is when the system sends a PendingIntent.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags());
		assertTrue(Robolectric.buildActivity(NotificationActivity.class, tap).setup().get().isFinishing());
	}
}

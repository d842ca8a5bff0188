/*
 * Checks and clears the game's expansion files in the app's OBB folder, reaching the context
 * through Platform, so Platform.setMainActivity must have run before any call. areAllFilesValid
 * builds the main file's name from the installed versionCode and package name. deleteExistingFiles
 * empties the folder's top level before a fresh download. checkReadPermissions only logs when the
 * storage permission is missing below Android 13; it requests nothing.
 */
package com.hg.coreframework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Checks the game's expansion files in the app's OBB folder.
 */
public class ExpansionFileManager {
	
	private static final String LOG_TAG = "ExpansionFileManager";
	
	/**
	 * The main expansion file, main.<versionCode>.<packageName>.obb, must exist and not be empty.
	 */
	public static boolean areAllFilesValid() {
		Context ctx = Platform.getApplication();
		try {
			int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			File mainFile = new File(ctx.getObbDir(), "main." + versionCode + "." + ctx.getPackageName() + ".obb");
			// File.length is 0 both for a missing file and for an empty one, so either case counts
			// as invalid.
			return mainFile.length() > 0;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Package not found: " + ctx.getPackageName());
			return false;
		}
	}
	
	/**
	 * Deletes the files in the OBB folder, so that a download starts from scratch.
	 */
	public static void deleteExistingFiles() {
		File[] files = Platform.getApplication().getObbDir().listFiles();
		if (files != null) {
			for (File file : files) {
				// Only the folder's direct entries go; a subfolder that has contents stays, since
				// File.delete removes only empty folders, and the result is not checked.
				file.delete();
			}
		}
	}
	
	/**
	 * Below Android 13 the game reads its expansion files only with the read permission.
	 */
	public static void checkReadPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				&& !PermissionManager.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Log.e(LOG_TAG, "READ_EXTERNAL_STORAGE is missing, the expansion files can't be read");
		}
	}
}

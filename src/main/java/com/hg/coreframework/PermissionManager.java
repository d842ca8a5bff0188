/*
 * Wraps Android's runtime permission check and request. A request stores the caller's code and
 * callback in static fields and shows a dialog that can't be cancelled; only its OK issues the
 * system request. The activity must forward its onRequestPermissionsResult here, which turns the
 * int results into booleans and calls the stored callback once. Only one request can be pending,
 * because a second call overwrites the stored code and callback.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class PermissionManager {
	
	// Android refuses negative request codes, which callers may pass, so the system request always
	// uses this code and the caller's code is handed back to its callback.
	private static final int SYSTEM_REQUEST_CODE = 0x4847;
	private static int mRequestCode;
	private static IPermissionCallback mCallback;
	
	/**
	 * Asks the activity held by Platform, so setMainActivity must have run first.
	 */
	public static boolean checkPermission(String permission) {
		return Platform.getMainActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Shows the explanation in a dialog whose OK asks Android for the permissions. The activity
	 * forwards Android's answer to onRequestPermissionsResult.
	 */
	public static void requestPermissionsWithExplanation(final Activity activity, int requestCode,
			IPermissionCallback callback, final String[] permissions, int explanationTextId) {
		mRequestCode = requestCode;
		mCallback = callback;
		new AlertDialog.Builder(activity)
				.setMessage(explanationTextId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.requestPermissions(permissions, SYSTEM_REQUEST_CODE);
					}
				})
				.show();
	}
	
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != SYSTEM_REQUEST_CODE || mCallback == null) {
			return;
		}
		// An interrupted request gives an empty grantResults, which becomes the empty flags array
		// the callback reads as interrupted.
		boolean[] flags = new boolean[grantResults.length];
		for (int i = 0; i < grantResults.length; i++) {
			flags[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
		}
		IPermissionCallback callback = mCallback;
		// Cleared before the callback runs, so a repeated answer is ignored and handle may start a
		// new request itself.
		mCallback = null;
		callback.handle(mRequestCode, permissions, flags);
	}
}

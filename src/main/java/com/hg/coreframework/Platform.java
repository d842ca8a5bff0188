/*
 * Keeps the main activity in a static field, and every getter dereferences it, so calling one
 * before setMainActivity throws NullPointerException. Nothing ever clears the field, so the last
 * activity passed stays until it is replaced.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Holds the game's main activity, which hands itself over at its start. The framework's parts reach
 * the application, its context and the screen through it.
 */
public class Platform {
	
	private static Activity mMainActivity;
	
	public static void setMainActivity(Activity activity) {
		mMainActivity = activity;
	}
	
	public static Activity getMainActivity() {
		return mMainActivity;
	}
	
	public static Application getApplication() {
		return mMainActivity.getApplication();
	}
	
	public static DisplayMetrics getDisplayMetrics() {
		return mMainActivity.getResources().getDisplayMetrics();
	}
}

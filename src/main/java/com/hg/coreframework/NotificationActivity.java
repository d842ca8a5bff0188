/*
 * Serves only as a launch target: onCreate calls finish straight after super and sets no content
 * view, so it draws nothing of its own.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the download notification. It is started into the app's task and finishes at once,
 * so the task comes back with the download screen on top.
 */
public class NotificationActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

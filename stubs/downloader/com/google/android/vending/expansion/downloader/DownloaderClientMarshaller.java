// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Starts the download service when the main expansion file is missing, and binds clients to it.
 */
public class DownloaderClientMarshaller {
	
	static final int MSG_STATE_CHANGED = 1;
	static final int MSG_PROGRESS = 2;
	static final String EXTRA_PENDING_INTENT = "downloader.pendingIntent";
	static final String KEY_TOTAL = "total";
	static final String KEY_PROGRESS = "progress";
	
	/**
	 * @return 0 when the main file for the installed versionCode is in the OBB folder, else the
	 *         service is started, with the notification's PendingIntent, and 2 is returned
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// This stub checks only that the file exists; the library also consults its download
		// records and file sizes, and can return 1 when a license check is needed.
		if (new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb").exists()) {
			return 0;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return 2;
	}
	
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private boolean mBound;
			
			// The service's messages arrive on the main thread.
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_STATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					} else if (msg.what == MSG_PROGRESS) {
						// In this stub the progress arrives as two longs in the Bundle; the
						// library's messenger sends a parcelled DownloadProgressInfo.
						Bundle data = msg.getData();
						DownloadProgressInfo progress = new DownloadProgressInfo();
						progress.mOverallTotal = data.getLong(KEY_TOTAL);
						progress.mOverallProgress = data.getLong(KEY_PROGRESS);
						client.onDownloadProgress(progress);
					}
				}
			});
			
			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			
			@Override
			public void connect(Context context) {
				mBound = context.bindService(new Intent(context, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}
			
			@Override
			public void disconnect(Context context) {
				if (mBound) {
					context.unbindService(mConnection);
					mBound = false;
				}
			}
			
			@Override
			public Messenger getMessenger() {
				return mMessenger;
			}
		};
	}
}

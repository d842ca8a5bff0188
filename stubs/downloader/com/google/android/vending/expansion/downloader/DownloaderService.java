// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library. The licence server that the library asks is
// a stand-in too, and it always refuses, so no download ever starts.
package com.google.android.vending.expansion.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The download service. Before any download it asks the licence server which files to fetch, and
 * it sends its state to each client that registers.
 */
public class DownloaderService extends Service {
	
	private static final int STATE_IDLE = 1;
	private static final int STATE_FETCHING_URL = 2;
	private static final int STATE_PAUSED_BY_REQUEST = 7;
	private static final int STATE_FAILED_UNLICENSED = 15;
	private static final String CHANNEL_ID = "downloader";
	
	private int mState = STATE_IDLE;
	/**
	 * Nothing in this stub reads the stored flags, whereas the library uses them, for instance to
	 * allow downloading over a cellular network.
	 */
	private int mFlags;
	private PendingIntent mNotificationClient;
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_PAUSE:
				setState(STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_CONTINUE:
				checkLicense();
				break;
			case DownloaderServiceMarshaller.MSG_SET_FLAGS:
				mFlags = msg.arg1;
				break;
			case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
				mClients.add(msg.replyTo);
				sendState(msg.replyTo);
				break;
			}
		}
	});
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		checkLicense();
		return START_NOT_STICKY;
	}
	
	private void checkLicense() {
		setState(STATE_FETCHING_URL);
		// The licence server's stand-in names no files for any app: it refuses.
		setState(STATE_FAILED_UNLICENSED);
	}
	
	private void setState(int state) {
		mState = state;
		for (Messenger client : mClients) {
			sendState(client);
		}
		// The notification shows only the raw state number, whereas the library shows a text for
		// each state and the download's progress.
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
		manager.notify(1, new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText("Download state " + state)
				.setContentIntent(mNotificationClient)
				.build());
	}
	
	private void sendState(Messenger client) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}

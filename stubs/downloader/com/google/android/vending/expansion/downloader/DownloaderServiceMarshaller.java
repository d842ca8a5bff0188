// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Turns a client's calls into messages to the download service.
 */
public class DownloaderServiceMarshaller {
	
	static final int MSG_PAUSE = 1;
	static final int MSG_CONTINUE = 2;
	static final int MSG_SET_FLAGS = 3;
	static final int MSG_CLIENT_UPDATED = 4;
	
	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void requestPauseDownload() {
				send(MSG_PAUSE, 0, null);
			}
			
			@Override
			public void requestContinueDownload() {
				send(MSG_CONTINUE, 0, null);
			}
			
			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_FLAGS, flags, null);
			}
			
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}

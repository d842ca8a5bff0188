// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The download screen's side: told of the service's connection, its state and its progress.
 */
public interface IDownloaderClient {
	
	void onServiceConnected(Messenger service);
	
	/**
	 * The library's interface also defines the STATE_ constants; this one doesn't.
	 */
	void onDownloadStateChanged(int newState);
	
	void onDownloadProgress(DownloadProgressInfo progress);
}

// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client asks of the download service, through DownloaderServiceMarshaller.CreateProxy.
 */
public interface IDownloaderService {
	
	/**
	 * The library's interface also has requestAbortDownload and requestDownloadStatus; this one
	 * lacks both.
	 */
	void requestPauseDownload();
	
	void requestContinueDownload();
	
	void setDownloadFlags(int flags);
	
	void onClientUpdated(Messenger clientMessenger);
}

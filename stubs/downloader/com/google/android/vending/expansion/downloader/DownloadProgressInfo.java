// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library.
package com.google.android.vending.expansion.downloader;

/**
 * Progress of the whole download, in bytes.
 */
public class DownloadProgressInfo {
	
	/**
	 * Only two fields here; the library's class also carries time remaining and current speed.
	 */
	public long mOverallTotal;
	public long mOverallProgress;
}

/*
 * Runs once as a thread. run sends a GET for the zip, made conditional on the modification time of
 * index.html when that file exists, and reports the outcome through the listener on the same
 * thread. On 200 it first clears the target directory and then extracts every entry into it, so
 * the cache holds only the new archive's files; on 304 the cache is left as it is. Any exception,
 * including one thrown partway through extraction, is logged and reported as failed.
 */
package com.hg.coreframework.moregames;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the moregames zip and unpacks it into the cache directory. The request is conditional
 * on the cached index.html, so an unchanged archive is not downloaded again.
 */
public class MoregamesCacheUpdater extends Thread {
	
	private final boolean mEnableDebugLogs;
	private final String mUrl;
	private final File mTargetDir;
	private final IMoregamesCacheUpdaterListener mListener;
	
	public MoregamesCacheUpdater(boolean enableDebugLogs, String url, File targetDir,
			IMoregamesCacheUpdaterListener listener) {
		mEnableDebugLogs = enableDebugLogs;
		mUrl = url;
		mTargetDir = targetDir;
		mListener = listener;
	}
	
	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			File indexFile = new File(mTargetDir, "index.html");
			if (indexFile.exists()) {
				// The time is index.html's last write, which is normally the last unpack, so the
				// server answers 304 if the zip has not changed since then.
				connection.setIfModifiedSince(indexFile.lastModified());
			}
			int responseCode = connection.getResponseCode();
			if (mEnableDebugLogs) {
				Log.d(MoregamesManager.LOG_TAG, "MoregamesCacheUpdater: " + mUrl + " answered " + responseCode);
			}
			
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				mListener.onMoregamesCacheUpdateSkipped();
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				// The old cache is cleared before the body is read, so a download that fails here
				// leaves the directory empty or only partly filled.
				deleteContents(mTargetDir);
				unzip(new ZipInputStream(connection.getInputStream()));
				mListener.onMoregamesCacheUpdateSuccess();
			} else {
				mListener.onMoregamesCacheUpdateFailed();
			}
			connection.disconnect();
		} catch (Exception e) {
			Log.e(MoregamesManager.LOG_TAG, "MoregamesCacheUpdater: update failed: " + e);
			mListener.onMoregamesCacheUpdateFailed();
		}
	}
	
	/**
	 * Goes depth first, so each folder is already empty when delete is called on it; the directory
	 * passed in is kept. For a plain file, listFiles returns null and nothing more happens.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteContents(file);
				file.delete();
			}
		}
	}
	
	private void unzip(ZipInputStream zip) throws Exception {
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(mTargetDir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			// Creates the parent folder for a file whose folder entry is missing or comes later in
			// the archive, such as img/logo.png.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			int count;
			// read returns -1 at the end of the current entry, not the whole archive, so each file
			// gets only its own bytes.
			while ((count = zip.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
		}
		zip.close();
	}
}

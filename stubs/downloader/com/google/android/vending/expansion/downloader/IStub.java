// Stand-in for Google's APK-expansion downloader library, which no registry here serves: written
// from this project's callers, not from the library.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * A client's binding to the download service, made by DownloaderClientMarshaller.CreateStub.
 */
public interface IStub {
	
	void connect(Context context);
	
	void disconnect(Context context);
	
	Messenger getMessenger();
}

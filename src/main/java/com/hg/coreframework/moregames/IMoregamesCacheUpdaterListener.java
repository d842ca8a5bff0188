/*
 * Reports the end of an updater run: 304 gives skipped, an unpacked 200 gives success, and any
 * other answer or an exception gives failed.
 */
package com.hg.coreframework.moregames;

/**
 * Told by MoregamesCacheUpdater how a cache refresh ended. It is called on the updater's thread.
 */
public interface IMoregamesCacheUpdaterListener {
	
	void onMoregamesCacheUpdateSkipped();
	
	void onMoregamesCacheUpdateSuccess();
	
	void onMoregamesCacheUpdateFailed();
}

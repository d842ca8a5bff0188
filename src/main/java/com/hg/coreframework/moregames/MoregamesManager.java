/*
 * Shows a "more games" web page and feeds native code a rotating promo icon, either loading the
 * page from a remote URL or from a locally cached copy that is refreshed in the background. init
 * reads the platform string, sets the mode and URL that the other methods read, starts a cache
 * download if needed, and reports completion and a first icon to native code. displayMoregames
 * opens MoregamesActivity with the URL and screen size as intent extras. Its play button closes
 * the activity and starts another cache refresh. All state is static: mIsCacheUpdating blocks
 * overlapping refreshes and hides the cache meanwhile, and iconNames is the icon list that rotates
 * through an index kept in SharedPreferences.
 */
package com.hg.coreframework.moregames;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hg.coreframework.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoregamesManager {
	
	public static final String LOG_TAG = "MoregamesManager";
	public static final String INTENT_EXTRA_LOAD_WITH_URL =				"com.hg.moregames.extra.loadwithUrl";
	public static final String INTENT_EXTRA_WEBVIEW_URL =				"com.hg.moregames.extra.url";
	public static final String INTENT_EXTRA_AUTHORITY =					"com.hg.moregames.extra.authority";
	public static final String INTENT_EXTRA_VIEW_WIDTH =					"com.hg.moregames.extra.view.width";
	public static final String INTENT_EXTRA_VIEW_HEIGHT =				"com.hg.moregames.extra.view.height";
	public static final String BACKEND_KEY_PLATFORM =					"moregames.platform";
	public static final String CACHE_SUBDIR =							"moregames";
	private static final String PREFS_FILE =								"com.hg.framework.moregames.MoregamesManager";
	private static final String PREFS_MOREGAMES_ICON_INDEX =				"moregamesIconIndex";
	private static boolean mEnableDebugLogs;
	private static boolean mLoadFromUrl;
	private static String mMoregamesPlatform;
	private static String mAuthority;
	/**
	 * Icon file names built from data.json; while it is empty, the next icon lookup rebuilds it
	 * from disk.
	 */
	private static ArrayList<String> iconNames =							new ArrayList<String>();
	private static boolean mIsCacheUpdating =								false;
	
	
	/**
	 * Every outcome clears mIsCacheUpdating so later refreshes and cache checks work again.
	 */
	private static IMoregamesCacheUpdaterListener mCacheUpdaterListener = new IMoregamesCacheUpdaterListener()
	{
		@Override
		public void onMoregamesCacheUpdateSkipped() {
			mIsCacheUpdating = false;
		}
		
		@Override
		public void onMoregamesCacheUpdateSuccess() 
		{	
			// After a new download, clearing the list forces data.json to be read again, and
			// resetting the stored index to 100 makes the rotation restart at the first icon.
			iconNames.clear();
			resetMoregamesIconIndex();
			
			byte[] icon = getMoregamesIcon();
			if (icon != null)
			{
				fireOnIconLoaded( icon );
			}
			mIsCacheUpdating = false;
		}

		@Override
		public void onMoregamesCacheUpdateFailed() 
		{
			mIsCacheUpdating = false;
		}
	};
	
	
	/**
	 * Creates MoregamesActivity intent
	 * 
	 * @return an intent to launch MoregamesActivity
	 */
	protected static Intent createMoregamesIntent() {
		return  new Intent(Platform.getMainActivity(), MoregamesActivity.class);
	}
	
	
	public static void displayMoregames() {
		
		if (mEnableDebugLogs) {
			Log.d(LOG_TAG, "MoregamesManager: displayMoregames()\n");
		}

		// In cache mode without a usable cache no page is shown; native code gets the play-button
		// event at once so the game carries on.
		if (!mLoadFromUrl && !isCacheAvailable()) {
			fireOnPlayButtonClickedJNI();
			return;
		}
		
		String webviewUrl = mMoregamesPlatform;
		if (!mLoadFromUrl) {
			// In cache mode the web view gets the cache directory path with a trailing slash
			// instead of the remote URL.
			webviewUrl = getMoregamesCacheDir() + "/";
		}
		
		DisplayMetrics displayMetrics =	Platform.getDisplayMetrics();
		int viewWidth = displayMetrics.widthPixels;
		int viewHeight = displayMetrics.heightPixels;
		
		Intent intent = createMoregamesIntent();
		intent.putExtra(INTENT_EXTRA_LOAD_WITH_URL, mLoadFromUrl);
		intent.putExtra(INTENT_EXTRA_WEBVIEW_URL, webviewUrl);
		intent.putExtra(INTENT_EXTRA_AUTHORITY, mAuthority);
		intent.putExtra(INTENT_EXTRA_VIEW_WIDTH, viewWidth);
		intent.putExtra(INTENT_EXTRA_VIEW_HEIGHT, viewHeight);
		
		startMoregamesActivity( intent );		
	}
	
	public native static void fireOnIconLoaded(byte[] icon);
	
	public native static void fireOnInitCompleted();
	
	/**
	 * Closes the MoregamesActivity.
	 * Starts a cache update and always notifies the framework.
	 */
	public static void fireOnPlayButtonClicked(MoregamesActivity activity) {
		
		if (mEnableDebugLogs) {
			Log.d(LOG_TAG, "MoregamesManager(): fireOnPlayButtonClicked()");
		}
		
		// The cache is refreshed before native code is notified, and the activity is finished
		// last.
		updateMoregamesCache();
		
		fireOnPlayButtonClickedJNI();
		
		activity.finish();
	}
	
	public native static void fireOnPlayButtonClickedJNI();
	
	
	/**
	 * Returns the canonical app cache directory plus the moregames subfolder, or null when there
	 * is no cache directory or the path cannot be resolved.
	 */
	private static File getMoregamesCacheDir()
	{
		File cacheDir = Platform.getMainActivity().getCacheDir();
		if (cacheDir != null)
		{
			try
			{
				return new File(cacheDir.getCanonicalPath(), CACHE_SUBDIR);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the next icon in the rotation into a byte array sized by the file length. Each
	 * successful lookup moves the stored index on. Returns null when there is no cache directory,
	 * no icon list, no file, or a read error.
	 */
	private static byte[] getMoregamesIcon()
	{
		File cacheDir = getMoregamesCacheDir();
		if (cacheDir != null && cacheDir.isDirectory())
		{
			File moregamesIconFile = getMoregamesIconFile(cacheDir);
			if (moregamesIconFile == null || !moregamesIconFile.exists()) {
				return null;
			}
			try {
				int size = (int) moregamesIconFile.length();
				byte[] bytes = new byte[size];
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(moregamesIconFile));
				buf.read(bytes, 0, bytes.length);
				buf.close();
				return bytes;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not open file: " + moregamesIconFile.getName());
			}
		}
		return null;
	}

	/**
	 * Moregames preview screen icons are shown in sequence.
	 * This function returns the picture for the current position and increments this position value.
	 * @return the next icon
	 */
	private static File getMoregamesIconFile(File targetDir) {
		if (targetDir == null || !targetDir.exists()) {
			return null;
		}
		
		boolean gotNewIconRecords = false;
		// The list is built only once per load; later calls just advance the index.
		if (iconNames.isEmpty()) {
			gotNewIconRecords = true;
			
			ArrayList<String> iconIds = new ArrayList<String>();
			
			File indexJsonFile = new File(targetDir.getAbsolutePath() + "/data.json");
			BufferedReader jsonReader = null;
			JSONObject dataJson = null;
			try {
				jsonReader = new BufferedReader(new FileReader(indexJsonFile));
				StringBuilder builder = new StringBuilder();
				String line;
				while((line = jsonReader.readLine()) != null) {
				    builder.append(line);
				    builder.append("\n");
				}
				if (builder.length() > 0) {
					dataJson = new JSONObject(builder.toString());
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error reading the data json file.");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error reading the data json file.");
			} finally {
				if (jsonReader != null) {
					try {
						jsonReader.close();
					} catch (IOException e) {
						// nothing
					}
				}
			}
			
			try {
				if (dataJson != null) {
					JSONArray jFixedBanners;
					JSONArray jPackages;
					JSONArray jGroups = dataJson.getJSONArray("groups");
					String packageName = Platform.getApplication().getPackageName();
					
					// A group with an empty packages list adds its fixedBanners to the result. The
					// first group with a matching package replaces everything gathered so far with
					// its own banners and ends the loop.
					for (int i = 0; i < jGroups.length(); i++) {
						jPackages = jGroups.getJSONObject(i).getJSONArray("packages");
						
						boolean gotPackagesMatch = false;
						if(jPackages.length() != 0)
						{
							for (int j = 0; j < jPackages.length(); j++)
							{
								if(matchPackages(jPackages.getString(j), packageName))
								{
									iconIds.clear();
									jFixedBanners = jGroups.getJSONObject(i).getJSONArray("fixedBanners");
									for (int k = 0; k < jFixedBanners.length(); k++)
									{
										iconIds.add( jFixedBanners.getString(k) );
									}
									gotPackagesMatch = true;
									break;
								}
							}
							
							if(gotPackagesMatch)
							{
								break;
							}
						}
						else
						{
							jFixedBanners = jGroups.getJSONObject(i).getJSONArray("fixedBanners");
							for (int k = 0; k < jFixedBanners.length(); k++)
							{
								iconIds.add( jFixedBanners.getString(k) );
							}
						}
					}
					
					// Banners whose own packages match this app are dropped, so the app is not
					// promoted to itself. The loop walks a copy because removing from the list
					// being iterated would throw.
					JSONObject jBanners = dataJson.getJSONObject("banners");
					JSONObject jSingleBanner;
					ArrayList<String> iconIdsClone = new ArrayList<String>(iconIds);
					for(String bannerId : iconIdsClone)
					{
						jSingleBanner = jBanners.optJSONObject(bannerId);
						if(jSingleBanner != null)
						{
							jPackages = jSingleBanner.getJSONArray("packages");
							
							for (int i = 0; i < jPackages.length(); i++)
							{
								if(matchPackages(jPackages.getString(i), packageName))
								{
									iconIds.remove(bannerId);
								}
							}
						}
					}
					
					iconIdsClone.clear();
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getMessage());
				e.printStackTrace();
			}

			if (!iconIds.isEmpty())
			{
				for (String id : iconIds) {
					iconNames.add("icon_" + id + ".png");
				}
			}
		}
		
		// Paths are resolved against targetDir, so the icon files are expected beside data.json.
		if (iconNames != null && !iconNames.isEmpty()) {
			int i = getMoregamesIconIndex(gotNewIconRecords);
			return new File(targetDir.getAbsolutePath() + "/" + iconNames.get(i));
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Helper function for getMoregamesIconFile.
	 * Gets the last viewed index and increments it
	 * @param gotNewIconRecords If there is a new icon record
	 * @return The new moregames icon index
	 */
	private static int getMoregamesIconIndex(boolean gotNewIconRecords) {
		// The stored value is always the last returned index plus one, or 100 after a reset. When
		// a list was just built, the decrement points back at the last shown icon. Example with 3
		// icons: stored 100 becomes 99, which wraps to 0, and 1 is saved. The next calls return 1
		// and then 2, then the stored 3 wraps to 0. After a restart with 2 stored, the decrement
		// gives 1, the same icon as before.
		Context ctx = Platform.getMainActivity().getApplicationContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		int iconIndex = prefs.getInt(PREFS_MOREGAMES_ICON_INDEX, 100);
		if (gotNewIconRecords) {
			iconIndex--;			
		}
		
		if (iconNames != null) {
			if (iconIndex < 0) {
				iconIndex = iconNames.size() - 1;
			}
			if (iconIndex >= iconNames.size()) {
				iconIndex = 0;
			}
		}

		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREFS_MOREGAMES_ICON_INDEX, iconIndex + 1);
		edit.commit();
		return iconIndex;
	}
	
	public static void init(String platform, String authority) {
		
		// Debug logging is switched on unconditionally here.
		mEnableDebugLogs = true;

		if (mEnableDebugLogs) {
			Log.d(LOG_TAG, "MoregamesManager: platform = " + platform);
		}
		
		// A missing platform falls back to "android". Any value that is not an http or https URL
		// becomes the name of a zip archive on a fixed content host and selects cache mode.
		if (platform == null || platform.isEmpty()) {
			platform = "android";
		}

		if (platform.startsWith("http://") || platform.startsWith("https://")) {
			mLoadFromUrl = true;
		} else {
			platform = "https://content.example/" + platform + ".zip";
			mLoadFromUrl = false;
		}
		
		mMoregamesPlatform = platform;
		if (mMoregamesPlatform == null) {
			Log.e(LOG_TAG,
					"MoregamesManager: ctor()\n" +
							"    ERROR creating the plugin\n" +
							"    Missing moregames url, " +
							"use " + BACKEND_KEY_PLATFORM + " to set the url");
			throw new IllegalArgumentException("Failed to create MoregamesBackend");
		}

		mAuthority = authority;
		
		// Only cache mode with no cache present triggers a download here; an existing cache is
		// reused until the next play-button press.
		if (!mLoadFromUrl && !isCacheAvailable()) {
			updateMoregamesCache();
		}
		
		byte[] icon = getMoregamesIcon();
		// Init completion is reported before the first icon is delivered.
		fireOnInitCompleted();
		
		if (icon != null) {
			fireOnIconLoaded(icon);
		}
	}
	
	private static void resetMoregamesIconIndex() {
		Context ctx = Platform.getMainActivity().getApplicationContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREFS_MOREGAMES_ICON_INDEX, 100);
		edit.commit();
	}
	
	/**
	 * The cache counts as present only when index.html exists in the cache folder. While a refresh
	 * runs it is reported missing, so the page is not opened from files being rewritten.
	 */
	private static boolean isCacheAvailable() {
		if (mIsCacheUpdating) {
			return false;
		}
		
		File dir = getMoregamesCacheDir();
		if (dir != null && dir.exists()) {
			File indexFile = new File(dir, "index.html");
			return indexFile.exists();
		} else {
			return false;
		}
	}

	/**
	 * Advances the rotation and sends the icon to native code; nothing is sent when no icon is
	 * found.
	 */
	public static void loadNextMoregamesIcon() {
		byte[] icon = getMoregamesIcon();
		
		if (icon != null) {
			fireOnIconLoaded(icon);
		}
	}
	
	/**
	 * Matches when either string contains the other, so "com.hg" matches the package "com.hg.game"
	 * and the reverse.
	 */
	private static boolean matchPackages(String packageFromDataFile, String packageName) {
		return (packageFromDataFile.indexOf(packageName) > -1 || packageName.indexOf(packageFromDataFile) > -1);
	}
	
	/**
	 * Starts a new activity to display moregames.
	 */
	protected static void startMoregamesActivity(Intent intent) {
		Platform.getMainActivity().startActivity(intent);
	}
	
	protected static void updateMoregamesCache() {
		
		// Does nothing in URL mode, where there is no cache, or when a refresh is already running.
		if (mLoadFromUrl || mIsCacheUpdating) {
			return;
		}
		
		// The flag is set before the updater starts, so a second call made meanwhile returns
		// early. It also makes isCacheAvailable report false until the listener clears it.
		mIsCacheUpdating = true;
		
		if (mEnableDebugLogs) {
			Log.d(LOG_TAG, "MoregamesBackendRichMoregames(): updateMoregamesCache()\n");
		}
		
		File targetDir = getMoregamesCacheDir();
		if (targetDir != null) {
			MoregamesCacheUpdater updater = new MoregamesCacheUpdater(
					mEnableDebugLogs, 
					mMoregamesPlatform,
					targetDir,
					mCacheUpdaterListener);
			updater.start();
		}
	}
}

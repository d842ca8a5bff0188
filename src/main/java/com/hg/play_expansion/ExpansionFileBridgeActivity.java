/*
 * Makes sure the expansion files are present and valid before the activity finishes. It requests
 * storage permissions on older Android versions and starts the downloader service when files are
 * missing, then shows the service's state and progress in a status text, a progress bar and
 * buttons. Control runs from onCreate to checkForExpansionFiles and on to
 * onWritePermissionGranted. That step either finishes through onDownloadCompleted or creates a
 * client stub, which onResume connects and onStop disconnects. Once the service is connected,
 * onServiceConnected builds the proxy that Pause and Resume use, and the service reports back
 * through onDownloadStateChanged and onDownloadProgress.
 */
package com.hg.play_expansion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.hg.coreframework.ExpansionFileManager;
import com.hg.coreframework.IPermissionCallback;
import com.hg.coreframework.NotificationActivity;
import com.hg.coreframework.PermissionManager;

import java.util.Locale;

/**
 * Acts as the downloader client: the stub it creates routes service callbacks to the
 * IDownloaderClient methods below.
 */
public final class ExpansionFileBridgeActivity extends Activity implements IDownloaderClient
{
	/** Stored downloaderClientStub for connecting to the download service. **/
	private IStub						downloaderClientStub;

	/** Proxy to the downloader remote service. **/
	private IDownloaderService			downloaderRemoteService;

	/** Dialog when using cellular connections to confirm the download process. **/
	private Dialog						cellularPermissionDialog;

	/** TextView for displaying information about the download progress. **/
	private TextView					statusText;

	/** ProgressBar indicating the current progress of the download. **/
	private ProgressBar					progressBar;

	/** Button to pause the download process. **/
	private Button						pauseButton;

	/** Button to resume the download process. **/
	private Button						resumeButton;

	/** Button to retry the download when it failed for some reason. **/
	private Button						retryButton;

	/** Button to open settings for write permissions. **/
	private Button						settingsButton;

	/**
	 * Flag indicating whether resuming the download needs the user to
	 * confirm downloading on cellular networks.
	 **/
	private boolean						requiresCellularPermission	= false;

	/**
	 * Takes one of three paths. If all files already validate, it completes at once. Below Android
	 * 13, if either storage permission is missing, it asks for both and continues from the
	 * callback. Otherwise it goes straight to the download step, so Android 13 and later never
	 * request storage permissions here.
	 */
	private void checkForExpansionFiles()
	{
		if (ExpansionFileManager.areAllFilesValid())
		{
			onDownloadCompleted();
		}
		else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
				&& (!PermissionManager.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) || !PermissionManager
						.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)))
		{
			PermissionManager.requestPermissionsWithExplanation(this, -1, new IPermissionCallback()
			{
				@Override
				public void handle(int requestCode, String[] permissions, boolean[] flags)
				{
					// Only the first flag decides, and an empty result counts as a denial. A
					// denial is reported as state 20, a code that only this class's switch
					// handles, which shows Retry and Settings.
					if (flags.length != 0 && flags[0])
					{
						onWritePermissionGranted();
					}
					else
					{
						// Write permission denied
						onDownloadStateChanged(20);
					}

				}
			}, new String[] {
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					R.string.T_ANDROIDM_PERMISSION_OBB_TEXT);
		}
		else
		{
			onWritePermissionGranted();
		}
	}

	/**
	 * Reached from three places: files valid at check time, the service reporting nothing to
	 * download, or state 5 after a one-second delay. This is the only place the activity finishes.
	 */
	private void onDownloadCompleted()
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onDownloadCompleted");
		ExpansionFileManager.checkReadPermissions();
		finish();
	}

	private void onWritePermissionGranted()
	{
		Intent notifierIntent = new Intent(this, NotificationActivity.class);
		notifierIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_IMMUTABLE is needed because apps targeting Android 12 or later must state whether a
		// PendingIntent is mutable. FLAG_UPDATE_CURRENT refreshes the extras of an existing
		// matching intent.
		int notificationFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, notificationFlags);

		try
		{
			// Any nonzero result means a download is needed. The stub created below is connected
			// in onResume or by Retry and disconnected in onStop, not here.
			int startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(this, pendingIntent,
							ObbDownloaderService.class);

			// No download necessary
			if (startResult == 0)
			{
				onDownloadCompleted();
			}
			else
			{
				downloaderClientStub = DownloaderClientMarshaller.CreateStub(
						this, ObbDownloaderService.class);

				// Until the connected service reports a state, the screen shows the
				// validation-failed text with only Retry visible. The first onDownloadStateChanged
				// call then replaces this layout.
				statusText.setText(getResources().getString(R.string.text_validation_failed));
				progressBar.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				resumeButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// No stub exists on this path, so onResume connects nothing and Retry is the only way
			// to try again.
			e.printStackTrace();

			statusText.setText(getResources().getString(R.string.state_failed));
			progressBar.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
			resumeButton.setVisibility(View.GONE);
			retryButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Not calling super keeps the system from closing the activity on Back, so the user cannot
	 * leave before the files are ready.
	 */
	@Override
	public void onBackPressed()
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onBackPressed");
		// Back button is ignored while this activity is shown
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onCreate");

		setContentView(R.layout.activity_expansion_file_brige);

		statusText = findViewById(R.id.expansion_file_status_text);
		progressBar = findViewById(R.id.expansion_file_progress_bar);

		pauseButton = findViewById(R.id.expansion_file_pause_button);
		pauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The proxy is set only in onServiceConnected, so pausing works once the service
				// has connected.
				downloaderRemoteService.requestPauseDownload();
			}
		});

		final ExpansionFileBridgeActivity activity = this;
		resumeButton = findViewById(R.id.expansion_file_resume_button);
		resumeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The flag is set by the roaming and cellular-permission states. In those states a
				// confirmation dialog must come before resuming, and the dialog also switches on
				// cellular downloads.
				if (requiresCellularPermission)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);

					builder.setPositiveButton(R.string.dialog_cellular_yes,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// Cleared so that later resumes skip the dialog until a new
									// state sets the flag again.
									requiresCellularPermission = false;
									// Allow downloading over cellular
									downloaderRemoteService
											.setDownloadFlags(1);
									downloaderRemoteService
											.requestContinueDownload();
									dialog.dismiss();
									// Clearing the field stops states 3 and 4 from dismissing a
									// dialog that is already closed.
									cellularPermissionDialog = null;
								}
							});

					builder.setNegativeButton(R.string.dialog_cellular_no,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									cellularPermissionDialog = null;
								}
							});

					builder.setTitle(R.string.dialog_cellular_title);
					builder.setMessage(R.string.dialog_cellular_text);

					// Kept in a field so that states 3 and 4 can close it if the download
					// continues before the user answers.
					cellularPermissionDialog = builder.create();
					cellularPermissionDialog.show();
				}
				else
				{
					downloaderRemoteService.requestContinueDownload();
				}
			}
		});

		retryButton = findViewById(R.id.expansion_file_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Retry starts from scratch. The files are deleted, and the old stub is
				// disconnected and dropped so a new one is created. Then the whole check runs
				// again, including the permission request. The activity is visible, so a new
				// stub is connected here, as onResume will not run for it.
				ExpansionFileManager.deleteExistingFiles();

				if (downloaderClientStub != null)
				{
					downloaderClientStub.disconnect(activity);
					downloaderClientStub = null;
				}

				checkForExpansionFiles();

				// Still null when the check found valid files or is waiting on the permission
				// request, so there is nothing to connect.
				if (downloaderClientStub != null)
				{
					downloaderClientStub.connect(activity);
				}
			}
		});

		settingsButton = findViewById(R.id.expansion_file_settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the system details page for this package, where the user can grant the
				// storage permission that was denied in state 20.
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});

		checkForExpansionFiles();
	}

	@Override
	public void onDestroy()
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onDestroy");
		super.onDestroy();
	}

	/**
	 * Turns bytes into megabytes with one decimal place. For example, 52428800 of 104857600 bytes
	 * gives "(50.0 MB / 100.0 MB)" after the downloading label. Locale.US keeps the decimal point
	 * a dot in every locale.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Create one decimal place strings for downloaded and total megabytes
		String strDownloaded = String.format(Locale.US, "%.1f",
				progress.mOverallProgress / 1024.0f / 1024.0f);
		String strTotal = String.format(Locale.US, "%.1f",
				progress.mOverallTotal / 1024.0f / 1024.0f);
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.state_downloading));
		sb.append(" (");
		sb.append(strDownloaded);
		sb.append(" MB / ");
		sb.append(strTotal);
		sb.append(" MB)");

		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onDownloadProgres");

		String downloadStatusString = sb.toString();
		Log.d("ExpansionFileManager", downloadStatusString);

		statusText.setText(downloadStatusString);
	}

	/**
	 * Maps each service state code to a status text and a set of visible controls. Each case sets
	 * only the flags it needs. By default the progress bar stays visible and every button is
	 * hidden.
	 */
	@Override
	public void onDownloadStateChanged(int newState)
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onDownloadStateChanged\nNew State: "
						+ newState + '\n');

		Resources resources = getResources();
		boolean showStatus = true;
		boolean showPause = false;
		boolean showResume = false;
		boolean showRetry = false;
		boolean showSettings = false;

		switch (newState)
		{
		case 1:
			// Download not yet started
			statusText.setText(resources.getString(R.string.state_idle));
			break;

		case 2:
			// Fetching URL for main download
			statusText.setText(resources
					.getString(R.string.state_fetching_url));
			break;
		case 3:
			// Connecting to download server
			statusText.setText(resources.getString(R.string.state_connecting));

			// A connecting or running download means the service went ahead, so any open cellular
			// confirmation dialog is no longer needed.
			if (cellularPermissionDialog != null)
			{
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;
		case 4:
			// Download running
			statusText.setText(resources.getString(R.string.state_downloading));
			showPause = true;

			if (cellularPermissionDialog != null)
			{
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;

		// Files are validated again before finishing. On success, the completed text stays on
		// screen for one second, posted through a Handler on the current thread's looper, before
		// onDownloadCompleted runs. If validation fails, Retry is offered instead.
		case 5:
			showStatus = false;
			if (ExpansionFileManager.areAllFilesValid())
			{
				statusText.setText(resources.getString(R.string.state_completed));

				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						onDownloadCompleted();
					}
				};
				(new Handler()).postDelayed(runnable, 1000);
			}
			else
			{
				showRetry = true;
				statusText.setText(resources.getString(R.string.text_validation_failed));
			}
			break;

		case 6:
			statusText.setText(resources
					.getString(R.string.state_paused_network_unavailable));
			showResume = true;
			showStatus = false;
			break;
		case 7:
			statusText
					.setText(resources.getString(R.string.state_paused_by_request));
			showResume = true;
			showStatus = false;
			break;
		case 10:
			statusText.setText(resources
					.getString(R.string.state_paused_wifi_disabled));
			showResume = true;
			showStatus = false;
			break;
		case 11:
			statusText.setText(resources
					.getString(R.string.state_paused_wifi_unavailable));
			showResume = true;
			showStatus = false;
			break;
		case 12:
			statusText.setText(resources
					.getString(R.string.state_paused_roaming));
			// Roaming goes through the same confirmation dialog as cellular permission before the
			// download can resume.
			requiresCellularPermission = true;
			showResume = true;
			showStatus = false;
			break;
		case 8:
		case 9:
			statusText.setText(resources
					.getString(R.string.state_require_cellular_permission));
			requiresCellularPermission = true;
			showResume = true;
			showStatus = false;
			break;

		case 13:
			statusText.setText(resources
					.getString(R.string.state_paused_network_setup_failure));
			showResume = true;
			showStatus = false;
			break;
		case 14:
			statusText.setText(resources
					.getString(R.string.state_paused_sdcard_unavailable));
			showResume = true;
			showStatus = false;
			break;

		case 19:
			statusText.setText(resources.getString(R.string.state_failed));
			showRetry = true;
			showStatus = false;
			break;
		case 18:
			statusText.setText(resources
					.getString(R.string.state_failed_cancelled));
			showRetry = true;
			showStatus = false;
			break;
		case 16:
			statusText.setText(resources
					.getString(R.string.state_failed_fetching_url));
			showRetry = true;
			showStatus = false;
			break;
		case 17:
			statusText.setText(resources
					.getString(R.string.state_failed_sdcard_full));
			showRetry = true;
			showStatus = false;
			break;
		case 15:
			statusText.setText(resources
					.getString(R.string.state_failed_unlicensed));
			showResume = true;
			showStatus = false;
			break;
		case 20:
			// Write permission was denied
			statusText.setText(resources.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED));
			showRetry = true;
			showSettings = true;
			showStatus = false;
			break;
		default:
			statusText.setText(resources.getString(R.string.state_unknown));
			break;
		}

		// All five views are set after every state, so no button from an earlier state stays
		// visible by mistake.
		progressBar.setVisibility(showStatus ? View.VISIBLE : View.GONE);
		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		resumeButton.setVisibility(showResume ? View.VISIBLE : View.GONE);
		retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
		settingsButton.setVisibility(showSettings ? View.VISIBLE : View.GONE);
	}

	/**
	 * Passes the system's result to PermissionManager, which made the request in
	 * checkForExpansionFiles and runs its callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Connects the stub each time the activity returns to the foreground, matching the disconnect
	 * in onStop. The stub is null when no download was needed or it could not be created.
	 */
	@Override
	public void onResume()
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onResume");
		if (downloaderClientStub != null)
		{
			downloaderClientStub.connect(this);
		}
		super.onResume();
	}

	/**
	 * Builds the proxy used by Pause and Resume and gives the service this stub's messenger, so
	 * progress and state callbacks reach this activity. The stub must already exist, which holds
	 * because only a connected stub leads here.
	 */
	@Override
	public void onServiceConnected(Messenger service)
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onServiceConnected");
		downloaderRemoteService = DownloaderServiceMarshaller.CreateProxy(service);
		downloaderRemoteService.onClientUpdated(downloaderClientStub
				.getMessenger());
	}

	/**
	 * Disconnects but keeps the stub reference, so onResume can connect it again when the activity
	 * comes back.
	 */
	@Override
	public void onStop()
	{
		Log.d("ExpansionFileManager",
				"ExpansionFileBridgeActivity::onStop");
		if (downloaderClientStub != null)
		{
			downloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

}

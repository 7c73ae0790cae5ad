package net.alvilia.phyre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import unnamed.u5104;

public class GameTemplate2DActivity extends PhyreFrameworkActivity implements IDownloaderClient
{
	public final static String TIME_SERVER = "time.nist.gov";

	private static final float SMOOTHING_FACTOR = 0.005f;

	// natively-implemented method to pass activity results to the native Phyre framework
	public static native void nativeOnActivityResult(Activity mainActivity, int requestCode, int resultCode, Intent data);

	// natively-implemented method to pass the OnPause event to the native code/SDK
	public native void OnPauseHandler();

	public native void OnExpansionFileReadyNative();
	public native void OnPermissionsGrantedNative();

	public static final String PREFS_NAME = "OO2PrefsFile";

	public static String PACKAGE_NAME;

	private static class XAPKFile
	{
		XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
	}

	// ** Add or modify entries here to customise XAPK files.
	private final static XAPKFile[] xAPKS = {
			new XAPKFile(true, 4, 85894721), //last param is the file size in bytes
	};

	// expected CRC32 checksum string for main expansion file
	final static String ExpectedChecksum = "9bd99d0b";

	boolean expansionFilesDelivered()
	{
		for (XAPKFile xf : xAPKS)
		{
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			// The final false asks Helpers not to delete a file whose size does not match.
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
			{
				return false;
			}
		}

		return true;
	}

	public String getExpansionFilesDir()
	{
		// Uses PACKAGE_NAME, which is only set in onCreate; before that the path contains "null".
		String pathDir = Environment.getExternalStorageDirectory() + "/Android/obb/" + PACKAGE_NAME + '/';
		Log.d("OlliOlli2 Debug", "__getExpansionFilesDir: -" + pathDir + "-");
		return pathDir;
	}

	public String getExpansionFileDirAndName()
	{
		// first get the filename and check for existence of the file
		XAPKFile xf = xAPKS[0];
		String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
		Log.d("OlliOlli2 Debug", "__getExpansionAPKFileName: " + fileName);

		String saveName = "";
		// Returns an empty string when the file is absent or its size differs, so callers must
		// check for "" before using the path.
		if (Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
		{
			// then generate the name that will be used to save the file
			saveName = Helpers.generateSaveFileName(this, fileName);
			Log.d("OlliOlli2 Debug", "__generateSaveFileName: " + saveName);
		}

		return saveName;
	}

	/**
	 * Load a string resource by its name
	 *
	 * @param res Resource name [String]
	 * @return Resource string [String]
	 */
	public String getStringResource(String res)
	{
		String packageName = getPackageName();
		int resId = getResources().getIdentifier(res, "string", packageName);

		return getString(resId);
	}

	public boolean isGameControllerConnected()
	{
		boolean retval = false;

		int[] deviceIds = InputDevice.getDeviceIds();

		for (int deviceId : deviceIds)
		{
			InputDevice dev = InputDevice.getDevice(deviceId);
			int sources = dev.getSources();

			// if the device is a game controller return true
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
				|| ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
			{
				retval = true;
				break;
			}
		}

		return retval;
	}

	/**
	 * onActivityResult
	 * Forward activity results to native Phyre framework
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// inform native side of result
		nativeOnActivityResult(this, requestCode, resultCode, data);
	}

	/** onCreate - store the package name */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		u5104.三(this);
		super.onCreate(savedInstanceState);
		// Stored statically so getExpansionFilesDir can build the obb path.
		PACKAGE_NAME = getApplicationContext().getPackageName();
		Log.d("OlliOlli2 Debug", "Package: " + PACKAGE_NAME);
	}

	/** onDestroy - exit the process */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the whole process, so the next launch starts with fresh static state and freshly
		// loaded native libraries.
		System.exit(0);
	}

	/** onPause - notify the native side */
	@Override
	protected void onPause()
	{
		super.onPause();
		// inform native side of pause state
		OnPauseHandler();
	}

	/** onResume - update the system UI visibility */
	@SuppressLint("InlinedApi")
	@Override
	protected void onResume()
	{
		super.onResume();

		View decorView = getWindow().getDecorView();

		// update immersive mode
		// Immersive mode: Available only when running on Android 4.4 and higher
		int sdk = Build.VERSION.SDK_INT;
		// Below Honeycomb no flags are set. From 3.0 the bars are dimmed, from 4.0 the status bar
		// is also hidden, and from 4.4 sticky immersive mode is used.
		if (sdk >= Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			// Backward compatible to Android 3.0
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		else if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sdk < Build.VERSION_CODES.KITKAT)
		{		
			// low profile and full screen
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		else if (sdk >= Build.VERSION_CODES.KITKAT)
		{		
			// Immersive mode: The "sticky" version of the immersive mode (usable on 4.4 or higher)
			setImmersiveSticky(decorView);

			// Listen for view changes
			UiChangeListener(decorView); 
		}
	}

	/** UI change listener - maintain immersive state */
	public void UiChangeListener(final View decorView)
	{
		decorView.setOnSystemUiVisibilityChangeListener
		(
			new View.OnSystemUiVisibilityChangeListener() 
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// When the system bars reappear, the fullscreen flag is cleared and immersive
					// mode is set again.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
					{
						setImmersiveSticky(decorView);
					}
				}
			}
		);
	}

	/** Immersive sticky - set view to full screen immersion */
	@SuppressLint("InlinedApi")
	void setImmersiveSticky(View decorView)
	{
		decorView.setSystemUiVisibility
		(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
	}

	/** Get network time - always returns 0 */
	public long getNetworkTime()
	{
		return 0;
	}

	/**
	 * Get whether this device is an Android TV or not
	 *
	 * @return isTV [boolean]
	 */
	public boolean isAndroidTV()
	{
		boolean isTV = false;

		UiModeManager manager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
		isTV = manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

		return isTV;
	}

	/**
	 * Load a shared preference int
	 *
	 * @param spId Preference key [String]
	 */
	public int loadIntSharedPreferences(String spId)
	{
		int iResult = 0;

		Log.d("OlliOlli2 Debug", "__loadSP id: " + spId);

		// get the right prefs file for our app
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A missing key reads as 0.
		iResult = settings.getInt(spId, 0);

		Log.d("OlliOlli2 Debug", "__loadSP id: " + spId + " int: " + iResult);
		
		return iResult;
	}

	/**
	 * Save a shared preference int
	 *
	 * @param spId Preference key [String]
	 * @param iValue Value to save [int]
	 */
	public void saveIntSharedPreferences(String spId, int iValue)
	{
		Log.d("OlliOlli2 Debug", "__saveSP id: " + spId + " int: " + iValue);

		// get the names prefs file for our app
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putInt(spId, iValue);
		// commit writes synchronously, so the value is stored before "done" is logged.
		prefsEditor.commit();

		Log.d("OlliOlli2 Debug", "__saveSP done");
	}

	ProgressDialog barProgressDialog;
	Handler updateBarHandler;

	private void launchBarDialog()
	{
		updateBarHandler = new Handler();

		barProgressDialog = new ProgressDialog(GameTemplate2DActivity.this);
		barProgressDialog.setTitle("Downloading Files...");
		barProgressDialog.setMessage("Download in progress...");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		// Max stays 0 and the bar stays indeterminate until the first progress callback sets real
		// bounds.
		barProgressDialog.setMax(0);
		barProgressDialog.setIndeterminate(true);
		barProgressDialog.setCancelable(false);
		barProgressDialog.show();
	}


	private void manageExpansionFileDownload(boolean success)
	{
		// The stub is created whatever the check found so that onStart and onStop can connect and
		// disconnect it even when no download is needed.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CustomDownloaderService.class);
		if (!success)
		{
			DialogInterface.OnClickListener button = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (whichButton == DialogInterface.BUTTON_POSITIVE) //download
					{
						try
						{
							Intent launchIntent = getIntent();
							// Copies the launch action and categories so the notification reopens
							// this activity the same way. FLAG_UPDATE_CURRENT replaces any
							// existing matching PendingIntent's extras.
							Intent intentToLaunchThisActivityFromNotification = new Intent(GameTemplate2DActivity.this, GameTemplate2DActivity.this.getClass());
							intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

							if (launchIntent.getCategories() != null)
							{
								for (String category : launchIntent.getCategories())
								{
									intentToLaunchThisActivityFromNotification.addCategory(category);
								}
							}

							// Build PendingIntent used to open this activity from Notification
							PendingIntent pendingIntent = PendingIntent.getActivity(GameTemplate2DActivity.this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

							// The dialog must exist before the service starts, because state and
							// progress callbacks write to barProgressDialog.
							launchBarDialog();

							// Request to start the download
							int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(GameTemplate2DActivity.this, pendingIntent, CustomDownloaderService.class);

							// The stub connects only when the service actually has work to do.
							if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
								if (mDownloaderClientStub != null) {
									mDownloaderClientStub.connect(GameTemplate2DActivity.this);
								}
							}
							else
							{
								// The service holds the files as delivered, so they are checked
								// as a completed download.
								onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
							}
						}
						catch (PackageManager.NameNotFoundException e)
						{
							Log.e("OlliOlli2 Debug", "Cannot find package!", e);
						}
					}
					else if (whichButton == DialogInterface.BUTTON_NEGATIVE) //cancel
					{
						System.exit(0);
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("OlliOlli2: Welcome to Olliwood")
			.setMessage("Game data missing. Data (84MB) needs to be downloaded to play the game.")
			.setPositiveButton("Download", button)
			.setNegativeButton("Cancel", button)
			.setCancelable(false)
			.show();
		}
		else
		{
			Log.d("OlliOlli2 Debug", "__expansion file was ok!");
			Log.d("OlliOlli2 Debug", "__OnExpansionFileReadyNative java!");
			OnExpansionFileReadyNative();
		}
	}


	public void getExpansionFile()
	{
		// The checksum reads the whole file, so it runs on its own thread; dialogs must be built
		// on the UI thread, so the rest is posted there whatever thread calls this.
		new Thread(new Runnable() {
		public void run() {
			final boolean success = validateXAPKFile();
			runOnUiThread(new Runnable() {
			public void run() {
				manageExpansionFileDownload(success);
			}});
		}}).start();
	}


	/**
	 * Get whether a game controller is connected or not.
	 * If no supported controller is connected an alert box is shown, offering to retry.
	 * The game is shut down if exit is pressed.
	 */
	private void showControllerAlertStart()
	{
		boolean controllerConnected = isGameControllerConnected();

		if (!controllerConnected)
		{
			DialogInterface.OnClickListener button = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (whichButton == DialogInterface.BUTTON_POSITIVE) //retry
					{
						// Retry re-checks the controllers and shows a new dialog if none is found
						// yet.
						showControllerAlertStart();
					}
					else if (whichButton == DialogInterface.BUTTON_NEGATIVE) //exit
					{
						System.exit(0);
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("OlliOlli2: Welcome to Olliwood")
			.setMessage("You need a game controller connected to play this game. Please, connect one and try again.")
			.setPositiveButton("Retry", button)
			.setNegativeButton("Exit", button)
			.setCancelable(false)
			.show();
		}
	}

	private IDownloaderService mRemoteService;

	private IStub mDownloaderClientStub;
	private int mState;

	public void onServiceConnected(Messenger m)
	{
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers this client's messenger so the service sends state and progress updates back
		// here.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	public void onDownloadStateChanged(int newState)
	{
		Log.d("OlliOlli2 Debug", "__onDownloadStateChanged: " + newState);
		boolean indeterminate = true;
		boolean showError = false;

		switch (newState)
		{
			case IDownloaderClient.STATE_IDLE:
			// STATE_IDLE means the service is listening, so it's
			// safe to start making remote service calls.
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
				indeterminate = true;
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				indeterminate = false;
				break;

			case IDownloaderClient.STATE_COMPLETED:
				indeterminate = false;
				// A finished download is checked again with CRC32 before native code is told the
				// file is ready; the check runs on its own thread and reports back on the UI thread.
				new Thread(new Runnable() {
				public void run() {
					final boolean success = validateXAPKFile();
					runOnUiThread(new Runnable() {
					public void run() {
						if (success) 
						{
							downloadCompleted();	
						}
						else
						{
							onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
						}
					}});
				}}).start();
				break;

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				indeterminate = false;
				showError = true;
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				indeterminate = false;
				Log.d("OlliOlli2 Debug", "__STATE internet");
				showError = true;
				break;

			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED:
				indeterminate = false;
				showError = true;
				break;

			default:
				indeterminate = true;
				showError = true;
		}

		barProgressDialog.setIndeterminate(indeterminate);

		// Every pause, failure and unknown state ends in this dialog, and its only button exits
		// the process.
		if (showError)
		{
			barProgressDialog.dismiss();
			Log.d("OlliOlli2 Debug", "__show error, then close app");
			DialogInterface.OnClickListener button = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(0);
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("OlliOlli2: Welcome to Olliwood")
			.setMessage("Error downloading the files")
			.setNegativeButton("Ok", button)
			.setCancelable(false)
			.show();
		}
	}

	void downloadCompleted()
	{
		barProgressDialog.dismiss();
		Log.d("OlliOlli2 Debug", "__OnExpansionFileReadyNative java!");
		OnExpansionFileReadyNative();
		Log.d("OlliOlli2 Debug", "__completed ok!");
	}

	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Byte counts are divided by 256 so they fit an int for ProgressDialog; for example,
		// 85894721 >> 8 gives 335526. Max and progress use the same shift, so the ratio is kept.
		barProgressDialog.setMax((int)(progress.mOverallTotal >> 8));
		barProgressDialog.setProgress((int)(progress.mOverallProgress >> 8));
	}

	@Override
	protected void onStart() {
		// The stub is null until manageExpansionFileDownload has run, so early start and stop
		// calls skip it.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	boolean validateXAPKFile()
	{
		XAPKFile xf = xAPKS[0];
		String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
		Log.d("OlliOlli2 Debug", "__getExpansionAPKFileName: " + fileName);

		if (Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
		{
			String saveName = Helpers.generateSaveFileName(this, fileName);
			Log.d("OlliOlli2 Debug", "__generateSaveFileName: " + saveName);

			boolean checksumOk = true;
			try
			{
				InputStream fis = new BufferedInputStream(new FileInputStream(saveName));
				CRC32 checksum = new CRC32();
				// Only the first `read` bytes of each 64 KiB chunk are fed to the CRC, so a short
				// final read is handled.
				byte[] buff = new byte[65536];
				int read = 0;
				//buf fills with data, then checks the -1 ending. will do this for every 65536 bytes
				while ((read = fis.read(buff)) != -1)
				{
					checksum.update(buff, 0, read);
				}
				fis.close();

				String hex = Long.toHexString(checksum.getValue());
				Log.d("OlliOlli2 Debug", "checksum: " + hex);

				// Long.toHexString gives lowercase hex with no leading zeros, so ExpectedChecksum
				// must be written the same way, or equal checksums will not match.
				checksumOk = hex.equals(ExpectedChecksum);
				// The result is returned from inside the try; an IOException falls through and
				// returns false.
				return checksumOk;
			}
			catch (IOException e1)
			{
				checksumOk = false;
			}
			return checksumOk;
		}
		// A missing file or a file of the wrong size fails without being read.
		return false;
	}

	void askPermissions()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Runtime permission checks apply only from API 23; on older versions the permission
			// is granted at install time.
			int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
			else
			{
				runOnUiThread(new Runnable() {
				public void run() {
					OnPermissionsGrantedNative();
				}});
			}
		}
		else
		{
			//pre marshmallow, just notify the permission is granted
			runOnUiThread(new Runnable() {
				public void run() {
					OnPermissionsGrantedNative();
				}});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
			{
				// An empty result array is treated as a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					OnPermissionsGrantedNative();
				}
				else
				{
					DialogInterface.OnClickListener button = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only OK exits; the dialog cannot be cancelled, so OK is the only way
							// out.
							if (whichButton == DialogInterface.BUTTON_POSITIVE) //ok
							{
								System.exit(0);
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(GameTemplate2DActivity.this);
					builder.setTitle("OlliOlli2: Welcome to Olliwood")
					.setMessage("This game needs external storage read/write permissions. The game will now close.")
					.setPositiveButton("Ok", button)
					.setCancelable(false)
					.show();
				}
				return;
			}
		}
	}

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
}

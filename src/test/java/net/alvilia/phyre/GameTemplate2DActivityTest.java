/*
 * Robolectric tests of the activity's behaviour apart from the download. They cover immersive
 * mode, calls to the engine, the storage permission, saved ints, string lookup, the controller
 * alert and TV detection. The static helpers here (engineCalls, shownDialog, assertButton) are
 * also used by ExpansionFileTest. Each test reads engine calls from the shadow's log after idling
 * the main looper, so posted work has already run.
 */
package net.alvilia.phyre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import phyre.engine.ShadowGameTemplate2DActivity;

@RunWith(RobolectricTestRunner.class)
public class GameTemplate2DActivityTest
{
	static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * The decor flags expected after launch, and again after something clears them.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	ActivityController<GameTemplate2DActivity> mController;
	GameTemplate2DActivity mActivity;

	@Before
	public void launch()
	{
		mController = Robolectric.buildActivity(GameTemplate2DActivity.class).setup();
		mActivity = mController.get();
	}

	static List<String> engineCalls()
	{
		// Idles first so engine calls posted to the main looper are logged. ShadowLog keeps every
		// entry of the test, so the list is cumulative.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowGameTemplate2DActivity.TAG))
		{
			calls.add(item.msg);
		}
		return calls;
	}

	static AlertDialog shownDialog(String message)
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Null when no dialog was ever shown, and then the next line fails the test.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	static void assertButton(AlertDialog dialog, int which, String text)
	{
		assertEquals(text, dialog.getButton(which).getText().toString());
		// Visibility is checked too, so a button the dialog keeps hidden fails even when its text
		// matches.
		assertEquals(View.VISIBLE, dialog.getButton(which).getVisibility());
	}

	@Test
	public void launchKeepsImmersiveModeAndTellsTheEngine()
	{
		assertEquals("net.alvilia.phyre", GameTemplate2DActivity.PACKAGE_NAME);
		View decor = mActivity.getWindow().getDecorView();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		// Clearing the flags and dispatching the change makes the activity set them again.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		// RESULT_OK is -1, hence "5 -1" in the log.
		mActivity.onActivityResult(5, Activity.RESULT_OK, null);
		mController.pause();
		assertEquals(List.of("nativeOnActivityResult 5 -1", "OnPauseHandler"), engineCalls());
	}

	@Test
	public void askPermissionsRequestsStorageOrTellsTheEngineWhenHeld()
	{
		mActivity.askPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		// Without the permission, askPermissions requests it with code 1 and tells the engine
		// nothing.
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
		assertEquals(List.of(), engineCalls());

		shadowOf(mActivity.getApplication()).grantPermissions(WRITE);
		mActivity.askPermissions();
		// Once held, the engine is told at once and no request is needed.
		assertEquals(List.of("OnPermissionsGrantedNative"), engineCalls());
	}

	@Test
	public void permissionResultTellsTheEngineOrShowsTheStorageDialog()
	{
		mActivity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(List.of("OnPermissionsGrantedNative"), engineCalls());

		String needsStorage = "This game needs external storage read/write permissions. The game will now close.";
		// Both an explicit denial and an empty result array bring the dialog.
		for (int[] denied : new int[][]{{PackageManager.PERMISSION_DENIED}, {}})
		{
			// Cleared so getLatestAlertDialog sees only this round's dialog.
			ShadowAlertDialog.reset();
			mActivity.onRequestPermissionsResult(1, new String[]{WRITE}, denied);
			assertButton(shownDialog(needsStorage), AlertDialog.BUTTON_POSITIVE, "Ok");
		}
		// Still only the one call from the grant: denials never reach the engine.
		assertEquals(List.of("OnPermissionsGrantedNative"), engineCalls());
	}

	@Test
	public void savedIntReadsBackAndMissingKeyReadsZero()
	{
		mActivity.saveIntSharedPreferences("level", 7);
		assertEquals(7, mActivity.loadIntSharedPreferences("level"));
		// A key never saved reads 0.
		assertEquals(0, mActivity.loadIntSharedPreferences("missing"));
	}

	@Test
	public void stringResourceIsFoundByName()
	{
		assertEquals("Game Template 2D", mActivity.getStringResource("app_name"));
	}

	@Test
	public void controllerAlertOffersRetryUntilAGamepadIsConnected()
	{
		assertFalse(mActivity.isGameControllerConnected());
		// Called by reflection because the test cannot call it directly.
		ReflectionHelpers.callInstanceMethod(mActivity, "showControllerAlertStart");
		AlertDialog alert = shownDialog("You need a game controller connected to play this game. Please, connect one and try again.");
		assertButton(alert, AlertDialog.BUTTON_POSITIVE, "Retry");
		assertButton(alert, AlertDialog.BUTTON_NEGATIVE, "Exit");

		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
		// Gives the device the gamepad source that isGameControllerConnected looks for.
		ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD);
		shadowOf((InputManager) mActivity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
		assertTrue(mActivity.isGameControllerConnected());

		ShadowAlertDialog.reset();
		// With a pad now connected, Retry dismisses the alert without showing a new one.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void televisionModeIsTold()
	{
		UiModeManager modes = (UiModeManager) mActivity.getSystemService(Context.UI_MODE_SERVICE);
		assertFalse(mActivity.isAndroidTV());
		shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(mActivity.isAndroidTV());
		// Reads 0 in this test environment.
		assertEquals(0, mActivity.getNetworkTime());
	}
}

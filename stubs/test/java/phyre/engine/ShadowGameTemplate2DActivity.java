// Stand-in for the native engine, as a Robolectric shadow of GameTemplate2DActivity: each native
// method that the activity calls is logged under TAG, so that the start and the tests see what
// reached the engine. It does nothing more.
package phyre.engine;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import net.alvilia.phyre.GameTemplate2DActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameTemplate2DActivity.class)
public class ShadowGameTemplate2DActivity extends ShadowNativeActivity
{
	public static final String TAG = "Engine";

	@Implementation
	protected static void nativeOnActivityResult(Activity mainActivity, int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "nativeOnActivityResult " + requestCode + " " + resultCode);
	}

	@Implementation
	protected void OnPauseHandler()
	{
		Log.i(TAG, "OnPauseHandler");
	}

	@Implementation
	protected void OnExpansionFileReadyNative()
	{
		Log.i(TAG, "OnExpansionFileReadyNative");
	}

	@Implementation
	protected void OnPermissionsGrantedNative()
	{
		Log.i(TAG, "OnPermissionsGrantedNative");
	}
}

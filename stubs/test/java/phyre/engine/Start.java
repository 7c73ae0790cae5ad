// The start: Robolectric plays Android's launcher and the engine stand-in plays the engine's
// first calls. Run it with `mvn test -Dtest=Start`; the plain test run leaves it out.
package phyre.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** Makes the call, waits for the file check that it runs on its own thread, and runs what the check posts back. */
	public static void awaitCheck(Runnable call) throws InterruptedException
	{
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		call.run();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (!before.contains(thread))
			{
				thread.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ReflectionHelpers.callInstanceMethod(activity, "askPermissions");
		// The permission answer is made up here as granted for request code 1, whereas on a device
		// the system calls onRequestPermissionsResult with the user's own choice.
		ReflectionHelpers.callInstanceMethod(activity, "onRequestPermissionsResult",
			ClassParameter.from(int.class, 1),
			ClassParameter.from(String[].class, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}),
			ClassParameter.from(int[].class, new int[]{PackageManager.PERMISSION_GRANTED}));
		awaitCheck(() -> ReflectionHelpers.callInstanceMethod(activity, "getExpansionFile"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
			for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
			{
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == Button.VISIBLE)
				{
					System.out.println("  [" + button.getText() + "]");
				}
			}
		}
	}
}

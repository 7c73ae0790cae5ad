// Stand-in for the native engine's side of android.app.NativeActivity, as a Robolectric shadow:
// onCreate runs Activity's own onCreate and loads no native library (Robolectric's class loader
// is no BaseDexClassLoader, so NativeActivity's own onCreate fails there).
package phyre.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	public interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}

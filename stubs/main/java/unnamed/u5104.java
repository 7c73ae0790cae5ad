// Stand-in for an outside start-up hook that GameTemplate2DActivity.onCreate calls first. Its code
// is not part of this project and no registry serves it, so this stand-in does nothing and
// onCreate goes on.
package unnamed;

import android.app.Activity;

public class u5104
{
	public static void 三(Activity activity)
	{
	}
}

/*
 * Loads two native sound libraries when the class initialises, before the activity starts.
 */
package net.alvilia.phyre;

import android.app.NativeActivity;

public class PhyreFrameworkActivity extends NativeActivity
{
	static {
		// If the first load fails, the second is never tried, and the error is swallowed.
		try {
			System.loadLibrary("fmodex");
			System.loadLibrary("fmodevent");
		} catch(UnsatisfiedLinkError e){}
	}
}

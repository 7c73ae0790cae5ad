// Stand-in for Google's APK expansion downloader library: what a client asks of the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	void onClientUpdated(Messenger clientMessenger);
}

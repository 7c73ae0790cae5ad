// Stand-in for Google's APK expansion downloader library: the client's proxy of the download
// service, over the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
	static final int MSG_CLIENT_UPDATED = 1;

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
				msg.replyTo = clientMessenger;
				try
				{
					service.send(msg);
				}
				catch (RemoteException e)
				{
					Log.e("DownloaderService", "service gone", e);
				}
			}
		};
	}
}

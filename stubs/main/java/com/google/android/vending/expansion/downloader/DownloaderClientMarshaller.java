// Stand-in for Google's APK expansion downloader library, which no registry here serves: starts
// the download service and carries its state changes to the client activity.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	static final int MSG_STATE_CHANGED = 1;

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == MSG_STATE_CHANGED)
					{
						client.onDownloadStateChanged(msg.arg1);
					}
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			private boolean mBound;

			public Messenger getMessenger()
			{
				return mMessenger;
			}

			public void connect(Context c)
			{
				if (!mBound)
				{
					mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
				}
			}

			public void disconnect(Context c)
			{
				if (mBound)
				{
					c.unbindService(mConnection);
					mBound = false;
				}
			}
		};
	}

	// The activity checks its files itself and asks only when they are missing or bad, so a
	// download is always required here. NameNotFoundException is part of the caller's contract.
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}
}

// Stand-in for Google's APK expansion downloader library: the download service that
// CustomDownloaderService extends. It reports its state to the client that registers. Asked for
// the file's address, Google Play's licensing server, which can't be had here, always refuses:
// so a started download ends in STATE_FAILED_UNLICENSED, and nothing is ever fetched.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloaderService extends Service
{
	public static final String EXTRA_PENDING_INTENT = "EXTRA_PENDING_INTENT";

	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED)
			{
				mClient = msg.replyTo;
				sendState();
			}
		}
	};

	private final Messenger mMessenger = new Messenger(mHandler);
	private Messenger mClient;
	private int mState = IDownloaderClient.STATE_IDLE;

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// The licensing server answers later, as over the network; its stand-in always refuses.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private void setState(int state)
	{
		mState = state;
		sendState();
	}

	private void sendState()
	{
		if (mClient != null)
		{
			try
			{
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
			}
			catch (RemoteException e)
			{
				mClient = null;
			}
		}
	}
}

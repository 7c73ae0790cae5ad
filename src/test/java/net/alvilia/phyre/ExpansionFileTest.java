/*
 * Robolectric tests of how the activity checks its expansion file and downloads it. Each test
 * launches the activity and may write a fake obb file at the path Helpers gives. It then runs the
 * check through awaitCheck, so the check's own thread finishes and what it posts back runs.
 * Results are read from the shown dialog, the progress bar, and the engine calls that the shadow
 * logs. Download tests bind a created CustomDownloaderService in process, so its state messages
 * reach the activity.
 */
package net.alvilia.phyre;

import static net.alvilia.phyre.GameTemplate2DActivityTest.assertButton;
import static net.alvilia.phyre.GameTemplate2DActivityTest.engineCalls;
import static net.alvilia.phyre.GameTemplate2DActivityTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phyre.engine.Start.awaitCheck;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import phyre.engine.ShadowGameTemplate2DActivity;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest
{
	/**
	 * The only length these tests treat as right: SIZE - 1 brings the missing dialog. It is also
	 * the total in the progress test.
	 */
	static final long SIZE = 85894721;
	/**
	 * Must match the dialog text exactly, since shownDialog compares whole messages.
	 */
	static final String MISSING = "Game data missing. Data (84MB) needs to be downloaded to play the game.";
	static final String ERROR = "Error downloading the files";

	ActivityController<GameTemplate2DActivity> mController;
	GameTemplate2DActivity mActivity;
	File mFile;

	@Before
	public void launch()
	{
		mController = Robolectric.buildActivity(GameTemplate2DActivity.class).setup();
		mActivity = mController.get();
		// The name follows Helpers' main.<version>.<package>.obb pattern with version 4.
		mFile = new File(Helpers.generateSaveFileName(mActivity, "main.4.net.alvilia.phyre.obb"));
		// Without the obb folder, opening the RandomAccessFile in writeFile would fail.
		mFile.getParentFile().mkdirs();
	}

	/** Zeros, then four bytes chosen so that the whole file's CRC32 is 9bd99d0b. */
	void writeFile(long size, boolean goodChecksum) throws IOException
	{
		// CRC of the size - 4 leading bytes, taken as zeros, fed in 64 KiB chunks; when size is 4
		// or less the loop does not run.
		CRC32 crc = new CRC32();
		byte[] zeros = new byte[65536];
		for (long left = size - 4; left > 0; left -= zeros.length)
		{
			crc.update(zeros, 0, (int) Math.min(left, zeros.length));
		}
		// The standard reflected CRC-32 table for polynomial 0xEDB88320, as java.util.zip.CRC32
		// uses.
		int[] table = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int c = i;
			for (int k = 0; k < 8; k++)
			{
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
			}
			table[i] = c;
		}
		// CRC32 is linear: walk back from the wanted register to the table entries that reach it.
		int[] index = new int[4];
		// CRC32 reports its register complemented, so the register has to end at the complement of
		// the wanted value.
		int wanted = ~0x9bd99d0b;
		for (int k = 3; k >= 0; k--)
		{
			for (int i = 0; i < 256; i++)
			{
				// The top bytes of the 256 table entries are all different, so exactly one i
				// matches each round.
				if ((table[i] >>> 24) == (wanted >>> 24))
				{
					index[k] = i;
				}
			}
			// Removes that entry's effect and moves the next byte up, undoing one step of the CRC
			// backwards.
			wanted = (wanted ^ table[index[k]]) << 8;
		}
		// getValue gives the complemented register as a long; the int cast keeps its 32 bits.
		int register = ~(int) crc.getValue();
		byte[] tail = new byte[4];
		for (int k = 0; k < 4; k++)
		{
			// Picks the byte that makes the register's low byte select table[index[k]], so after
			// four steps the register is the one traced back above.
			tail[k] = (byte) (register ^ index[k]);
			register = (register >>> 8) ^ table[index[k]];
		}
		try (RandomAccessFile file = new RandomAccessFile(mFile, "rw"))
		{
			// Only the last four bytes are written; the CRC above counts on what setLength leaves
			// before them being zeros.
			file.setLength(size);
			file.seek(size - 4);
			// A bad checksum keeps the right length but writes four zero bytes instead of the
			// chosen tail.
			file.write(goodChecksum ? tail : new byte[4]);
		}
	}

	/**
	 * Gives the states that the activity logged on each onDownloadStateChanged, in order.
	 * substring(26) skips the 26-character prefix.
	 */
	static List<Integer> statesReached()
	{
		List<Integer> states = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OlliOlli2 Debug"))
		{
			if (item.msg.startsWith("__onDownloadStateChanged: "))
			{
				states.add(Integer.valueOf(item.msg.substring(26)));
			}
		}
		return states;
	}

	/** Checks with no good file, then clicks Download, with the service's binder handed to Android. */
	ServiceController<CustomDownloaderService> clickDownload() throws InterruptedException
	{
		// Created only, never started, so no download runs until a test calls onStartCommand
		// itself.
		ServiceController<CustomDownloaderService> service = Robolectric.buildService(CustomDownloaderService.class).create();
		ShadowApplication app = shadowOf(mActivity.getApplication());
		// Robolectric's bindService then hands this binder to the stub's ServiceConnection, so the
		// activity gets a Messenger to the service.
		app.setComponentNameAndServiceForBindService(new ComponentName(mActivity, CustomDownloaderService.class), service.get().onBind(null));
		awaitCheck(mActivity::getExpansionFile);
		AlertDialog missing = shownDialog(MISSING);
		missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted: starting the service and showing the bar.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.barProgressDialog.isShowing());
		return service;
	}

	@Test
	public void goodFileTellsTheEngineAndGivesItsPath() throws Exception
	{
		writeFile(SIZE, true);
		awaitCheck(() ->
		{
			mActivity.getExpansionFile();
			// The checksum is worked out off the UI thread, so nothing is reported yet.
			assertTrue(ShadowLog.getLogsForTag(ShadowGameTemplate2DActivity.TAG).isEmpty());
		});
		// After awaitCheck's idle, the engine has received exactly one call.
		assertEquals(List.of("OnExpansionFileReadyNative"), engineCalls());
		assertEquals(mFile.getPath(), mActivity.getExpansionFileDirAndName());
		// The folder is given with a trailing slash.
		assertEquals(mFile.getParent() + "/", mActivity.getExpansionFilesDir());
		assertTrue(mActivity.expansionFilesDelivered());
	}

	@Test
	public void fileOfAnotherSizeOrChecksumBringsTheMissingDialog() throws Exception
	{
		writeFile(SIZE - 1, true);
		awaitCheck(mActivity::getExpansionFile);
		AlertDialog missing = shownDialog(MISSING);
		assertButton(missing, AlertDialog.BUTTON_POSITIVE, "Download");
		assertButton(missing, AlertDialog.BUTTON_NEGATIVE, "Cancel");
		// With no accepted file, the path reads as an empty string, not null.
		assertEquals("", mActivity.getExpansionFileDirAndName());
		assertFalse(mActivity.expansionFilesDelivered());

		writeFile(SIZE, false);
		// Dismissed first, so the next shownDialog passes only if the second check shows the
		// dialog again.
		missing.dismiss();
		awaitCheck(mActivity::getExpansionFile);
		shownDialog(MISSING);
		// Neither bad file reached the engine.
		assertEquals(List.of(), engineCalls());
	}

	@Test
	public void downloadIsRefusedByTheLicensingServerAndShowsTheError() throws InterruptedException
	{
		ServiceController<CustomDownloaderService> service = clickDownload();
		// Robolectric records startService without running it; the intent is inspected and then
		// run by hand.
		Intent started = shadowOf(mActivity.getApplication()).getNextStartedService();
		assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT) instanceof PendingIntent);
		assertEquals(1, shadowOf(mActivity.getApplication()).getBoundServiceConnections().size());

		service.get().onStartCommand(started, 0, 1);
		// shownDialog's idle delivers the queued state messages and the service's posted refusal.
		assertButton(shownDialog(ERROR), AlertDialog.BUTTON_NEGATIVE, "Ok");
		assertFalse(mActivity.barProgressDialog.isShowing());
		// STATE_IDLE (1) comes from the service answering the activity's registration. It is
		// followed by FETCHING_URL (2) from onStartCommand and FAILED_UNLICENSED (11).
		assertEquals(List.of(IDownloaderClient.STATE_IDLE, IDownloaderClient.STATE_FETCHING_URL, IDownloaderClient.STATE_FAILED_UNLICENSED), statesReached());
	}

	@Test
	public void progressIsShiftedToFitTheBar() throws InterruptedException
	{
		clickDownload();
		mActivity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		mActivity.onDownloadProgress(new DownloadProgressInfo(SIZE, 1 << 20));
		// Both numbers are shifted right by 8: 85894721 >> 8 = 335526 and 1048576 >> 8 = 4096.
		assertEquals(335526, mActivity.barProgressDialog.getMax());
		assertEquals(4096, mActivity.barProgressDialog.getProgress());
	}

	@Test
	public void completedDownloadIsCheckedAgain() throws Exception
	{
		clickDownload();
		awaitCheck(() ->
		{
			// With no file on disk, this completion fails the check and ends in the error dialog,
			// not the missing one.
			mActivity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
			// The bar stays up while the file is checked off the UI thread.
			assertTrue(mActivity.barProgressDialog.isShowing());
		});
		shownDialog(ERROR);

		writeFile(SIZE, true);
		awaitCheck(() -> mActivity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED));
		// With a good file, the bar is dismissed and the engine is told.
		assertFalse(mActivity.barProgressDialog.isShowing());
		assertEquals(List.of("OnExpansionFileReadyNative"), engineCalls());
	}

	@Test
	public void startAndStopConnectTheStubOnceTheCheckHasRun() throws Exception
	{
		writeFile(SIZE, true);
		// Before any check has run, stop and restart bind nothing.
		mController.stop().restart();
		ShadowApplication app = shadowOf(mActivity.getApplication());
		assertEquals(0, app.getBoundServiceConnections().size());

		awaitCheck(mActivity::getExpansionFile);
		mController.stop();
		mController.restart();
		// Once the check has run, a restart binds one connection and the next stop unbinds it.
		assertEquals(1, app.getBoundServiceConnections().size());
		mController.stop();
		assertEquals(1, app.getUnboundServiceConnections().size());
	}
}

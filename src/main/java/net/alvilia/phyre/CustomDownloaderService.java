/*
 * The app's download service, taking all its behaviour unchanged from DownloaderService.
 */
package net.alvilia.phyre;

import com.google.android.vending.expansion.downloader.DownloaderService;

public class CustomDownloaderService extends DownloaderService
{
}

package com.hg.play_expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service, started and bound by ExpansionFileBridgeActivity.
 */
public class ObbDownloaderService extends DownloaderService
{
}

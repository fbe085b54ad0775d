package com.telvonia.download;

import android.util.Log;

import com.telvonia.download.dao.DownloadDAO;

/**
 * Runs one download on a pool thread through a provider from the service's factory.
 */
public class DownloadTask implements Runnable
{
	private DownloadService downloadService;
	private DownloadDAO download;
	volatile IDownloadProvider downloader;
	private volatile boolean cancelled = false;
	
	public DownloadTask(DownloadService downloadService, DownloadDAO download)
	{
		this.downloadService = downloadService;
		this.download = download;
	}
	
	@Override
	public void run()
	{
		// Paused while it was still queued.
		if ( cancelled )
		{
			return;
		}
		Log.i("EasyBrowser", "Starting download for " + download.getDownloadUrl());
		
		try
		{
			downloader = downloadService.getDownloadFactory().createProvider(download);
			downloader.download(download, downloadService);
		}
		catch ( Throwable t )
		{
			// Any throwable from the provider is recorded as ERROR and the task leaves the service.
			Log.e("EasyBrowser", "Error from download service", t);
			downloadService.onDownloadError(download, "Internal Download Error", false, DownloadDAO.StatusCodes.ERROR);
		}
		
		Log.i("EasyBrowser", "Download ended for " + download.getDownloadUrl());
		
		// kill the references so the GC can clean stuff up
		download = null;
		downloadService = null;
		downloader = null;
	}

	public DownloadDAO getDownload()
	{
		return download;
	}
	
	public IDownloadProvider getDownloader()
	{
		return downloader;
	}

	public void cancel(String source)
	{
		// The provider exists only once run has started; a queued task is kept from starting.
		// Read once, as run clears the field when it ends.
		IDownloadProvider provider = downloader;
		if ( provider != null )
		{
			provider.cancelDownload(source);
		}
		else
		{
			cancelled = true;
		}
		
	}

}

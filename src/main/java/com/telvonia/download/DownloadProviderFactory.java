/*
 * Hands out a new HTTP download provider for each download; the download argument is not
 * consulted.
 */
package com.telvonia.download;

import com.telvonia.download.dao.DownloadDAO;

public class DownloadProviderFactory
{
	public IDownloadProvider createProvider(DownloadDAO download)
	{
		return new EasynewsHttpDownloadProvider();
	}

}

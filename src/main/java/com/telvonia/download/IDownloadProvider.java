/*
 * Contract for a downloader: run one download reporting to a controller, and cancel it.
 */
package com.telvonia.download;

import com.telvonia.download.dao.DownloadDAO;

public interface IDownloadProvider
{
    public void download(DownloadDAO dao, IDownloadController controller);


    public void cancelDownload(String source);
}

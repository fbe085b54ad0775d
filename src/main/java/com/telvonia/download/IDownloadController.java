package com.telvonia.download;

import com.telvonia.download.dao.DownloadDAO;

public interface IDownloadController
{
    public void onDownloadStart(DownloadDAO d);

    public void onDownloadComplete(DownloadDAO d);

    /**
     * statusCode is the status to record. The shown provider passes SYSTEM_PAUSED or ERROR.
     */
    void onDownloadError(DownloadDAO d, String message, boolean authentication, int statusCode);

    void onDownloadStatus(DownloadDAO d);

    void onDownloadAuthenticationRequest(DownloadDAO d);
}

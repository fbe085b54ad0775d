/*
 * Downloads one file over HTTP into a DocumentFile, resuming from the existing file's length with
 * a Range header when allowed. It reports progress through IDownloadController and a system
 * notification. download() is the entry point: it sets up the notification, takes wifi and wake
 * locks, connects, works out the total size, may stop on the size limit, then streams the body in
 * 1 KB reads. During the stream it updates the DAO's byte count and, no more than once every 1.5
 * s, the notification and rate. cancelDownload sets a volatile flag that the read loop checks
 * after each write. Per-download state lives in instance fields, so download() must not run
 * concurrently on one instance.
 */
package com.telvonia.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.util.FormatUtils;
import com.telvonia.util.math.MathUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.galvovo.android.easybrowser.util.HttpUtils;
import org.galvovo.android.easybrowser.util.IOUtils;
import org.galvovo.android.easybrowser.util.NumberUtil;

public class EasynewsHttpDownloadProvider implements IDownloadProvider
{
    // Used for display updates
    private long sessionStartTime;
    /**
     * Set only at each throttled progress update, so the rate covers time up to the last update.
     */
    private long sessionEndTime;
    /**
     * Counts only bytes read on this connection, excluding any resumed offset, so the rate
     * reflects the current session.
     */
    private long sessionBytes;
    /**
     * Minimum milliseconds between notification and rate updates in the read loop.
     */
    private static final long UPDATE_PERIOD = 1500;

    /**
     * Held only while download() runs; release() drops them and clears the fields.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock powerLock = null;


    /**
     * Read buffer, and its length also sizes the BufferedInputStream.
     */
    private byte[] buffer = new byte[1024];

    /**
     * Volatile so a cancel issued from another thread is seen by the read loop.
     */
    private volatile boolean cancelled = false;
    /**
     * Cancel source; only "user" leads to USER_PAUSED, and any other value leads to SYSTEM_PAUSED.
     */
    private String source = null;

    /**
     * Each acquire has its own try, so a failure in one still lets the other run and the download
     * continue without that lock; failures are only printed.
     */
    private void lock()
    {
        // prevent wifi from disabling
        try {
            WifiManager manager = (WifiManager) EasyBrowserApp.get().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "aeaezbwdl2");
            wifiLock.acquire();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }

        try {
            PowerManager powerManager = (PowerManager) EasyBrowserApp.get().getSystemService(Context.POWER_SERVICE);
            powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aeaezbpdl2");
            powerLock.acquire();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each field is nulled only after its release succeeds; exceptions are printed, never
     * rethrown.
     */
    private void release()
    {
        if ( wifiLock != null )
        {
            try {
                wifiLock.release();
                wifiLock = null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if ( powerLock != null )
        {
            try
            {
                powerLock.release();
                powerLock = null;
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }


    /**
     * This is meant to be the main download method.
     */
    @Override
    public void download(DownloadDAO d, final IDownloadController controller)
    {
        RequestBuilder request = null;
        OutputStream fos = null;

        // Reset so a cancel from an earlier run does not stop this one. The download field must be
        // set before any notification or downloadComplete call reads it.
        cancelled = false;
        this.download = d;

        Log.i("EasyBrowser", "Easynews Download Manager starting "+d.getDownloadUrl());

        boolean resume = false;

        DocumentFile dest = DocumentFileFactory.getFile(d.getLocalFile(), EasyBrowserApp.get());

        // progressName must be set before createNotification, which uses it for the title and
        // text.
        progressName = createName(dest);
        createNotification(d);

        try
        {
            // Taken inside the try so the finally block always releases the locks.
            lock();

            request = new RequestBuilder(d.getDownloadUrl());
            EasynewsClient.prepareRequest(request);

            //Check if the file already exists
            if (dest.exists())
            {
                // Resume happens only when the file exists, overwrite is off and its length is
                // above 0. Example: a 3,000,000-byte file sends "Range: bytes=3000000-" and the
                // byte count starts at 3,000,000.
                if ( ! d.getOverwriteIfExists() )
                {
                    long len = dest.length();

                    if ( len > 0 )
                    {
                        Log.i("EasyBrowser", "Resuming Download for " + d.getDownloadUrl() + " at offset " + len);

                        request.addHeader("Range", "bytes=" + len + "-");
                        d.setDownloadBytes(len);
                        resume = true;
                    } else
                    {
                        d.setDownloadBytes(0);
                        d.setDownloadRate(0);
                    }
                } else
                {
                    d.setDownloadBytes(0);
                    d.setDownloadRate(0);
                }
            } else
            {
                // A partial file that was removed starts again from nothing.
                d.setDownloadBytes(0);
            }

            // Tries to create the file and the parent folders.
            DocumentFileFactory.prepareOutputFile(dest, EasyBrowserApp.get());

            // Only spaces are encoded; the rest of the URL is sent as given.
            request.setUrl(d.getDownloadUrl().replace(" ", "%20"));
            // "wa" opens for append, so new bytes follow the partial file; a fresh download opens
            // with "w".
            if (resume) {
                fos = EasyBrowserApp.get().getContentResolver().openOutputStream(dest.getUri(), "wa");
            } else {
                fos = EasyBrowserApp.get().getContentResolver().openOutputStream(dest.getUri(), "w");
            }

            // The output stream is already open here, so a failed request still leaves fos to be
            // closed in finally.
            request.connect();

            // A 416 reply to a Range request is treated as already complete. The size comes from
            // the local file and the status becomes DOWNLOADED.
            if (! HttpUtils.isOK(request.getConnection().getResponseCode()))
            {
                //If we get a 416 we have already completely downloaded the file
                if ( request.getConnection().getResponseCode() == 416 )
                {
                    //Set the file size as our size and bail
                    d.setSize(dest.length());
                    d.setStartedTime(System.currentTimeMillis());
                    d.setCompletedTime(System.currentTimeMillis());
                    d.setErrorMessage("Already downloaded");
                    d.setStatusCode(DownloadDAO.StatusCodes.DOWNLOADED);

                    downloadComplete(dest, controller, true);
                    if ( fos != null )
                    {
                        IOUtils.closeQuietly(fos);
                    }
                    request.closeQuietly();
                    return;
                }

                // Any other non-OK status becomes an IOException and is handled by the catch below
                // as ERROR or SYSTEM_PAUSED.
                throw new IOException("HTTP Returned Status Code of " + request.getConnection().getResponseCode() + " for url " + d.getDownloadUrl());
            }
            // A server that ignores the Range header sends the whole file: the partial file is
            // written again from the start.
            if ( resume && request.getConnection().getResponseCode() != 206 )
            {
                IOUtils.closeQuietly(fos);
                fos = EasyBrowserApp.get().getContentResolver().openOutputStream(dest.getUri(), "w");
                d.setDownloadBytes(0);
                resume = false;
            }
            // A missing or unparsable Content-Length gives -1.
            long downloadBytes = NumberUtil.toLong(request.getConnection().getHeaderField("Content-Length"), -1);
            Log.i("EasyBrowser", "DownloadManager: Response: "+request.getConnection().getResponseCode()+"; Size: "+downloadBytes);
            // On resume, Content-Length covers only the remaining part. Example: 3,000,000 bytes
            // already held plus a length of 2,000,000 gives a size of 5,000,000; an unknown length
            // keeps -1.
            if ( resume )
            {
                if ( downloadBytes == -1 )
                {
                    d.setSize(-1);
                } else
                {
                    d.setSize(d.getDownloadBytes()+downloadBytes);
                }
            } else
            {
                d.setSize(downloadBytes);
            }
            Log.i("EasyBrowser", "DownloadManager: Size "+d.getSize()+"; Have "+d.getDownloadBytes());


            // The limit applies only to unforced downloads with a nonzero limit, wifi-only disabled
            // and no wifi. Integer MB: 5,242,880 bytes is 5. An unknown length of -1 gives 0 and
            // never exceeds it.
            if ( !d.isForced() && DownloadApplication.get().getDownloadMaxFileSize() != 0 && !DownloadApplication.get().isDownloadOverWifiOnlyEnabled() && !DownloadApplication.get().isWifiAvailable() )
            {

                if ( downloadBytes/1024/1024 > DownloadApplication.get().getDownloadMaxFileSize() )
                {
                    // Reported as SYSTEM_PAUSED, not ERROR.
                    controller.onDownloadError(d, "File larger than "+DownloadApplication.get().getDownloadMaxFileSize()+" Mb", false, DownloadDAO.StatusCodes.SYSTEM_PAUSED);
                    notifyDownloadProgress(String.format(
                            EasyBrowserApp
                                    .get()
                                    .getText(R.string.msg_downloading_failed_file_too_large)
                                    .toString(), progressName),
                            android.R.drawable.stat_notify_error,
                            R.color.dl_error);

                    if ( fos != null )
                    {
                        IOUtils.closeQuietly(fos);
                    }
                    request.closeQuietly();
                    return;
                }
            }

            // Status, start time and rate are set only after every early-return check, right
            // before onDownloadStart.
            d.setStatusCode(DownloadDAO.StatusCodes.DOWNLOADING);
            d.setStartedTime(System.currentTimeMillis());
            d.setDownloadRate(0);

            controller.onDownloadStart(d);

            InputStream httpInputStream = request.getInputStream();
            InputStream in = new BufferedInputStream(httpInputStream, buffer.length);

            long lastUpdate = System.currentTimeMillis();
            sessionStartTime = lastUpdate;
            sessionBytes = 0;

            // Each chunk is written and counted before the cancel check, so the bytes of the read
            // that saw the cancel are kept.
            for ( int n; (-1 != (n= in.read(buffer))); )
            {
                sessionBytes += n;
                fos.write(buffer, 0, n);
                d.setDownloadBytes(d.getDownloadBytes()+n);
                if ( cancelled )
                {
                    Log.w("EasyBrowser", "Received Cancel notice for "+d.getDownloadUrl());
                    break;
                }
                // Example: with reads arriving continuously, updates happen roughly every 1.5 s,
                // and sessionEndTime moves only here.
                if ( System.currentTimeMillis() - lastUpdate > UPDATE_PERIOD)
                {
                    lastUpdate = System.currentTimeMillis();
                    sessionEndTime = lastUpdate;
                    notifyProgressUpdate(d);
                }
            }

            // The completed time is recorded both when the stream ends and when the loop stops on
            // a cancel.
            d.setCompletedTime(System.currentTimeMillis());

            // A cancel with source "user" records USER_PAUSED. Any other source records SYSTEM_PAUSED.
            if ( !cancelled )
            {
                downloadComplete(dest, controller, false);
            }
            else
            {
                notifyCancelDownload();
                if ( "user".equals(source))
                {
                    d.setStatusCode(DownloadDAO.StatusCodes.USER_PAUSED);
                } else
                {
                    d.setStatusCode(DownloadDAO.StatusCodes.SYSTEM_PAUSED);
                }
                controller.onDownloadStatus(d);
            }

            // Closing inside the try sends close failures to the catch; finally closes again and
            // ignores errors.
            fos.flush();
            fos.close();
        }
        catch ( Throwable tr)
        {
            // Any failure becomes SYSTEM_PAUSED ("Lost network connection") when the network is gone,
            // otherwise ERROR with the exception message.
            Log.e("EasyBrowser", "Failed while downloading "+d.getDownloadUrl(), tr);
            // Network state is checked after the failure, so any exception thrown while offline is
            // reported as a pause rather than an error.
            if ( ! DownloadApplication.get().isNetworkAvailable())
            {
                controller.onDownloadError(d, "Lost network connection", false, DownloadDAO.StatusCodes.SYSTEM_PAUSED);

                notifyDownloadProgress(String.format(EasyBrowserApp
                                .get()
                                .getText(R.string.msg_downloading_failed_lost_network)
                                .toString(),
                        progressName),
                        android.R.drawable.stat_notify_error,
                        R.color.dl_pause);
            } else
            {
                controller.onDownloadError(d, "Failed: "+tr.getMessage(), false, DownloadDAO.StatusCodes.ERROR);

                notifyDownloadProgress(String.format(EasyBrowserApp
                                .get()
                                .getText(R.string.msg_downloading_failed)
                                .toString(),
                        progressName),
                        android.R.drawable.stat_notify_error,
                        R.color.dl_error);
            }

        }
        finally
        {
            // Runs on every path, including the early returns and the catch, to close the
            // connection and stream and drop the locks.
            if ( request != null )
            {
                request.closeQuietly();
            }

            if ( fos != null )
            {
                try
                {
                    fos.flush();
                    fos.close();
                } catch (Throwable t2)
                {
                }
            }

            release();
            // Clearing download means the provider keeps no reference to the DAO after returning.
            notifications = null;
            this.download = null;
            actionIntent = null;
            pendingIntent = null;
        }
    }


    /**
     * Takes the byte count from the file length, so it includes bytes from earlier sessions. It
     * tells the controller before it posts the final notification and imports the file.
     * alreadyExists only picks the notification text.
     */
    private void downloadComplete(DocumentFile dest, final IDownloadController controller, boolean alreadyExists)
    {
        download.setDownloadBytes(dest.length());

        controller.onDownloadComplete(download);

        if ( !alreadyExists )
        {
            String kbs = FormatUtils.formatDownloadRate(download.getDownloadBytes(), download.getStartedTime(), download.getCompletedTime(), true);
            notifyDownloadProgress(EasyBrowserApp.get().getString(R.string.msg_downloading_complete, progressName, kbs),
                    android.R.drawable.stat_sys_download_done,
                    R.color.dl_complete);

        }
        else
        {
            notifyDownloadProgress(EasyBrowserApp.get().getString(R.string.msg_downloading_complete_already_exists, progressName),
                    android.R.drawable.stat_sys_download_done,
                    R.color.dl_complete);
        }
        DocumentFileFactory.importFile(dest, EasyBrowserApp.get().getApplicationContext());
    }
    /**
     * Current DAO, set by download() and read by downloadComplete and the notification helpers.
     */
    private DownloadDAO download;

    /**
     * Notification fields are set by createNotification and used by every later update.
     */
    private NotificationManager notifications;
    private NotificationCompat.Builder nBuilder;
    private Intent actionIntent;
    private PendingIntent pendingIntent;
    /**
     * File name shortened by createName for display.
     */
    private String progressName;

    /**
     * Posts an ongoing, indeterminate progress notification whose id is the download id cast to
     * int; later notifies reuse that id and replace it. The same id is the PendingIntent request
     * code, so each download gets its own intent to the details screen.
     */
    private void createNotification(DownloadDAO d)
    {
        String name = progressName;
        actionIntent = new Intent(EasyBrowserApp.get().getApplicationContext(), DownloadDetailsActivity.class);
        actionIntent.putExtra("download_id", d.getId());
        pendingIntent = PendingIntent.getActivity(EasyBrowserApp.get().getApplicationContext(), (int)d.getId(), actionIntent, 0);

        nBuilder = new NotificationCompat.Builder(EasyBrowserApp.get())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(EasyBrowserApp.get().getString(R.string.msg_downloading, name))
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setColor(EasyBrowserApp.get().getResources().getColor(R.color.dl_active))
                .setProgress(100, 0 , true);

        notifications = (NotificationManager) EasyBrowserApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify((int)d.getId(), nBuilder.build());
    }

    /**
     * Shows byte counts and a percentage only when both size and bytes are above 0, and an
     * indeterminate bar otherwise. The rate is updated only once this session has read data.
     */
    protected void notifyProgressUpdate(DownloadDAO item)
    {
        if (item.getSize() > 0 && item.getDownloadBytes() > 0)
        {
            try
            {
                String progress = FormatUtils.humanReadableByteCount(item.getDownloadBytes(), true) + " / " + FormatUtils.humanReadableByteCount(item.getSize(), true);

                nBuilder.setContentText(progressName + " (" + progress + ")");
                nBuilder.setProgress(100, MathUtil.percentComplete(item.getDownloadBytes(), item.getSize()), false);
            } catch (Exception e)
            {
                nBuilder.setProgress(100, 0, true);
            }
        } else
        {
            nBuilder.setProgress(100, 0, true);
        }

        if ( sessionBytes > 0 )
        {
            download.setDownloadRate(getBytesPerSecond(sessionBytes, sessionStartTime, sessionEndTime));
        }

        notifications.notify((int)item.getId(), nBuilder.build());
    }

    /**
     * Elapsed time under one second counts as one second. Example: 3,000,000 bytes over 2,500 ms
     * gives 1,200,000; over 400 ms it gives 3,000,000. The result is truncated to int.
     */
    public static int getBytesPerSecond(long bytes, long startTimeMS, long endTimeMS)
    {
        double div = (endTimeMS - startTimeMS)/1000.00;
        if ( div <= 1.00 )
        {
            div = 1.00;
        }
        long bytesPerSec = (long) (bytes / div );
        return (int)bytesPerSec;
    }

    /**
     * Replaces the progress notification with a cancel message under the same id.
     */
    private void notifyCancelDownload() {
        // Cancelled Notification
        Resources res = EasyBrowserApp.get().getResources();
        notifyDownloadProgress(res.getString(R.string.msg_cancelled_downloading, progressName),
                android.R.drawable.stat_sys_warning,
                R.color.dl_cancel);
    }

    /**
     * Builds a new non-ongoing notification with the download's id, replacing the ongoing one. Any
     * error is logged so a notification failure never interrupts the download flow.
     */
    private void notifyDownloadProgress(String message, int icon, int color) {
        try {

            Resources res = EasyBrowserApp.get().getResources();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(EasyBrowserApp.get())
                    .setContentText(message)
                    .setContentTitle(res.getText(R.string.title_notification_download))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(icon)
                    .setColor(res.getColor(color));

            notifications.notify((int) download.getId(), builder.build());

        } catch (Throwable t) {
            Log.w("EasyBrowser", "notifyDownloadProgress() error", t);
        }
    }

    /**
     * Only sets flags; the read loop acts on them after its next read returns.
     */
    @Override
    public void cancelDownload(String source) {
        Log.i("EasyBrowser", "Easynews Download Manager cancelling download");
        cancelled = true;
        this.source = source;
    }

    /**
     * Names over 21 characters become the first 10, "...", and the last 10. Example:
     * "abcdefghijklmnopqrstuvwxyz.bin" (30 characters) becomes "abcdefghij...uvwxyz.bin".
     */
    private String createName(DocumentFile destination) {
        String name = destination.getName();
        if (name.length() > 21) {
            name = name.substring(0, 10) + "..." + name.substring(name.length() - 10);
        }

        return name;
    }
}

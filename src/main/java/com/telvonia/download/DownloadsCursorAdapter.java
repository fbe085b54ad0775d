/*
 * Shows each download as a list row with its file name, status text, progress bar, start date and
 * a background that alternates by position. getView moves the adapter's cursor to the row, reuses
 * or inflates a view, and keeps a DownloadItem holder on the view's tag so the child views are
 * looked up once per view. The holder then fills the row. It first looks for a live DAO in
 * DownloadService's in-memory map, keyed by the row's _id, and otherwise builds one from the
 * cursor columns. bindView is left empty because all binding happens in getView.
 */
package com.telvonia.download;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.ui.Field;
import com.telvonia.util.FormatUtils;
import com.telvonia.util.math.MathUtil;

import java.text.DateFormat;
import java.util.Date;

import org.galvovo.android.easybrowser.R;

public class DownloadsCursorAdapter extends ResourceCursorAdapter
{
    /**
     * Short date and time in the device locale, shared by all rows and used only for the
     * download's start time.
     */
    private static final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Background for even positions; odd positions are set to 0, which is fully transparent.
     */
    private static int color_even = Color.parseColor("#30426686");

    public DownloadsCursorAdapter(Context context)
    {
        // Starts with no cursor, so one must be supplied later through changeCursor or swapCursor.
        // Flag 0 registers no content observer, so the owner refreshes the list by swapping in a
        // new cursor.
        super(context, R.layout.dl_downloading_item, null, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mDataValid is false until a cursor is set, and the rest of the method needs mCursor to
        // be usable.
        if (!mDataValid)
        {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!mCursor.moveToPosition(position))
        {
            throw new IllegalStateException("couldn't move cursor to position "
                    + position);
        }

        View v;
        // A recycled view keeps its tag, so only freshly inflated views reach the DownloadItem
        // construction below.
        if (convertView == null)
        {
            v = newView(mContext, mCursor, parent);
        } else
        {
            v = convertView;
        }

        DownloadItem item = (DownloadItem)v.getTag();
        if ( item == null )
        {
            item = new DownloadItem(mContext, v);
            v.setTag(item);
        }

        item.bind(mCursor);

        return v;

    }

    /**
     * getView replaces the base flow that would call this, so nothing is bound here; newView still
     * inflates the row layout.
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor)
    {
        // binding is done in getView()
    }

    /**
     * View holder for one row; each Field resolves its view by id inside the row passed to
     * setParent.
     */
    private class DownloadItem
    {
        private Field<TextView> filename   = new Field<TextView>(R.id.filename);
        private Field<ProgressBar> progress = new Field<ProgressBar>(R.id.progressbar);
        private Field<TextView> status   = new Field<TextView>(R.id.status);
        private Field<View> group = new Field<View>(R.id.group);
        private Field<TextView> date = new Field<TextView>(R.id.date);

        public DownloadItem(Context ctx, View item)
        {
            filename.setParent(ctx, item);
            progress.setParent(ctx, item);
            status.setParent(ctx, item);
            group.setParent(ctx,  item);
            date.setParent(ctx, item);

            // The bar always works on a 0–100 scale, and bind sets a percentage against it.
            progress.getView().setMax(100);
        }

        public void bind(Cursor c)
        {
            // A DAO held by the service is preferred, so its in-memory byte count and status are
            // shown rather than the values stored in the cursor row.
            DownloadDAO download = DownloadService.getDownloadFromMap(c.getLong(c.getColumnIndex("_id")));
            if ( download == null )
            {
                download = DownloadApplication.get().getContentManager().createFromCursor(c, DownloadDAO.class);
            }
            if ( download != null )
            {
                DocumentFile f  = DocumentFileFactory.getFile(download.getLocalFile(), mContext);

                filename.getView().setText(f.getName());

                long size = download.getSize();
                long bytes = download.getDownloadBytes();
                String statusMsg=null;
                int statusCode = download.getStatusCode();
                // Visibility is reset on every bind because the DOWNLOADED branch hides the bar
                // and views are recycled between rows.
                progress.getView().setVisibility(View.VISIBLE);
                if (statusCode == DownloadDAO.StatusCodes.USER_PAUSED) {
                    // Example: size 10,000,000 and bytes 4,000,000 show 6,000,000 bytes remaining,
                    // formatted by humanReadableByteCount.
                    long remaining = size-bytes;
                    statusMsg = String.format("User Paused (%s remaining)", FormatUtils.humanReadableByteCount(remaining, true));
                } else if (statusCode == DownloadDAO.StatusCodes.SYSTEM_PAUSED) {
                    long remaining = size-bytes;
                    // When no bytes remain, the text drops the remaining amount.
                    if ( remaining == 0 )
                    {
                        statusMsg = "System Paused";
                    } else
                    {
                        statusMsg = String.format("System Paused (%s remaining)", FormatUtils.humanReadableByteCount(remaining, true));
                    }
                } else if (statusCode == DownloadDAO.StatusCodes.WAITING) {
                    statusMsg =  "Waiting";
                } else if (statusCode == DownloadDAO.StatusCodes.ERROR) {
                    statusMsg =  "Error: "+download.getErrorMessage();
                } else if (statusCode == DownloadDAO.StatusCodes.DOWNLOADED) {
                    // The rate is derived from bytes over the span from started time to completed
                    // time.
                    statusMsg = String.format("Completed (%s)", FormatUtils.formatDownloadRate(bytes, download.getStartedTime(), download.getCompletedTime(), true));
                    progress.getView().setVisibility(View.INVISIBLE);
                } else if (statusCode == DownloadDAO.StatusCodes.DOWNLOADING) {
                    statusMsg =  String.format("Downloading (%s / %s)", FormatUtils.humanReadableByteCount(bytes, true), FormatUtils.humanReadableByteCount(size, true));
                } else {
                    // statusMsg stays null here, so the setText below clears the status text.
                    Log.i("EasyBrowser", "WTF: DownloadCursorAdapter: Unknown Status "+statusCode);
                }
                status.getView().setText(statusMsg);

                // After moveToPosition the cursor position equals the list position, so rows 0, 2,
                // 4 are tinted. Odd rows are set explicitly so a recycled view loses its old tint.
                if ( c.getPosition() % 2 == 0 )
                {
                    group.getView().setBackgroundColor(color_even);
                } else
                {
                    group.getView().setBackgroundColor(0);
                }

                // If formatting the start time fails, the row shows "??" instead of a date.
                try {
                    date.getView().setText(format.format(new Date(download.getStartedTime())));
                } catch (Exception e )
                {
                    e.printStackTrace();
                    date.getView().setText("??");
                }
                // A size of 0 or less means the total is unknown, so the bar is indeterminate.
                // Paused rows keep a determinate bar at 0, so a recycled row shows no
                // other row's progress.
                if (size <= 0 ) {
                    if ( statusCode == DownloadDAO.StatusCodes.USER_PAUSED || statusCode == DownloadDAO.StatusCodes.SYSTEM_PAUSED)
                    {
                        progress.getView().setIndeterminate(false);
                        progress.getView().setProgress(0);
                    } else
                    {
                        progress.getView().setIndeterminate(true);
                    }
                } else         {
                    progress.getView().setIndeterminate(false);
                    // For example, 250 of 1000 bytes is 25 on the bar's 0–100 scale.
                    int iprogress = MathUtil.percentComplete(bytes, size);
                    progress.getView().setProgress(iprogress);
                }
            }
        }
    }
}

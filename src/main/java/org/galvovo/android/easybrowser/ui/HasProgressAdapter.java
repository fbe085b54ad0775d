/*
 * Implements HasProgress with one cancelable ProgressDialog built on first show and reused while
 * it is up, so repeated showProgress calls only change its message.
 */
package org.galvovo.android.easybrowser.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows progress in a dialog of its own over the context.
 */
public class HasProgressAdapter implements HasProgress {
    private final Context context;
    private ProgressDialog dialog = null;

    public HasProgressAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void showProgress(String message) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(true);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    public void hideProgress() {
        if (dialog != null) {
            dialog.dismiss();
            // Dropping the reference makes the next showProgress build a new dialog, and a second
            // hide does nothing.
            dialog = null;
        }
    }
}

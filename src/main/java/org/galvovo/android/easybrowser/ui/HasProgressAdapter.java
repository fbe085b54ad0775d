package org.galvovo.android.easybrowser.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows progress through the context when it is a HasProgress, else in a dialog of its own.
 */
public class HasProgressAdapter implements HasProgress {
    private final Context context;
    private ProgressDialog dialog = null;

    public HasProgressAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void showProgress(String message) {
        if (context instanceof HasProgress) {
            ((HasProgress) context).showProgress(message);
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(true);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    public void hideProgress() {
        if (context instanceof HasProgress) {
            ((HasProgress) context).hideProgress();
        } else if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}

/*
 * Contract for a component that can show a progress indicator with a message and hide it again.
 */
package org.galvovo.android.easybrowser.ui;

public interface HasProgress {
    public void showProgress(String message);
    public void hideProgress();
}

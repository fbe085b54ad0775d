/*
 * Stand-in for Google Mobile Ads' AdView, which no registry here serves. It is a plain view that
 * shows a labelled placeholder banner once an ad is loaded; it makes no network call.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFF59D);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
        setMinHeight((int) (adSize != null ? adSize.getHeight() * getResources().getDisplayMetrics().density : 0));
        setText("Advertisement (placeholder)");
    }
}

/*
 * Manages banner ads through one shared instance. configure sets the ad unit ID and test devices,
 * then createAndLoadAds or loadAds puts a fresh AdView into a container. createAndLoadAds wraps an
 * activity layout inside the ads_bottom layout, puts it in that layout's content frame, and loads
 * a banner into ad_container. When ads are disabled, loadAds hides the container. A missing
 * container or ad unit ID only logs a warning. The configuration lives in plain fields with no
 * synchronization.
 */
package com.telvonia.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telvonia.A;
import com.telvonia.common.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdManager {

    /**
     * The singleton is created eagerly. The constructor is protected, so subclasses can exist,
     * while callers normally go through getInstance.
     */
    private static final AdManager instance = new AdManager();
    private String adUnitId;
    private String[] testDevices;
    /**
     * When false, loadAds hides the container instead of requesting an ad. Defaults to true.
     */
    private boolean enabled = true;

    public static AdManager getInstance() {
        return instance;
    }

    protected AdManager() {
    }

    public void configure(String adUnitId, String[] testDevices) {
        setAdUnitId(adUnitId);
        setTestDevices(testDevices);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String[] getTestDevices() {
        return testDevices;
    }

    public void setTestDevices(String[] testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * Replaces the activity's whole content view, so any earlier setContentView call is discarded.
     */
    public void createAndLoadAds(Activity context, int view_id) {
        // context is the parent activity that needs ads
        // view_id is the layout that needs to appear in the Content View of the activity

        ViewGroup root = (ViewGroup)context.getLayoutInflater().inflate(R.layout.ads_bottom, null, false);
        context.setContentView(root);
        // Inflated against root only for its layout params and not attached, because it has to go
        // into the content frame instead.
        View content = context.getLayoutInflater().inflate(view_id, root, false);
        FrameLayout contentFrame = (FrameLayout)root.findViewById(R.id.content);
        contentFrame.addView(content);
        loadAds(context, R.id.ad_container);
    }

    public void loadAds(Activity context, int viewId) {
        loadAds(context, (ViewGroup)context.findViewById(viewId));
    }

    public void loadAds(Activity context, ViewGroup container) {
        // The disabled check comes first, so a null container or missing ad unit ID is never
        // logged while ads are off.
        if (!enabled) {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            return;
        }
        if (container == null) {
            Log.w(A.TAG, "AEA AdManager: Missing AD Container.  Likely you forgot to add it to the view.");
            return;
        }
        if (adUnitId == null) {
            Log.w(A.TAG, "AEA AdManager: Missing Ad Unit ID.  You need to call AdManager.getInstance().configure()");
            return;
        }
        // The emulator is always registered as a test device, and the configured IDs are added on
        // top of it.
        AdRequest.Builder requestBuilder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        if (testDevices != null) {
            for (String td : testDevices) {
                requestBuilder.addTestDevice(td);
            }
        }
        AdView adView = new AdView(context);

        adView.setAdUnitId(getAdUnitId());
        adView.setAdSize(AdSize.SMART_BANNER);

        // The container holds one banner: a reload replaces it.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.addView(adView);

        // Initiate a generic request to load it with an ad.
        adView.loadAd(requestBuilder.build());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

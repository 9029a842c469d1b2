/*
 * Wraps one mediated preroll ad for a Cordova host. The constructor checks the size and ad unit,
 * and loadAd creates a new CordovaPrerollManager and hands it the request, ad unit, size and
 * listener. The partner callbacks and the winner queries all go to that manager. Because the
 * manager exists only after loadAd, onAdLoaded, onAdFailed and onAdClicked need loadAd to have run
 * first.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

public class CordovaPrerollAd implements MediatorMarker {

    public static final String TAG = "CordovaPrerollAd";
    private String adUnitId;
    private LVDOAdSize adSize;
    private Activity activity;
    private CordovaPrerollManager mediationManager;
    private CordovaPrerollAdListener prerollAdListener;

    public CordovaPrerollAd(Activity activity, LVDOAdSize adSize, String adUnitId, CordovaPrerollAdListener prerollAdListener) {
        // keep the application context for the SDK
        Chocolate.setAppContext(activity);

        this.activity = activity;

        this.prerollAdListener = prerollAdListener;

        this.adSize = adSize;
        if (this.adSize == null) {
            throw new IllegalArgumentException("AdSize Invalid.");
        }

        this.adUnitId = adUnitId;
        if (TextUtils.isEmpty(this.adUnitId)) {
            throw new IllegalArgumentException("AdUnit Invalid.");
        }
    }

    public void loadAd(LVDOAdRequest lvdoAdRequest) {

        // Each call builds a new manager; the previous one is not cleared here.
        mediationManager = new CordovaPrerollManager(activity, this);

        if(lvdoAdRequest != null){
            String userAgent = new WebView(this.activity).getSettings().getUserAgentString();
            // The request is given the default WebView user agent of this activity before the
            // manager sends it.
            lvdoAdRequest.setUserAgent(userAgent);
        }
        mediationManager.loadAd(lvdoAdRequest, activity, adUnitId, adSize, prerollAdListener);
    }

    public void onAdLoaded(String partner) {
        mediationManager.onPartnerLoaded(partner);
    }

    public void onAdFailed(String partner) {
        mediationManager.onPartnerFailed(partner);
    }

    public void onAdClicked(String partner) {
        mediationManager.onPartnerClicked(partner);
    }

    public void destroyView() {
        // Does nothing if loadAd was never called; otherwise clear is run through
        // LVDOAdUtil.runOnUiThread.
        if (mediationManager != null) {
            try {
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediationManager.clear();
                    }
                });
            } catch (Exception ex) {
                ElmeliaLogger.e(TAG, "mediationManager.clear() failed", ex);
            }
        }

    }

    public String getWinningPartnerName() {
        // Before loadAd this returns an empty string, so isReady is false; a null or empty winner
        // name also makes isReady false.
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    public boolean isReady(){
        return TextUtils.isEmpty(getWinningPartnerName()) ? false : true;
    }


}

/*
 * Hosts one banner ad. loadAd starts an AdFetcherTask for the endpoint, and doAfterFetchAd hands
 * the fetched content to a MraidDataHandler with this banner as its MraidAdListner. The MRAID
 * callbacks then swap in the ad view and forward failure, click and close events to the
 * AdLoadListener. The adLoaded flag is set on load and cleared on close or destroyView, and
 * isReady reports it. Loading can start only once per instance, because loadingStarted is never
 * reset.
 */
package com.elmelia.ads.lightweight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elmelia.ads.lw.mraid.MraidAdListner;
import com.elmelia.ads.lw.mraid.MraidDataHandler;
import com.elmelia.ads.lw.mraid.ELMELIAMraidView;

/**
 * <p>
 * Building blocks for banner AD view
 */
@SuppressLint({"NewApi", "ViewConstructor"})
public class ElmeliaBanner extends RelativeLayout implements MediatorMarker, MraidAdListner {


    private MraidDataHandler mraidHandler;
    private LVDOAdSize adSize;
    private AdLoadListener adListener;
    private AdFetcherTask adLoader;
    private boolean loadingStarted;
    private Activity activity;
    private boolean adLoaded;
    private BidderListener bidderListener;
    // Zero means no load is being timed; loadAd sets it and doAfterFetchAd clears it after
    // logging.
    private long loadStartTime = 0;

    public ElmeliaBanner(Activity activity, LVDOAdSize adSize) {
        super(activity);
        setupLayout();
        this.adSize = adSize;
        this.activity = activity;
    }

    private void setupLayout() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setBackgroundColor(Color.WHITE);
    }


    protected void doAfterFetchAd(LVDOAdConfig adConfig){
        LVDOAdUtil.log("ElmeliaBanner", "doAfterFetchAd called in AdView, adConfig is: " + adConfig);
        ElmeliaLogger.d("medlogs", "Response html is received from Elmelia Server");
        // The handler gets this banner as its MraidAdListner, so the MRAID outcome is reported
        // back through the callbacks below.
        mraidHandler = new MraidDataHandler(adConfig.getAdContent(), adSize, false,activity,this);
        mraidHandler.requestMraidView();
        // Despite its name this holds the elapsed milliseconds, and integer division truncates the
        // seconds, so 2500 ms logs as 2 sec.
        long endTime = System.currentTimeMillis() - loadStartTime;
        long executionTime = endTime / 1000;
        loadStartTime = 0;
        ElmeliaLogger.i("ElmeliaBanner", "Total execution time to load ad is: " + executionTime + " sec ("+endTime+" ms )");
    }

    public void setAdListener(AdLoadListener adListener) {
        this.adListener = adListener;
    }

    public void setCPMBidderListener(BidderListener bidderListener) {
        this.bidderListener = bidderListener;
    }

    // Set the listeners before calling this, because adListener and bidderListener are handed to
    // the fetcher here. A listener set later reaches only this banner's own callbacks. A second
    // call is ignored, even after a failure.
    public void loadAd(String endpoint){
        if (!loadingStarted){
            loadingStarted = true;
            loadStartTime = System.currentTimeMillis();
            adLoader = new AdFetcherTask(activity, this, adListener,bidderListener);
            adLoader.fetchAsync(endpoint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        LVDOAdUtil.log("ElmeliaBanner", "AdView attached to window");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        LVDOAdUtil.log("ElmeliaBanner", "AdView detached from window");
        // Cancels a pending fetch when the view leaves the window; loadingStarted stays true, so a
        // later loadAd does nothing.
        if (adLoader != null){
            adLoader.cancelFetch();
        }
        super.onDetachedFromWindow();
    }

    // Clears the views but leaves adLoaded as it was.
    @Override
    public void onAdFailedToLoad(String error) {
        ElmeliaLogger.d("medlogs", "Ad is failed");
        // The error text is dropped; the listener always receives INTERNAL_ERROR.
        removeAllViews();
        if (adListener != null) {
            adListener.onBannerLoadAdFailed(this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onAdLoaded(ELMELIAMraidView elmeliaMraidView) {
        ElmeliaLogger.d("medlogs", "Ad is loaded");
        adLoaded = true;
        // Old children are removed first, so only the newest MRAID view is shown.
        removeAllViews();
        addView(elmeliaMraidView);
    }

    @Override
    public void onAdClosed(ELMELIAMraidView elmeliaMraidView) {
        ElmeliaLogger.d("ElmeliaBanner", "onAdClosed CALLED..." + adSize);
        if (adListener != null) {
            adListener.onBannerLoadAdClosed(this);
        }
        adLoaded=false;
    }

    @Override
    public void onAdClicked(ELMELIAMraidView elmeLiaMraidView) {
        if (adListener != null) {
            adListener.onBannerLoadAdClicked(this);
        }
    }

    public void destroyView(){
        // The flag is cleared at once on the calling thread, so isReady turns false before the
        // posted view removal runs on the UI thread.
        adLoaded=false;
        LVDOAdUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                removeAllViews();
            }
        });
    }

    public boolean isReady(){
        return adLoaded;
    }

    public String getWinningPartnerName() {
        return LVDOConstants.PARTNER.CHOCOLATE.toString();
    }

}

/*
 * Loads one interstitial ad and shows it full screen through LVDOAdActivity. loadAd first makes
 * sure the app resolver configuration is present. When it is missing, loadAd runs
 * LVDOAppResolverTask and fetches only from that task's completion callback; otherwise it fetches
 * at once through LVDOAdFetcherTask. doAfterFetchAd stores the fetched config and marks the ad
 * ready, after which show starts the activity with that config as an extra. The static
 * dismissListener links the static close and leaveApp calls to the publisher listener of the ad
 * shown last.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public class LVDOInterstitialAd implements LVDOAd {

    private String mAdUnitId;
    private Activity mActivity;
    private boolean mIsReady = false;
    private LVDOAdFetcherTask mAdFetcher;
    /**
     * Volatile so that the null written by stopLoading is seen by the identity check in
     * onInitComplete.
     */
    private volatile LVDOAppResolverTask mAdInitTask;
    private LVDOAdConfig mAdConfig;
    private LVDOAdListener mAdlistener;
    private String targetParams;
    /**
     * Static so that close and leaveApp, which take no instance, reach the ad shown last; each
     * show replaces it.
     */
    public static DismissListener dismissListener;

    private static String LOG_TAG = LVDOInterstitialAd.class.getSimpleName();


    public LVDOInterstitialAd(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
        LVDOAdUtil.initializeSDK(adUnitId, activity);
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public void loadAd(LVDOAdRequest adrequest) {
        // Computed before branching, so the immediate fetch and the deferred one in onInitComplete
        // both use the same target parameters.
        targetParams = LVDOAdUtil.getFinalTargetParams(adrequest, mActivity);
        // check for app resolver data is already loaded
        String adURL = LVDOAppResolverData.getConfiguration("adURL");
        if (adURL == null) { // app resolver data para not loaded, fetch it

            final LVDOAppResolverTask adInitTask = new LVDOAppResolverTask(mActivity, LVDOInterstitialAd.this, mAdlistener);
            // A later loadAd replaces this field, so only the newest resolver task's completion
            // starts a fetch.
            mAdInitTask = adInitTask;
            // The listener is set before the resolver thread starts, which may finish first.
            adInitTask.setInitCompleteListener(new LVDOAppResolverTask.AdInitCompleteListener() {

                @Override
                public void onInitComplete() {
                    // stopLoading drops the task, so its completion no longer fetches.
                    if (mAdInitTask == adInitTask) {
                        fetchAd();
                    }
                }
            });
            adInitTask.execute(mAdUnitId);

        } else { // app resolver data para loaded then fetch ad
            LVDOAdUtil.log(LOG_TAG, "AdInitTask already called");
            fetchAd(); // fetch ad if app resolver data para loaded
        }


    }

    private void fetchAd() {
        // The interstitial is requested with the SMART_BANNER size, both in the URL and for the
        // fetcher.
        String adFetchUrl = LVDOUrlBuilder.getAdFetchURL(mAdUnitId, mActivity, LVDOAdSize.SMART_BANNER, targetParams);
        mAdFetcher = new LVDOAdFetcherTask(mActivity, LVDOInterstitialAd.this, mAdlistener, LVDOAdSize.SMART_BANNER);
        mAdFetcher.execute(adFetchUrl);
    }


    protected void doAfterFetchAd(LVDOAdConfig adConfig) {

        LVDOAdUtil.log(LOG_TAG, "doAfterFetchAd called in InterstitialAd, adConfig is: " + adConfig);
        mIsReady = true;
        mAdConfig = adConfig;


    }


    @Override
    public void setAdListener(LVDOAdListener adlistener) {
        mAdlistener = adlistener;
    }


    @Override
    public void stopLoading() {
        // Only the field is cleared. The resolver task keeps running, but its completion then
        // fails the identity check.
        mAdInitTask = null;
        if (mAdFetcher != null) {
            mAdFetcher.cancel(true);
        }
    }


    public void show() {
        try {
            if (isReady()) {
                // The shown ad receives the ad activity's close and leave events.
                dismissListener = new DismissListener();
                Intent i = new Intent(mActivity, LVDOAdActivity.class);
                i.putExtra(LVDOConstants.EXTRA_AD_CONFIG, mAdConfig);
                mActivity.startActivity(i);
                // Zero resource ids for both animations turn off the transition into the ad
                // activity.
                mActivity.overridePendingTransition(0, 0);
                if (mAdlistener != null) {
                    mAdlistener.onPresentScreen(this);
                }
            } else {
                Log.i(LOG_TAG, "Interstitial ads is not ready to show");
            }
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "AdActivity must be define in Manifest file");
        }
    }


    /**
     * The reference is cleared after dismissing, so a second close does nothing, whereas leaveApp
     * keeps it.
     */
    public static void close() {
        if (dismissListener != null) {
            dismissListener.dismiss();
            dismissListener = null;
        }
    }


    public static void leaveApp() {
        if (dismissListener != null) {
            dismissListener.leaveApp();
        }
    }


    /**
     * An inner class, so it reads the outer ad's mAdlistener at call time, including a listener
     * set after show.
     */
    public class DismissListener {
        public void dismiss() {
            if (mAdlistener != null) {
                mAdlistener.onDismissScreen(LVDOInterstitialAd.this);
            }
        }

        public void leaveApp() {
            if (mAdlistener != null) {
                mAdlistener.onLeaveApplication(LVDOInterstitialAd.this);
            }
        }

    }


}

package com.elmelia.ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Interstitial ad that shares one prefetched ad across all instances and hands it to the next
 * loadAd whose partner list accepts it.
 */
public class LVDOInterstitialAd implements EmptyMarker {

    private static final String TAG = "LVDOInterstitialAd";
    private Context mContext;
    private LVDOInterstitialListener mLvdoInterstitialListener;
    private String mAdUnitId;
    private long mAdExpiry;
    /**
     * At most one cached ad exists for all instances; a loadAd that takes it sets this back to
     * null.
     */
    private static LVDOInterstitialAd sPrefetchedInterstitialAd;
    private InterstitialMediationManager mediationManager;
    private boolean isAlreadyShown;
    private static String sSkipPartnerName;

    /**
     * Zero means no request is inside the 10-second window, so the next loadAd goes ahead at once.
     */
    private static long sRequestTimestamp = 0;
    private static boolean previousRequestWasPrefetch = false; // flag to indicate if previous request was a prefetch request (for recycle event)

    public LVDOInterstitialAd(Context context, String adUnitId, final LVDOInterstitialListener listener) {
        Chocolate.captureContext(context);
        mContext = context;
        mAdUnitId = adUnitId;
        // Callbacks pass LVDOInterstitialAd.this on, so the publisher gets its own instance even
        // when the ad was taken from the cache.
        mLvdoInterstitialListener = new LVDOInterstitialListener() {
            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd) {
                // A ready cached ad is never replaced here; only an empty or stale cache takes
                // this one, and only when no publisher holds it (a prefetch instance has no
                // listener), so one ad never goes to two instances.
                if (listener == null && (sPrefetchedInterstitialAd == null || !sPrefetchedInterstitialAd.isReady())) {
                    sPrefetchedInterstitialAd = LVDOInterstitialAd.this;
                }
                if (listener != null) {
                    listener.onInterstitialLoaded(LVDOInterstitialAd.this);
                }
            }

            // Every failure sent through this wrapper clears the throttle and starts a prefetch,
            // except the throttle's own rejection, which was never counted as a request.
            @Override
            public void onInterstitialFailed(LVDOInterstitialAd interstitialAd, LVDOConstants.LVDOErrorCode errorCode) {
                boolean throttled = errorCode == LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS;
                if (!throttled) {
                    sRequestTimestamp = 0; // reset the last request timestamp since the request failed
                }
                if (listener != null) {
                    listener.onInterstitialFailed(LVDOInterstitialAd.this, errorCode);
                }
                // upon failing to load, prefetch ad
                if (!throttled) {
                    internalPrefetch(context, adUnitId, (mediationManager != null) ? mediationManager.adRequest : new LVDOAdRequest(context));
                }
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd interstitialAd) {
                if (listener != null) {
                    listener.onInterstitialShown(LVDOInterstitialAd.this);
                }
            }

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd interstitialAd) {
                if (listener != null) {
                    listener.onInterstitialClicked(LVDOInterstitialAd.this);
                }
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd interstitialAd) {
                sRequestTimestamp = 0; // reset the last request timestamp when it is dismissed so the next load is right away
                if (listener != null) {
                    listener.onInterstitialDismissed(LVDOInterstitialAd.this);
                }
                // upon dismissal, prefetch ad
                internalPrefetch(context, adUnitId, (mediationManager != null) ? mediationManager.adRequest : new LVDOAdRequest(context));
            }
        };
    }

    @Deprecated
    public static void prefetch(Context context, String adUnitId, final LVDOAdRequest request) {
        // does nothing
    }

    static void internalPrefetch(final Context context, final String adUnitId, final LVDOAdRequest request) {
        // Set before the runnable is posted, so a loadAd that runs first already sees it and fires
        // no RECYCLED event.
        previousRequestWasPrefetch = true; // remember that the last request was a prefetch
        // run the prefetch on the UI thread
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElmeliaLogger.d(TAG, "interstitial prefetch...");

                // A ready cached ad whose partner the request accepts is kept, and no new load
                // starts.
                if (sPrefetchedInterstitialAd != null && sPrefetchedInterstitialAd.isReady()) {
                    if (request != null && request.isPartnerNameQualified(sPrefetchedInterstitialAd.getWinningPartnerName())) {
                        ElmeliaLogger.d(TAG, "prefetch. interstitial ad already in cache: " + sPrefetchedInterstitialAd.getWinningPartnerName());
                        return;
                    } else {
                        // We allow the prefetched ad to be overwritten by a partner name specified by the new load request
                        ElmeliaLogger.d(TAG, "prefetch. " + sPrefetchedInterstitialAd.getWinningPartnerName() + " in cache, but not qualified in partner list: " + (request != null ? request.getPartnerNames() : null));
                    }
                }

                // The partner to skip is read before the cache clear empties it.
                final String skipPartnerName = sSkipPartnerName;
                clearPrefetchCache();

                final DummyInterstitialListener prefetchListener = new DummyInterstitialListener() {
                    @Override
                    public void onInterstitialLoaded(LVDOInterstitialAd ad) {
                        ElmeliaLogger.i(TAG, "prefetch. success: " + ad.getWinningPartnerName());
                        sPrefetchedInterstitialAd = ad;
                    }
                };

                // The prefetch instance has no publisher listener; its result reaches the cache
                // only through prefetchListener.
                LVDOInterstitialAd ad = new LVDOInterstitialAd(context, adUnitId, null);
                ad.mediationManager = new InterstitialMediationManager(context, ad);
                ad.mediationManager.setPrefetch(true);
                // The partner last shown is excluded only when the request names no partners or
                // names ALL.
                if (allowPrefetchSkipping(request)) {
                    ad.mediationManager.setExcludedPartner(skipPartnerName);
                }
                ad.mediationManager.load(context, request, adUnitId, prefetchListener);
            }
        });
    }

    /**
     * An expiry of 0 means none was set, so the ad never expires.
     */
    private boolean isExpired() {
        return mAdExpiry != 0 && System.currentTimeMillis() > mAdExpiry;
    }

    static void setSkipPartnerName(String partnerName) {
        sSkipPartnerName = partnerName;
    }

    /**
     * Clears only the partner skip; sPrefetchedInterstitialAd is left as it is.
     */
    public static void clearPrefetchCache() {
        sSkipPartnerName = null;
    }

    static boolean allowPrefetchSkipping(LVDOAdRequest request) {
        if (request == null || request.getPartnerNames() == null || request.getPartnerNames().isEmpty()) {
            return true;
        } else {
            if (request.getPartnerNames().contains(LVDOConstants.PARTNER.ALL)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void loadAd(final LVDOAdRequest request) {
        //sanity check to not send consecutive requests within 10 seconds. atleast one ad has to be dismissed to fire off a request again(prefetch/regular).
        if (System.currentTimeMillis() - sRequestTimestamp > LVDOConstants.SPAM_CONTROL) {
            // The stamp is set before the early returns, so recycled and SDK_NOT_INITIALIZED calls
            // also count as requests.
            sRequestTimestamp = System.currentTimeMillis(); // set the last request timestamp

            if (isReady()) { //check if the ad is ready. if so, tell publisher and return
                if (mLvdoInterstitialListener != null) {
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.TrackingEvent.RECYCLED.getLabel());
                    mLvdoInterstitialListener.onInterstitialLoaded(this);
                }
                return;
            }

            if (!ChocolateInitializer.getInstance().isInitialized()) { //check if the SDK is initialied. if not there is no point to hit the server. inform publisher and return
                if (mLvdoInterstitialListener != null) {
                    mLvdoInterstitialListener.onInterstitialFailed(this, LVDOConstants.LVDOErrorCode.SDK_NOT_INITIALIZED);
                }
                return;
            }

            if (sPrefetchedInterstitialAd != null && sPrefetchedInterstitialAd.isReady() && mLvdoInterstitialListener != null) {
                // Found a cached ad.
                ElmeliaLogger.i(TAG, "loadAd. found cached ad: " + sPrefetchedInterstitialAd.getWinningPartnerName());

                // A null request accepts any cached partner.
                if (request == null || request.isPartnerNameQualified(sPrefetchedInterstitialAd.getWinningPartnerName())) {
                    // Taking over the manager and its expiry, then clearing the cache, keeps one
                    // ad from going to two instances.
                    mediationManager = sPrefetchedInterstitialAd.mediationManager;
                    mediationManager.setListener(mLvdoInterstitialListener);
                    mAdExpiry = sPrefetchedInterstitialAd.mAdExpiry;
                    isAlreadyShown = false;
                    sPrefetchedInterstitialAd = null;

                    if (!previousRequestWasPrefetch) {
                        // NOTE: never apply recycle event to a prefetch request
                        LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.TrackingEvent.RECYCLED.getLabel());
                    }

                    mLvdoInterstitialListener.onInterstitialLoaded(this);
                    return;
                }
            }

            // From here on a fresh auction runs, so shown, expiry and skip state start over.
            previousRequestWasPrefetch = false;
            isAlreadyShown = false;
            mAdExpiry = 0;

            // Regular load call requested on interstitial; reset previously used skip/cache value
            clearPrefetchCache();

            mediationManager = new InterstitialMediationManager(mContext, LVDOInterstitialAd.this);
            mediationManager.load(mContext, request, mAdUnitId, mLvdoInterstitialListener);
        } else {
            if (mLvdoInterstitialListener != null) {
                mLvdoInterstitialListener.onInterstitialFailed(this, LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            }
        }
    }

    public void show() {
        // An ad shows once per load; only loadAd clears this flag.
        if (isAlreadyShown) {
            if (mLvdoInterstitialListener != null) {
                mLvdoInterstitialListener.onInterstitialFailed(this, LVDOConstants.LVDOErrorCode.AD_ALREADY_SHOWN);
            }
            return;
        }

        // An empty winner name means nothing was loaded, and the call ends in INTERNAL_ERROR.
        if (!TextUtils.isEmpty(getWinningPartnerName())) {

            if (isExpired()) {
                mediationManager.expireAd();
                if (mLvdoInterstitialListener != null) {
                    mLvdoInterstitialListener.onInterstitialFailed(this, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
                }
                return;
            }

            // the partner used to show this ad is skipped by the next prefetch
            setSkipPartnerName(getWinningPartnerName());

            try {
                // Set before showInterstitial, so an ad whose show throws still counts as shown.
                isAlreadyShown = true;
                mediationManager.showInterstitial();
                return;
            } catch (Exception e) {
                ElmeliaLogger.e(TAG, "show() interstitial failed", e);
            }
        }
        ElmeliaLogger.e(TAG, "Could not show interstitial ad.  winning partner -> " + getWinningPartnerName());
        if (mLvdoInterstitialListener != null) {
            mLvdoInterstitialListener.onInterstitialFailed(this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    public void resume() {
        if (mediationManager != null) {
            try {
                mediationManager.onResume();
            } catch (Exception e) {
                ElmeliaLogger.e(TAG, "resume() failed", e);
            }
        }
    }

    /**
     * Manager errors are logged, not thrown to the caller.
     */
    public void pause() {
        if (mediationManager != null) {
            try {
                mediationManager.onPause();
            } catch (Exception e) {
                ElmeliaLogger.e(TAG, "pause() failed", e);
            }
        }
    }

    // the ad expires 60 minutes from now
    void setAdExpiry() {
        // For example, now + 3,600,000 ms.
        mAdExpiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60L);
    }

    public String getWinningPartnerName() {
        // Returns an empty string before any load, which isReady and show treat as not loaded.
        return (mediationManager != null) ? mediationManager.getWinnerName() : "";
    }

    public boolean isReady() {
        try {
            if (mediationManager == null) {
                return false;
            }
            if (mediationManager.winner == null) {
                return false;
            }

            // Any exception in these checks counts as not ready.
            return mediationManager.winner.isAdReadyToShow()
                    && !isExpired()
                    && !TextUtils.isEmpty(getWinningPartnerName())
                    && !isAlreadyShown;
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "isReady() failed: " + e);
            return false;
        }
    }

    public void destroyView() {

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a manager whose ad is not ready is released, so a loaded, unshown ad
                // survives this call.
                if (!LVDOInterstitialAd.this.isReady() && mediationManager != null) {
                    try {
                        mediationManager.clear();
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "mediationManager.clear() failed ", e);
                    }
                    mediationManager = null;
                }
            }
        });

    }

}

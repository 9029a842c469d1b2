package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Banner ad that runs partner mediation and tracks impressions of the winning view.
 */
public class LVDOBannerAd implements EmptyMarker,
        ViewTreeObserver.OnScrollChangedListener,
        View.OnLayoutChangeListener,
        View.OnAttachStateChangeListener {

    private static final String TAG = "LVDOBannerAd";

    // limits the number of concurrent mediation requests across all BannerAd objects
    private static final int MAX_CONCURRENT_REQUESTS = 3;
    /**
     * Shared by every banner: raised in loadAdMediation and lowered by ListenerForwarder when a
     * load succeeds or fails.
     */
    private static AtomicInteger currentBannerMediationRequestCount = new AtomicInteger(0);

    // percentage of the view that must be visible before an impression is fired
    private static final int MIN_VISIBLE_THRESHOLD = 50;

    private Activity mContext;
    private BannerMediationManager mediationManager;
    private String mAdUnitId;
    private LVDOAdSize mAdSize;

    private boolean isPaused;
    private boolean isResumed;
    private boolean isPrefetch; // this object is used only for prefetching

    // no need to re-do AdImpression > 50% visible
    private boolean isImpressionRecorded;

    // this value is used to prevent onScroll calls from thinking ad is fully visible when its not
    private boolean isNativeViewAttachedToWindow;

    private LVDOBannerAdListener listener;

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException. Size is
     * checked before the ad unit id, and a null or empty id is rejected.
     */
    public LVDOBannerAd(Context context, LVDOAdSize adSize, String adUnitId, LVDOBannerAdListener listener) {
        mContext = (Activity)context;
        Chocolate.captureContext(context);
        if(listener != null) {
            // Wrapping is what releases the concurrent slot on load or failure. With a null
            // listener this stays null, and loadAdMediation returns without requesting.
            this.listener = new ListenerForwarder(listener);
        }

        mAdSize = adSize;
        if (mAdSize == null) {
            throw new IllegalArgumentException("AdSize invalid.");
        }
        mAdUnitId = adUnitId;
        if (TextUtils.isEmpty(mAdUnitId)) {
            throw new IllegalArgumentException("AdUnit invalid.");
        }
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public static void prefetch(Context ctx, LVDOAdSize adSize, String adUnitId, LVDOAdRequest adRequest) {
    }


    @Deprecated
    public static int getNumPrefetchedAds() {
        // Counts entries in the shared view cache, not pending requests.
        return LVDOBannerPartnerHelper.getNumPartners();
    }

    @Deprecated
    public static void clearPrefetchCache() {
        LVDOBannerPartnerHelper.clear();
    }

    private void removeBannerViewListeners() {
        // Nothing was registered until a winner with a view exists.
        if (mediationManager == null || mediationManager.winner == null || mediationManager.winner.getView() == null) {
            return;
        }

        try {

            // All three listeners come off the one view that addMediationView registered them on.
            final View adView = mediationManager.winner.getView();

            adView.getViewTreeObserver().removeOnScrollChangedListener(this);
            adView.removeOnLayoutChangeListener(this);
            adView.removeOnAttachStateChangeListener(this);

            ElmeliaLogger.d(TAG, "removeBannerViewListeners() Removed listeners");

        } catch (Exception ex) {
            ElmeliaLogger.e(TAG, "removeBannerViewListeners() Couldn't remove listeners", ex);
        }
    }

    private void removeListenersOnUIThread() {
        LVDOAdUtil.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                removeBannerViewListeners();
            }
        });
    }

    /**
     * Called from the scroll and layout callbacks; methodNm is passed on to fireImpression to
     * record which one triggered it.
     */
    private void checkImpression(String methodNm) {
        // check if we should fire an impression
        if (mediationManager == null || mediationManager.winner == null || mediationManager.winner.getView() == null) {
            return;
        }

        View adView = mediationManager.winner.getView();
        // Visibility is measured against the direct parent. A view with no parent fires nothing
        // and is neither paused nor resumed.
        final View parent = (View)adView.getParent();

        if (parent == null) {
            return;
        }
        final int currentPercentage = LVDOAdUtil.getViewDisplayPercentage(adView, parent);

        // The share must be strictly above 50, so exactly 50% does not count. The flag is set
        // before firing, so a repeated callback cannot fire a second impression for this object.
        if (!isImpressionRecorded && isNativeViewAttachedToWindow && currentPercentage > MIN_VISIBLE_THRESHOLD) {
            isImpressionRecorded = true; // don't do this again in case this scroll listener is called again
            mediationManager.fireImpression(currentPercentage, methodNm);
        }
		
		// Only detaching pauses. Dropping below the threshold while attached leaves the ad
		// running. The isResumed and isPaused flags stop repeated calls while the state is
		// unchanged.
		if(isNativeViewAttachedToWindow && currentPercentage > MIN_VISIBLE_THRESHOLD && !isResumed) {
            resume();
        } else if(!isNativeViewAttachedToWindow && !isPaused) {
            pause();
        }
    }


    private void pause() {
        // The flags change only if the partner call succeeds, so a failed pause is tried again on
        // the next check.
        try {
            mediationManager.winner.pause();
            isPaused = true;
            isResumed = false;
            ElmeliaLogger.d(TAG, "native banner pause.  partner: " + getWinningPartnerName());
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "native banner pause failed", e);
        }
    }

    private void resume() {
        try {
            mediationManager.winner.resume();
            isPaused = false;
            isResumed = true;
            ElmeliaLogger.d(TAG, "native banner resume.  partner: " + getWinningPartnerName());
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "native banner resume failed", e);
        }
    }


    static void decrementConcurrentRequestCount() {
        // never let the count go negative
        if (currentBannerMediationRequestCount.decrementAndGet() < 0) {
            currentBannerMediationRequestCount.set(0);
        }
    }

    private static void incrementConcurrentRequestCount() {
        currentBannerMediationRequestCount.incrementAndGet();
    }



    /**
     * Starts the mediation process for the given request.
     *
     * @param adRequest to define the request to be made
     */
    void loadAdMediation(LVDOAdRequest adRequest) {
        // The count is left untouched when no request is made.
        if (listener == null) {
            ElmeliaLogger.e(TAG, "loadAdMediation.  cannot do mediation w/out setting listener");
            return;
        }

        // With 3 requests in flight, a fourth is refused without being counted. ListenerForwarder
        // skips the decrement for this error code.
        if (currentBannerMediationRequestCount.get() >= MAX_CONCURRENT_REQUESTS) {
            ElmeliaLogger.e(TAG, "loadAdMediation. Too many concurrent inview mediation requests.");
            listener.onBannerAdFailed(null, LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            return;
        }

        incrementConcurrentRequestCount();

        // Each call makes a new manager and replaces any earlier one. The earlier winner's view
        // loses its listeners and its impression and play state, which belong to that winner.
        removeBannerViewListeners();
        isImpressionRecorded = false;
        isPaused = false;
        isResumed = false;
        isNativeViewAttachedToWindow = false;
        mediationManager = new BannerMediationManager(mContext, this);
        if (isPrefetch) {
            mediationManager.setPrefetch(true);
        }
        mediationManager.loadBanner(mContext, adRequest, mAdSize, mAdUnitId, listener);
    }

    public void loadAd(LVDOAdRequest adRequest) {
        // Initialization is only started here. loadAdMediation runs at once and does not wait for
        // the callback.
        if (!ChocolateInitializer.getInstance().isInitialized()) {
            ChocolateInitializer.getInstance().init(mContext, mAdUnitId, adRequest, new InitCallback() {
                @Override
                public void onSuccess() {
                    ElmeliaLogger.d(TAG, "Chocolate.init() success");
                }

                @Override
                public void onError(String message) {
                    ElmeliaLogger.d(TAG, "Chocolate.init() onError: " + message);
                }
            });
        }
        loadAdMediation(adRequest);
    }

    /**
     * The listeners added here are removed in removeBannerViewListeners. A null view only logs.
     */
    void addMediationView(View adView) {
        if ( adView != null) {
            // tells when user scrolls
            adView.getViewTreeObserver().addOnScrollChangedListener(this);

            // tells when parent layout is changed or removed
            adView.addOnLayoutChangeListener(this);

            // tells when adView is attached/removed from window
            adView.addOnAttachStateChangeListener(this);
            ElmeliaLogger.d(LVDOConstants.MEDIATION_TAG, "Banner Ad has been loaded Successfully: " + adView );
        } else {
            ElmeliaLogger.e(LVDOConstants.MEDIATION_TAG, "Banner Ad created while no ads are available, returning blank view");
        }
    }

    public void destroyView() {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // mediationManager is cleared only after the listeners are removed, because
                    // the removal reads the winner's view through it.
                    if (mediationManager != null) {
                        mediationManager.clear();
                    }
                } catch (Exception ex) {
                    ElmeliaLogger.e(TAG, "destroyView() mediationManager.removeBannerViewListeners() failed", ex);
                }

                removeBannerViewListeners();
                mediationManager = null;
            }
        });
    }

    /**
     * Gives partner identifier that won the auction that is ready for the viewer.
     * @return partner name
     */
    public String getWinningPartnerName() {
        if (mediationManager != null) {
            return mediationManager.getWinnerName();
        }
        // An empty name means no winner. isReady depends on this.
        return "";
    }

    /**
     * Gives auction id of the auction that won and is available for the
     * viewer.
     * @return auction id
     */
    public String getWinningAuctionId() {
        if (mediationManager != null && mediationManager.winner != null) {
            return mediationManager.winner.getAuctionId();
        }
        return null;
    }

    /**
     * True if an ad is ready to be shown to the user.
     */
    public boolean isReady() {
        return !(TextUtils.isEmpty(getWinningPartnerName()));
    }

    @Override
    public void onScrollChanged() {
        checkImpression("onScrollChanged");
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        checkImpression("onLayoutChange");
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        isNativeViewAttachedToWindow = true;
        // Sets the flag before the next visibility check, then drops the cached view stored under
        // the winning partner's name.
        View cachedView = LVDOBannerPartnerHelper.remove(mediationManager.winner.mPartner.getPartnerName());
        ElmeliaLogger.d(TAG, "BannerCache. onViewAttachedToWindow: " + mediationManager.winner.mPartner.getPartnerName() + " cache item removed: " + cachedView);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        isNativeViewAttachedToWindow = false;
        View cachedView = LVDOBannerPartnerHelper.remove(mediationManager.winner.mPartner.getPartnerName());
        ElmeliaLogger.d(TAG, "BannerCache. onViewDetachedFromWindow: " + mediationManager.winner.mPartner.getPartnerName() + " cache item removed: " + cachedView);
    }

    /**
     * sets the callback directly, without wrapping it
     * @param listener
     */
    void setPrefetchListener(LVDOBannerAdListener listener) {
        // This listener is not wrapped, so callbacks reaching it do not lower the concurrent
        // count.
        this.listener = listener;
    }

    /**
     * marks this object as used only for prefetching
     * @param isPrefetch
     */
    void setPrefetch(boolean isPrefetch) {
        this.isPrefetch = isPrefetch;
    }

    /**
     * forwards all callbacks and listener methods and also keeps track of concurrent request counting
     */
    private class ListenerForwarder implements LVDOBannerAdListener {
        LVDOBannerAdListener delegate;
        final LVDOBannerAd owner;
        ListenerForwarder(LVDOBannerAdListener delegate) {
            owner = LVDOBannerAd.this;
            this.delegate = delegate;
        }

        @Override
        public void onBannerAdLoaded(final View view) {
            ElmeliaLogger.d(TAG, "loaded: " + owner.getWinningPartnerName() + " auction id: " + owner.getWinningAuctionId());
            // The slot is freed before the delegate runs, so a new load started from the callback
            // sees it.
            decrementConcurrentRequestCount(); // done
            delegate.onBannerAdLoaded(view);
        }

        @Override
        public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
            ElmeliaLogger.d(TAG, "failed to load: " + errorCode.toString());
            // The delegate runs before the decrement, so a retry started from this callback still
            // sees this request counted.
            delegate.onBannerAdFailed(view, errorCode);

            if (errorCode != LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS) {
                // the count was never incremented for a rejected request
                decrementConcurrentRequestCount(); // done
            }
        }

        @Override
        public void onBannerAdClicked(View view) {
            ElmeliaLogger.d(TAG, "clicked: " + owner.getWinningPartnerName() + " auction id: " + owner.getWinningAuctionId());
            delegate.onBannerAdClicked(view);
        }

        @Override
        public void onBannerAdClosed(View view) {
            ElmeliaLogger.d(TAG, "closed: " + owner.getWinningPartnerName() + " auction id: " + owner.getWinningAuctionId());
            delegate.onBannerAdClosed(view);
        }
    }
}

/*
 * Loads and shows a rewarded ad through a mediation manager that picks a winning partner, with one
 * static slot that caches a ready ad for reuse. loadAd first applies a throttle window shared by
 * all instances. It then reuses this instance's ready ad, or adopts the cached ad if its partner
 * qualifies for the request, and only otherwise starts a fresh mediation. Each instance wraps the
 * publisher listener in an internal one, which clears the throttle and starts a background
 * prefetch after a non-throttle failure or a dismissal. showRewardAd stores the reward details for
 * getRewardDetails and records the partner to skip on the next prefetch.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Rewarded ad that mediates several ad network partners and shows the ad of the winning partner.
 */
public class LVDORewardedAd implements EmptyMarker {

    private static final String TAG = "LVDORewardedAd";

    /**
     * Shared slot holding one ready ad filled by a prefetch; loadAd takes it and sets the slot to
     * null, so the ad goes to one instance only.
     */
    static LVDORewardedAd sPrefetchedRewardedAd;
    private Context mContext;
    /**
     * Absolute expiry time in milliseconds; 0 means no expiry has been set, and isExpired treats
     * that as never expired.
     */
    private long mAdExpiry;
    private String mAdUnitId = "";
    private String mAdUserId = "";
    private String mSecretKey = "";
    private String mAdRewardName = "";
    private String mAdRewardAmount = "";
    /**
     * Set just before a show attempt and reset on each successful load; while true, isReady
     * returns false and showRewardAd fails with AD_ALREADY_SHOWN.
     */
    private boolean isAlreadyShown;

    /**
     * Time of the last accepted loadAd call, shared by all instances. It is reset to 0 after a
     * failure (other than the throttle's own rejection) or a dismissal so the next load is not
     * throttled.
     */
    private static long sRequestTimestamp;
    /**
     * True once internalPrefetch starts and false once a fresh mediation begins; while it is true,
     * adopting the cached ad fires no RECYCLED event.
     */
    private static boolean previousRequestWasPrefetch;


    private RewardedAdListener mRewardedAdListener;

    /**
     * Package-visible so a prefetch can set it up and loadAd can move a cached ad's manager to
     * another instance.
     */
    RewardedMediationManager mediationManager;

    /**
     * Winner name of the last shown ad, passed to the next prefetch as an excluded partner when
     * the request allows skipping.
     */
    static String sSkipPartnerName;

    /**
     * Create an instance of LVDORewardedAd.
     *
     * @param context    {@link Context}
     * @param adUnitId   ad unit id
     * @param rewardAdsListener {@link RewardedAdListener}
     */
    public LVDORewardedAd(Context context, String adUnitId, final RewardedAdListener rewardAdsListener) {
        Chocolate.captureContext(context);

        mContext = context;
        mAdUnitId = adUnitId;

        // Every callback passes this instance rather than the one it received, so after loadAd
        // adopts a cached manager the publisher still sees the instance it called.
        mRewardedAdListener = new RewardedAdListener() {
            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd receivedInstance) {
                // A ready ad already in the slot is kept. Otherwise this ad becomes the cached
                // one, but only when no publisher holds it (a prefetch instance has no listener),
                // so one ad never goes to two instances.
                if (rewardAdsListener == null && (sPrefetchedRewardedAd == null || !sPrefetchedRewardedAd.isReady())) {
                    sPrefetchedRewardedAd = LVDORewardedAd.this;
                }
                if (rewardAdsListener != null) {
                    rewardAdsListener.onRewardedVideoLoaded(LVDORewardedAd.this);
                }
            }

            @Override
            public void onRewardedVideoFailed(LVDORewardedAd rewardedAd, LVDOConstants.LVDOErrorCode errorCode) {
                // The throttle's own rejection was never counted as a request: it neither clears
                // the throttle nor prefetches.
                boolean throttled = errorCode == LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS;
                if (!throttled) {
                    sRequestTimestamp = 0;
                }
                if (rewardAdsListener != null) {
                    rewardAdsListener.onRewardedVideoFailed(LVDORewardedAd.this, errorCode);
                }
                if (!throttled) {
                    // Reuses the current manager's request, or builds a default request when there
                    // is no manager.
                    LVDORewardedAd.internalPrefetch(context, adUnitId,
                            mediationManager != null ? mediationManager.adRequest : new LVDOAdRequest(context), null);
                }
            }

            @Override
            public void onRewardedVideoShown(LVDORewardedAd rewardedAd) {
                if (rewardAdsListener != null) {
                    rewardAdsListener.onRewardedVideoShown(LVDORewardedAd.this);
                }
            }

            @Override
            public void onRewardedVideoShownError(LVDORewardedAd rewardedAd, LVDOConstants.LVDOErrorCode errorCode) {
                if (rewardAdsListener != null) {
                    rewardAdsListener.onRewardedVideoShownError(LVDORewardedAd.this, errorCode);
                }
            }

            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd rewardedAd) {
                sRequestTimestamp = 0;
                if (rewardAdsListener != null) {
                    rewardAdsListener.onRewardedVideoDismissed(LVDORewardedAd.this);
                }
                LVDORewardedAd.internalPrefetch(context, adUnitId,
                        mediationManager != null ? mediationManager.adRequest : new LVDOAdRequest(context), null);
            }

            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd rewardedAd) {
                if (rewardAdsListener != null) {
                    rewardAdsListener.onRewardedVideoCompleted(LVDORewardedAd.this);
                }
            }
        };
    }

    /**
     * Does nothing.
     *
     * @param context  app context
     * @param adUnitId ad unit id
     * @param request  {@link LVDOAdRequest} for all mediation network partners
     * @deprecated No longer prefetches anything.
     */
    @Deprecated
    public static void prefetch(final Context context, final String adUnitId, final LVDOAdRequest request) {}

    /**
     * Posts a load to the UI thread unless the slot already holds a ready ad whose winner
     * qualifies for request; a null request counts as unqualified here, so it reloads, unlike in
     * loadAd.
     */
    static void internalPrefetch(final Context context, final String adUnitId, final LVDOAdRequest request,final DummyRewardedAdListener prefetchListener) {

        // Set before the posted task runs, so a loadAd that adopts the cached ad in the meantime
        // skips the RECYCLED event.
        previousRequestWasPrefetch = true;

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ElmeliaLogger.d(TAG, "rewarded prefetch...");
                if (sPrefetchedRewardedAd != null && sPrefetchedRewardedAd.isReady()) {
                    if (request == null || !request.isPartnerNameQualified(sPrefetchedRewardedAd.getWinningPartnerName())) {
                        ElmeliaLogger.d(TAG, "prefetch. " + sPrefetchedRewardedAd.getWinningPartnerName() + " in cache, but not qualified in partner list: " + (request != null ? request.getPartnerNames() : null));
                    } else {
                        ElmeliaLogger.d(TAG, "prefetch. rewarded ad already in cache: " + sPrefetchedRewardedAd.getWinningPartnerName());
                        return;
                    }
                }

                // The partner to skip is read before the cache clear empties it.
                final String skipPartnerName = sSkipPartnerName;
                clearPrefetchCache();

                // On success the new ad goes into the shared slot. The optional listener only gets
                // onPrefetchDone, on success and on failure alike.
                DummyRewardedAdListener prefetchCallback = new DummyRewardedAdListener() {
                    @Override
                    public void onRewardedVideoLoaded(LVDORewardedAd rewardedAd) {
                        ElmeliaLogger.i(TAG, "prefetch. success: " + rewardedAd.getWinningPartnerName());
                        sPrefetchedRewardedAd = rewardedAd;
                        if (prefetchListener != null) {
                            prefetchListener.onPrefetchDone();
                        }
                    }

                    @Override
                    public void onRewardedVideoFailed(LVDORewardedAd rewardedAd, LVDOConstants.LVDOErrorCode errorCode) {
                        if (prefetchListener != null) {
                            prefetchListener.onPrefetchDone();
                        }
                    }
                };

                // Built with a null publisher listener; load results go to prefetchCallback, which
                // is passed to loadAd instead.
                final LVDORewardedAd ad = new LVDORewardedAd(context, adUnitId, null);
                ad.mediationManager = new RewardedMediationManager(context, ad);
                ad.mediationManager.setPrefetch(true);

                // skipPartnerName is null when no ad has been shown since the last cache clear.
                if (LVDOInterstitialAd.allowPrefetchSkipping(request))
                    ad.mediationManager.setExcludedPartner(skipPartnerName);

                ad.mediationManager.loadAd(request, adUnitId, prefetchCallback);
            }
        });
    }

    private boolean isExpired() {
        // setAdExpiry at time t gives t + 3,600,000 ms, so a check at t + 3,600,001 returns true;
        // a value of 0 always returns false.
        return mAdExpiry != 0 && System.currentTimeMillis() > mAdExpiry;
    }

    static void setSkipPartnerName(String skipPartnerName) {
        sSkipPartnerName = skipPartnerName;
    }

    /**
     * Only the skip partner is cleared; the ad in the shared slot stays.
     */
    public static void clearPrefetchCache() {
        sSkipPartnerName = null;
    }

    /**
     * @param request {@link LVDOAdRequest}
     */
    public void loadAd(LVDOAdRequest request) {

        // A call within SPAM_CONTROL ms of the last accepted call fails with
        // TOO_MANY_MEDIATION_REQUESTS and leaves the timestamp unchanged. With the timestamp at 0
        // the difference is the current time, so the call passes.
        if ((System.currentTimeMillis() - sRequestTimestamp) > LVDOConstants.SPAM_CONTROL) {
            sRequestTimestamp = System.currentTimeMillis();
        } else {
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedVideoFailed(this, LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            }
            return;
        }

        // A ready ad on this instance is reported as loaded again without a new request.
        if (isReady()) {
            if (mRewardedAdListener != null) {
                LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.TrackingEvent.RECYCLED.getLabel());
                mRewardedAdListener.onRewardedVideoLoaded(LVDORewardedAd.this);
            }
            return;
        }

        if (!ChocolateInitializer.getInstance().isInitialized()) {
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedVideoFailed(this, LVDOConstants.LVDOErrorCode.SDK_NOT_INITIALIZED);
            }
            return;
        }

        // The cached ad is taken only by an instance with a listener. Its manager, its expiry and
        // this listener move to this instance and the slot is emptied; a null request accepts any
        // winner.
        if (sPrefetchedRewardedAd != null && sPrefetchedRewardedAd.isReady() && mRewardedAdListener != null) {
            ElmeliaLogger.i(TAG, "loadAd. found cached ad: " + sPrefetchedRewardedAd.getWinningPartnerName());
            if (request == null || request != null && request.isPartnerNameQualified(sPrefetchedRewardedAd.getWinningPartnerName())) {
                mediationManager = sPrefetchedRewardedAd.mediationManager;
                mediationManager.setListener(mRewardedAdListener);
                mAdExpiry = sPrefetchedRewardedAd.mAdExpiry;
                isAlreadyShown = false;
                sPrefetchedRewardedAd = null;
                if (!previousRequestWasPrefetch)
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.TrackingEvent.RECYCLED.getLabel());
                mRewardedAdListener.onRewardedVideoLoaded(LVDORewardedAd.this);

                return;
            }
        }

        // Fresh mediation: resets the shown flag and sets expiry to 0, which means none until
        // setAdExpiry is called.
        previousRequestWasPrefetch = false;
        isAlreadyShown = false;
        mAdExpiry = 0;
        clearPrefetchCache();
        mediationManager = new RewardedMediationManager(mContext, LVDORewardedAd.this);
        mediationManager.loadAd(request, mAdUnitId, mRewardedAdListener);
    }

    /**
     * Show the rewarded ad to the end user.
     *
     * @param secretKey your secret key
     * @param userId    user id
     * @throws IllegalArgumentException if a server-to-server callback is required and the secret key is empty.
     */
    public void showRewardAd(final String secretKey, final String userId, final String rewardType, final String rewardAmount) throws IllegalArgumentException {
        // One show per load; a second call fails before the stored reward details are overwritten.
        if (isAlreadyShown) {
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedVideoFailed(this, LVDOConstants.LVDOErrorCode.AD_ALREADY_SHOWN);
            }
            return;
        }
        mAdUserId = userId;
        mSecretKey = secretKey;
        mAdRewardName = rewardType;
        mAdRewardAmount = rewardAmount;

        // An empty winner name means no loaded ad, so the code falls through to a shown error with
        // INTERNAL_ERROR.
        if (!TextUtils.isEmpty(getWinningPartnerName())) {
            // An expired ad is dropped in the manager and reported as a load failure; through the
            // wrapper, that also clears the throttle and starts a prefetch.
            if (isExpired()) {
                mediationManager.expireAd();
                if (mRewardedAdListener != null) {
                    mRewardedAdListener.onRewardedVideoFailed(this, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
                }
                return;
            }

            if (mediationManager.s2sEnabled && TextUtils.isEmpty(secretKey)) {
                throw new IllegalArgumentException("Please enter valid secret key for getting server-to-server callback.");
            }

            // Recorded before showing so the next prefetch can exclude this partner.
            setSkipPartnerName(getWinningPartnerName());

            try {
                // Set before the call, so if showRewardedAd throws, the instance still counts as
                // shown and reports INTERNAL_ERROR.
                isAlreadyShown = true;
                mediationManager.showRewardedAd();
                return;
            } catch (Exception e) {
                ElmeliaLogger.e(TAG, "showRewardAd() failed", e);
            }
        }
        ElmeliaLogger.e(TAG, "Could not show rewarded ad.  winning partner -> " + getWinningPartnerName());
        if (mRewardedAdListener != null) {
            mRewardedAdListener.onRewardedVideoShownError(this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Returns four values in fixed order: user id, reward name, reward amount and secret key.
     * Empty fields fall back to the ad identifier constant, "coin" and "1"; the secret key is
     * added as stored.
     */
    List<String> getRewardDetails() {
        List<String> rewardQueryParams = new ArrayList<>();

        String userId = TextUtils.isEmpty(mAdUserId)
                ? LVDOConstants.ADIDENTIFIER
                : mAdUserId;
        rewardQueryParams.add(userId);

        String rewardName = TextUtils.isEmpty(mAdRewardName)
                ? "coin"
                : mAdRewardName;
        rewardQueryParams.add(rewardName);

        String rewardAmount = TextUtils.isEmpty(mAdRewardAmount)
                ? "1"
                : mAdRewardAmount;
        rewardQueryParams.add(rewardAmount);

        rewardQueryParams.add(mSecretKey);

        return rewardQueryParams;
    }

    /**
     * Resumes the current mediation.
     */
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
     * Pauses the current mediation.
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

    /**
     * Ads expire 60 minutes after this call.
     */
    void setAdExpiry() {
        mAdExpiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60);
    }

    public String getWinningPartnerName() {
        return mediationManager != null
                ? mediationManager.getWinnerName()
                : "";
    }


    /**
     * Check to see if the winning ad network has already been loaded and ready to show ads.
     *
     * @return boolean - whether loaded ad in the winning network is ready or not
     */

    public boolean isReady() {
        try {
            if (mediationManager == null || mediationManager.winner == null) {
                return false;
            }
            // All four conditions must hold; any exception from the partner check yields false.
            return mediationManager.winner.isAdReadyToShow()
                    && !isExpired()
                    && !TextUtils.isEmpty(getWinningPartnerName())
                    && !isAlreadyShown;
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "isReady() failed", e);
        }
        return false;
    }

    /**
     * Clears the mediation manager unless an ad is ready to show.
     */
    public void destroyView() {
        // Runs on the UI thread; a ready ad keeps its manager so it can still be shown or adopted.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isReady()) {
                    if (mediationManager != null) {
                        try {
                            mediationManager.clear();
                        } catch (Exception e) {
                            ElmeliaLogger.e(TAG, "mediationManager.clear() failed ", e);
                        }
                        // From here on, isReady and getWinningPartnerName find no manager and
                        // return false and "".
                        mediationManager = null;
                    }
                }
            }
        });
    }
}

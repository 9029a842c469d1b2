/*
 * Adapts the YouAPPi SDK to the Mediator base class for interstitial and rewarded video. The
 * constructor runs a one-time, process-wide SDK init and records the partner's ad unit id. Each
 * load call moves to the UI thread, builds an SDK ad object for that unit, attaches a listener and
 * requests an ad, and the listener turns SDK callbacks into the base class's interstitial or
 * rewarded events. Show methods play an ad only when the SDK reports it available. The shared
 * isShown and isDismissed flags collapse the SDK's several start and end callbacks into single
 * shown and dismissed events, and clear detaches both listeners.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.text.TextUtils;

import com.youappi.sdk.YAErrorCode;
import com.youappi.sdk.YouAPPi;
import com.youappi.sdk.ads.YAInterstitialVideoAd;
import com.youappi.sdk.ads.YARewardedVideoAd;

import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOAdUtil;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

import java.util.List;

public class YouappiMediator extends Mediator  {

    private final static String TAG = "YouappiMediator";
    /**
     * Static, so it is shared by every instance in the process: only the first constructed
     * mediator's partner keys reach YouAPPi.init, and later instances skip init entirely.
     */
    private static boolean isInitialized = false;
    private String adUnitId;
    /**
     * Used for YouAPPi.init only when the partner supplies no api, sdk or app key; otherwise init
     * overwrites it.
     */
    private String accessToken = "YOUR_YOUAPPI_ACCESS_TOKEN";
    private YAInterstitialVideoAd.InterstitialVideoAdListener interstitialVideoAdListener;
    private YAInterstitialVideoAd interstitialVideoAd;
    private YARewardedVideoAd.RewardedVideoAdListener rewardedVideoAdListener;
    private YARewardedVideoAd rewardedVideoAd;
    /**
     * Shared by the interstitial and rewarded listeners. isShown lets the first of onVideoStart,
     * onCardShow or onAdStarted report the shown event. isDismissed stops onAdEnded from repeating
     * a dismissal already sent by onCardClose.
     */
    private boolean isShown, isDismissed;

    public YouappiMediator(Partner partner, Context context) {
        super(partner, context);
        // Runs before adUnitId is read, so SDK init is queued even when the partner has no ad unit
        // id.
        init(context, null);
        // An empty or null partner id leaves adUnitId null, and the load methods then substitute a
        // fallback literal.
        if (!TextUtils.isEmpty(partner.getAdUnitId())) {
            this.adUnitId = partner.getAdUnitId();
        }

        ElmeliaLogger.d(TAG, "constructor. adUnitId: " + adUnitId);
    }

    @Override
    protected void clear() {
        ElmeliaLogger.d(TAG, "clear()");
        if (rewardedVideoAd != null) {
            rewardedVideoAd.setRewardedVideoAdListener(null);
        }
        if (interstitialVideoAd != null) {
            interstitialVideoAd.setInterstitialVideoAdListener(null);
        }

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void showBannerAd() {

    }

    @Override
    protected void showNativeAd() {

    }

    @Override
    protected void loadInterstitialAd() {
        // The SDK ad object is created and loaded on the UI thread. Any exception thrown while
        // setting up or requesting the ad is reported as a failure with a null ad and
        // INTERNAL_ERROR, because no ad object can be assumed to exist.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _loadInterstitialAd();
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "loadInterstitialAd failed", e);
                    if (mInterstitialListener != null)
                        mInterstitialListener.onInterstitialFailed(YouappiMediator.this, null,
                                LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        });
    }

    private void _loadInterstitialAd() {

        // If no partner id was set, the fallback is stored in the field. Any later load,
        // interstitial or rewarded, then reuses this value instead of its own fallback.
        this.adUnitId = this.adUnitId != null ? this.adUnitId : "test_interstital_adunit_id";

        this.interstitialVideoAd = YouAPPi.getInstance().interstitialVideoAd(adUnitId);

        // A new listener is built on every load and replaces the previous one. Typical sequence:
        // onAdStarted, onVideoStart, onCardShow, onCardClose, onAdEnded. Thanks to the flags, this
        // yields exactly one shown and one dismissed event.
        this.interstitialVideoAdListener = new YAInterstitialVideoAd.InterstitialVideoAdListener() {
            @Override
            public void onVideoStart(String s) {
                ElmeliaLogger.d(TAG, "onVideoStart() s: " + s);
                if (mInterstitialListener != null && !isShown) {
                    isShown = true;
                    ElmeliaLogger.d(TAG, "onInterstitialShown() s: " + s);
                    mInterstitialListener.onInterstitialShown(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onVideoEnd(String s) {
                ElmeliaLogger.d(TAG, "onVideoEnd() s: " + s);

            }

            @Override
            public void onVideoSkipped(String s, int i) {
                ElmeliaLogger.d(TAG, "onVideoSkipped() s: " + s);

            }

            @Override
            public void onCardShow(String s) {
                ElmeliaLogger.d(TAG, "onCardShow() s: " + s);
                if (mInterstitialListener != null && !isShown) {
                    isShown = true;
                    ElmeliaLogger.d(TAG, "onInterstitialShown() s: " + s);
                    mInterstitialListener.onInterstitialShown(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onCardClose(String s) {
                ElmeliaLogger.d(TAG, "onCardClose() s: " + s);
                // isDismissed is set only when a listener is present, so with no listener a later
                // onAdEnded still finds it false.
                if (mInterstitialListener != null) {
                    ElmeliaLogger.d(TAG, "onInterstitialDismissed() s: " + s);
                    isDismissed = true;
                    mInterstitialListener.onInterstitialDismissed(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onAdClick(String s) {
                ElmeliaLogger.d(TAG, "onAdClick() s: " + s);
                if (mInterstitialListener != null) {
                    ElmeliaLogger.d(TAG, "onInterstitialClicked() s: " + s);
                    mInterstitialListener.onInterstitialClicked(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onLoadSuccess(String s) {
                ElmeliaLogger.d(TAG, "onLoadSuccess() s: " + s);
                if (mInterstitialListener != null) {
                    ElmeliaLogger.d(TAG, "onInterstitialLoaded() s: " + s);
                    mInterstitialListener.onInterstitialLoaded(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onLoadFailure(String s, YAErrorCode yaErrorCode, Exception e) {
                ElmeliaLogger.d(TAG, "onLoadFailure() s: " + s);
                if (mInterstitialListener != null) {
                    ElmeliaLogger.d(TAG, "onInterstitialFailed() s: " + s);
                    mInterstitialListener.onInterstitialFailed(YouappiMediator.this, interstitialVideoAd, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onShowFailure(String s, YAErrorCode yaErrorCode, Exception e) {
                ElmeliaLogger.d(TAG, "onShowFailure() s: " + s);
                if (mInterstitialListener != null) {
                    ElmeliaLogger.d(TAG, "onInterstitialFailed() s: " + s);
                    mInterstitialListener.onInterstitialFailed(YouappiMediator.this, interstitialVideoAd, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }

            @Override
            public void onAdStarted(String s) {
                ElmeliaLogger.d(TAG, "onAdStarted() s: " + s);
                if (mInterstitialListener != null && !isShown ) {
                    isShown = true;
                    ElmeliaLogger.d(TAG, "onInterstitialShown() s: " + s);
                    mInterstitialListener.onInterstitialShown(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onAdEnded(String s) {
                ElmeliaLogger.d(TAG, "onAdEnded() s: " + s);
                if ((!isDismissed) && (mInterstitialListener != null)) {
                    ElmeliaLogger.d(TAG, "onInterstitialDismissed() s: " + s);
                    mInterstitialListener.onInterstitialDismissed(YouappiMediator.this, interstitialVideoAd);
                }
            }

            @Override
            public void onAdLeftApplication(String s) {
                ElmeliaLogger.d(TAG, "onAdLeftApplication() s: " + s);
            }
        };

        ElmeliaLogger.d(TAG, "loadInterstitialAd()");
        // The listener is attached before loadAd so that an immediate load result is not missed.
        this.interstitialVideoAd.setInterstitialVideoAdListener(interstitialVideoAdListener);
        this.interstitialVideoAd.loadAd();

    }

    @Override
    protected void showInterstitialAd() {

        // If no ad object exists or the SDK reports it unavailable, the call only logs. No failure
        // callback reaches the listener.
        ElmeliaLogger.d(TAG, "showInterstitialAd() isReady: " + (interstitialVideoAd != null && interstitialVideoAd.isAvailable()));
        if (interstitialVideoAd != null && interstitialVideoAd.isAvailable()) {
            interstitialVideoAd.show();
        }

    }

    @Override
    protected void showPushdownAd() {

    }

    @Override
    protected void loadRewardedAd() {
        // Mirrors loadInterstitialAd. A synchronous exception becomes onRewardedVideoFailed with a
        // null ad and INTERNAL_ERROR.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _loadRewardedAd();
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "loadRewardedAd failed", e);
                    if (mMediationRewardVideoListener != null)
                        mMediationRewardVideoListener.onRewardedVideoFailed(YouappiMediator.this, null,
                                LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        });
    }

    private void _loadRewardedAd() {

        // Reached only when adUnitId is still null. If an interstitial load already stored its
        // fallback, that id is used here instead.
        this.adUnitId = this.adUnitId != null ? this.adUnitId : "test_rewarded_adunit_id";

        this.rewardedVideoAd = YouAPPi.getInstance().rewardedVideoAd(adUnitId);

        this.rewardedVideoAdListener = new YARewardedVideoAd.RewardedVideoAdListener() {

            @Override
            public void onRewarded(String s) {
                ElmeliaLogger.d(TAG, "onRewarded() s: " + s);
                if (mMediationRewardVideoListener != null) {
                    ElmeliaLogger.d(TAG, "onRewardedVideoCompleted() s: " + s);
                    mMediationRewardVideoListener.onRewardedVideoCompleted(YouappiMediator.this, rewardedVideoAd);
                }
            }

            @Override
            public void onVideoStart(String s) {
                ElmeliaLogger.d(TAG, "onVideoStart() s: " + s);
                // Uses the same isShown flag as the interstitial listener. If an interstitial has
                // already set it on this instance, no rewarded shown event is sent.
                if (mMediationRewardVideoListener != null && !isShown) {
                    isShown = true;
                    ElmeliaLogger.d(TAG, "onRewardedVideoShown() s: " + s);
                    mMediationRewardVideoListener.onRewardedVideoShown(YouappiMediator.this, rewardedVideoAd);
                }
            }

            @Override
            public void onVideoEnd(String s) {
                ElmeliaLogger.d(TAG, "onVideoEnd() s: " + s);

            }

            @Override
            public void onVideoSkipped(String s, int i) {
                ElmeliaLogger.d(TAG, "onVideoSkipped() s: " + s);
            }

            @Override
            public void onCardShow(String s) {
                ElmeliaLogger.d(TAG, "onCardShow() s: ");
                if (mMediationRewardVideoListener != null && !isShown) {
                    isShown = true;
                    ElmeliaLogger.d(TAG, "onRewardedVideoShown() s: ");
                    mMediationRewardVideoListener.onRewardedVideoShown(YouappiMediator.this, rewardedVideoAd);
                }
            }

            @Override
            public void onCardClose(String s) {
                ElmeliaLogger.d(TAG, "onCardClose() s: " + s);
                if (mMediationRewardVideoListener != null) {
                    ElmeliaLogger.d(TAG, "onRewardedVideoDismissed() s: " + s);
                    isDismissed = true;
                    mMediationRewardVideoListener.onRewardedVideoDismissed(YouappiMediator.this, rewardedVideoAd);
                }
            }

            @Override
            public void onAdClick(String s) {
                ElmeliaLogger.d(TAG, "onAdClick() s: " + s);
            }

            @Override
            public void onAdLeftApplication(String s) {
                ElmeliaLogger.d(TAG, "onAdLeftApplication() s: " + s);

            }

            @Override

            public void onLoadSuccess(String s) {
                ElmeliaLogger.d(TAG, "onLoadSuccess() s: " + s);
                if (mMediationRewardVideoListener != null) {
                    ElmeliaLogger.d(TAG, "onRewardedVideoLoaded() s: " + s);
                    mMediationRewardVideoListener.onRewardedVideoLoaded(YouappiMediator.this, rewardedVideoAd);
                }
            }

            @Override
            public void onLoadFailure(String s, YAErrorCode yaErrorCode, Exception e) {
                ElmeliaLogger.d(TAG, "onLoadFailure() s: " + s + " yaErrorCode: " + yaErrorCode + " exception: " + e);
                if (mMediationRewardVideoListener != null) {
                    ElmeliaLogger.d(TAG, "onRewardedVideoFailed() s: " + s + " yaErrorCode: " + yaErrorCode + " exception: " + e);
                    mMediationRewardVideoListener.onRewardedVideoFailed(YouappiMediator.this, rewardedVideoAd, LVDOConstants.LVDOErrorCode.NO_FILL);
                }
            }

            @Override
            public void onShowFailure(String s, YAErrorCode yaErrorCode, Exception e) {
                ElmeliaLogger.d(TAG, "onShowFailure() s: " + s + " yaErrorCode: " + yaErrorCode + " exception: " + e);
                if (mMediationRewardVideoListener != null) {
                    ElmeliaLogger.d(TAG, "onRewardedVideoShownError() s: " + s + " yaErrorCode: " + yaErrorCode + " exception: " + e);
                    mMediationRewardVideoListener.onRewardedVideoShownError(YouappiMediator.this, rewardedVideoAd, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }

            @Override
            public void onAdStarted(String s) {
                ElmeliaLogger.d(TAG, "onAdStarted() s: " + s);
                if (mMediationRewardVideoListener != null && !isShown) {
                    isShown = true;
                    ElmeliaLogger.d(TAG, "onRewardedVideoShown() s: " + s);
                    mMediationRewardVideoListener.onRewardedVideoShown(YouappiMediator.this, rewardedVideoAd);
                }
            }

            @Override
            public void onAdEnded(String s) {
                ElmeliaLogger.d(TAG, "onAdEnded() s: " + s);
                // Sends the dismissal only if onCardClose has not already done so. The isDismissed
                // flag is shared with the interstitial listener.
                if ((!isDismissed) && (mMediationRewardVideoListener != null)) {
                    ElmeliaLogger.d(TAG, "onRewardedVideoDismissed() s: " + s);
                    mMediationRewardVideoListener.onRewardedVideoDismissed(YouappiMediator.this, rewardedVideoAd);
                }
            }
        };
        ElmeliaLogger.d(TAG, "loadRewardedAd()");

        this.rewardedVideoAd.setRewardedVideoAdListener(this.rewardedVideoAdListener);

        this.rewardedVideoAd.loadAd();

    }

    @Override
    protected void showRewardedAd() {
        ElmeliaLogger.d(TAG, "showRewardedAd() isReady: " + (rewardedVideoAd != null && rewardedVideoAd.isAvailable()));
        // An ad that is missing or not yet available is silently skipped, and nothing is reported
        // to the rewarded listener.
        if (rewardedVideoAd != null && rewardedVideoAd.isAvailable()) {
            rewardedVideoAd.show();
        }

    }

    @Override
    protected boolean isGDPRReady() {
        // Returns true whatever the consent state, so this network is always treated as
        // GDPR-ready.
        return true;
    }

    @Override
    protected void init(final Context context, List<Partner> networks) {
        // The static flag makes this a no-op after the first call in the process, including calls
        // made from later instances' constructors.
        if (isInitialized) {
            ElmeliaLogger.d(TAG, "already initialized");
            return;
        }


        // The flag is set before the posted init runs. A failure inside that runnable is therefore
        // only logged, and init is not attempted again.
        isInitialized = true;
        // Picks the first non-empty key in the order api key, sdk key, app key. For example, an
        // empty api key and an sdk key of "k" give accessToken "k".
        if (!TextUtils.isEmpty(mPartner.getApiKey())) {
            this.accessToken = mPartner.getApiKey();
            ElmeliaLogger.d(TAG, "using apiKey");
        } else if (!TextUtils.isEmpty(mPartner.getSdkKey())) {
            this.accessToken = mPartner.getSdkKey();
            ElmeliaLogger.d(TAG, "using sdkKey");
        } else if (!TextUtils.isEmpty(mPartner.getAppKey())) {
            this.accessToken = mPartner.getAppKey();
            ElmeliaLogger.d(TAG, "using appKey");
        } else{
            ElmeliaLogger.d(TAG, "using default access token");
        }

        // Reads mContext and the accessToken field when the runnable runs; the context and
        // networks arguments are not used.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    YouAPPi.init(mContext, accessToken, false);
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "init() failed");
                }
            }
        });
        // Logged as soon as the init is queued, not after YouAPPi.init completes.
        ElmeliaLogger.d(TAG, "youappi initialized");
    }
}

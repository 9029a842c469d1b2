/*
 * Adapts the Vungle SDK to the mediation framework's Mediator contract, serving interstitial and
 * rewarded video only; the banner, native, pushdown and lifecycle hooks are empty. init registers
 * the placements of the given partners through Vungle.init, and loadInterstitialAd and
 * loadRewardedAd both go through loadAd. loadAd reports an already cached ad at once, starts a
 * Vungle load when the SDK is initialized, or fails otherwise. It also stores the placement id
 * that the show methods later hand to Vungle.playAd, so a load must come before a show on the same
 * instance. Each SDK callback is forwarded to the interstitial or rewarded listener and skipped
 * when that listener is null.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.os.Build;

import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import com.elmelia.ads.mediation.Chocolate;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOAdUtil;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VungleMediator extends Mediator {
    private static final String TAG = "VungleMediator";
    /**
     * Written only by loadAd and read by both show paths; until the first load it is null, and
     * that null is what playAd receives.
     */
    private String placementId;

    public VungleMediator(Partner partner, Context context) {
        super(partner, context);
    }

    /**
     * Left empty, so placementId survives clear and a later show still plays the last loaded
     * placement.
     */
    @Override
    protected void clear() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    /**
     * Returns without touching any listener, so a caller waiting for a banner callback from this
     * adapter never gets one.
     */
    @Override
    protected void showBannerAd() {

    }

    /**
     * Same as the banner hook: no ad is requested and no listener is called.
     */
    @Override
    protected void showNativeAd() {

    }

    /**
     * Static, so the flag is shared by every VungleMediator in the process and consent is sent to
     * Vungle at most once, even if the GDPR answer changes later.
     */
    private static boolean sIsGDPRInitialized;

    /**
     * The flag is set before the check, so only the first call does any work; users outside GDPR
     * get no consent call at all, leaving Vungle at its own default.
     */
    private void setGDPR() {
        if (sIsGDPRInitialized) return;
        sIsGDPRInitialized = true;
        if (Chocolate.isSubjectToGDPR(mContext)) {
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT);
        }
    }

    @Override
    protected void loadInterstitialAd() {
        loadAd(false);
    }

    /**
     * Shared by both ad types; isRewarded only picks which listener hears the outcome. The
     * placement is re-read from the partner on every call, so it always matches the most recent
     * load.
     */
    private void loadAd(boolean isRewarded) {
        placementId = mPartner.getAdPlacement();
        setGDPR();
        // A cached ad is reported as loaded without calling Vungle.loadAd again, so a repeated
        // load request completes synchronously.
        if (Vungle.canPlayAd(placementId)) {
            ElmeliaLogger.d(TAG, "loadAd() Vungle.canPlayAd is true. Vungle ad is already cached. placementId: " + placementId);
            if (isRewarded) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(this, null);
                }
            } else {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(this, null);
                }
            }
            return;
        }
        // Nothing here waits for init's callback, so a load requested before Vungle finishes
        // initializing fails at once with INTERNAL_ERROR and is not retried.
        if (Vungle.isInitialized()) {
            ElmeliaLogger.d(TAG, "loadAd() Vungle is initialized.  placementId: " + placementId);
            if (isRewarded) {
                loadRewarded(placementId);
            } else {
                loadInterstitial(placementId);
            }
        } else {
            ElmeliaLogger.d(TAG, "loadAd() Vungle is NOT initialized.  Ad fail.  PlacementId: " + placementId + "  appId: " + mPartner.getAdUnitId() + " isRewarded: " + isRewarded);
            if (isRewarded) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoFailed(this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            } else {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        }
    }

    /**
     * onAdLoad maps to loaded and onError to failed with INTERNAL_ERROR; the placement id Vungle
     * reports back is only logged and is never compared with the one requested.
     */
    private void loadRewarded(final String placementId) {
        ElmeliaLogger.d(TAG, "loadRewarded: placementId: " + placementId);
        Vungle.loadAd(placementId, new LoadAdCallback() {
            @Override
            public void onAdLoad(String placementRefId) {
                ElmeliaLogger.d(TAG, "onAdLoad in loadRewarded() placementRefId: " + placementRefId);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(VungleMediator.this, null);
                }
            }

            @Override
            public void onError(String placementRefId, Throwable throwable) {
                ElmeliaLogger.d(TAG, "onError in loadRewarded() placementRefId: " + placementRefId, throwable);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoFailed(VungleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        });
    }

    /**
     * Same mapping as loadRewarded, but routed to the interstitial listener.
     */
    private void loadInterstitial(final String placementId) {
        ElmeliaLogger.d(TAG, "loadInterstitial: placementId: " + placementId);
        Vungle.loadAd(placementId, new LoadAdCallback() {
            @Override
            public void onAdLoad(String placementRefId) {
                ElmeliaLogger.d(TAG, "onAdLoad in loadInterstitial. placementRefId: " + placementRefId);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(VungleMediator.this, null);
                }
            }

            @Override
            public void onError(String placementRefId, Throwable throwable) {
                ElmeliaLogger.d(TAG, "onError in loadInterstitial. placementRefId: " + placementRefId, throwable);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(VungleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        });
    }


    /**
     * Plays the stored placement with a null config. onAdStart maps to shown, onAdEnd to an
     * optional click followed by dismissal, and onError to the same failed callback used for load
     * errors.
     */
    private void _showInterstitialAd() {
        Vungle.playAd(
                placementId,
                null,
                new PlayAdCallback() {

                    @Override
                    public void onAdStart(String placementReferenceId) {
                        ElmeliaLogger.d(TAG, "onAdStart() in _showInterstitialAd() placementRefId: " + placementReferenceId);
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialShown(VungleMediator.this, null);
                        }
                    }

                    @Override
                    public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
                        ElmeliaLogger.d(TAG, "onAdEnd() in _showInterstitialAd() placementRefId: " + placementReferenceId
                                + " wasSuccessfulView: " + completed + " wasCallToActionClicked: " + isCTAClicked);
                        // The click is reported before the dismissal, because both come from the
                        // single onAdEnd event; the completed flag is only logged for
                        // interstitials.
                        if (isCTAClicked && mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialClicked(VungleMediator.this, null);
                        }
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(VungleMediator.this, null);
                        }
                    }

                    @Override
                    public void onError(String placementReferenceId, Throwable throwable) {
                        ElmeliaLogger.e(TAG, "onError() in _showInterstitialAd() placementRefId: " + placementReferenceId, throwable);
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialFailed(VungleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                        }
                    }
                });
    }

    /**
     * Only an exception thrown synchronously by playAd is retried, once. Errors delivered later
     * through onError go straight to the listener with no retry.
     */
    @Override
    protected void showInterstitialAd() {
        ElmeliaLogger.d(TAG, "showInterstitialAd() placementId: " + placementId);
        try {
            _showInterstitialAd();
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "showInterstitialAd() failed.  re-try.  placementId: " + placementId + " exception: " + e);
            // The retry runs 250 ms later through LVDOAdUtil.postDelayed. onInterstitialFailed is
            // sent only if this second attempt also throws.
            LVDOAdUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        _showInterstitialAd();
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "showInterstitialAd() delayed re-try failed.  placementId: " + placementId + " exception: " + e);
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialFailed(VungleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                        }
                    }
                }
            }, 250);

        }
    }

    @Override
    protected void showPushdownAd() {

    }

    /**
     * Enters the same loadAd path as interstitials, with the rewarded listener as the target.
     */
    @Override
    protected void loadRewardedAd() {
        loadAd(true);
    }

    /**
     * Completion is reported only when Vungle says the view finished, and always before the
     * dismissal, so a viewer who skips gets dismissed without completed. Playback errors go to
     * onRewardedVideoShownError rather than the load-failure callback.
     */
    private void _showRewardedAd() {
        Vungle.playAd(
                placementId,
                null,
                new PlayAdCallback() {

                    @Override
                    public void onAdStart(String placementReferenceId) {
                        ElmeliaLogger.d(TAG, "onAdStart() placementRefId: " + placementReferenceId);
                        if (mMediationRewardVideoListener != null) {
                            mMediationRewardVideoListener.onRewardedVideoShown(VungleMediator.this, null);
                        }
                    }

                    @Override
                    public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
                        ElmeliaLogger.d(TAG, "onAdEnd() placementRefId: " + placementReferenceId + " wasSuccessfulView: " + completed + " wasCallToActionClicked: " + isCTAClicked);
                        if (completed) {
                            if (mMediationRewardVideoListener != null) {
                                mMediationRewardVideoListener.onRewardedVideoCompleted(VungleMediator.this, null);
                            }
                        }
                        if (mMediationRewardVideoListener != null) {
                            mMediationRewardVideoListener.onRewardedVideoDismissed(VungleMediator.this, null);
                        }
                    }

                    @Override
                    public void onError(String placementReferenceId, Throwable throwable) {
                        ElmeliaLogger.e(TAG, "onError() placementRefId: " + placementReferenceId, throwable);
                        if (mMediationRewardVideoListener != null) {
                            mMediationRewardVideoListener.onRewardedVideoShownError(VungleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                        }
                    }
                });
    }

    /**
     * Same single 250 ms retry as showInterstitialAd; the final failure is reported as a shown
     * error.
     */
    @Override
    protected void showRewardedAd() {
        ElmeliaLogger.d(TAG, "showRewardedAd() placementId: " + placementId);
        try {
            _showRewardedAd();
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "showRewardedAd() failed.  re-try.  placementId: " + placementId + " exception: " + e);
            LVDOAdUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        _showRewardedAd();
                    } catch (Exception e) {
                        ElmeliaLogger.e(TAG, "showRewardedAd() delayed re-try failed.  placementId: " + placementId + " exception: " + e);
                        if (mMediationRewardVideoListener != null) {
                            mMediationRewardVideoListener.onRewardedVideoShownError(VungleMediator.this, null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                        }
                    }
                }
            }, 250);
        }
    }

    /**
     * Always true, because consent is applied inside loadAd through setGDPR rather than gating
     * this check.
     */
    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * Devices below minSDKIntVersion return before Vungle.init, so later loads fail in loadAd
     * unless Vungle was initialized elsewhere. The app id comes from this mediator's own partner
     * ad unit id, while the placements come from every partner in the list.
     */
    @Override
    protected void init(Context context, List<Partner> partners) {
        if (Build.VERSION.SDK_INT < minSDKIntVersion()) {
            ElmeliaLogger.e(TAG, "Skipping init on partner: " + mPartner.getPartnerName() + " min sdk not met: " + minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
            return;
        }
        // The capacity of 2 is only an initial size; the list grows to hold every partner's
        // placement.
        Collection<String> placements = new ArrayList<>(2);
        // A null or empty partner list returns without initializing Vungle, with the same effect
        // on later loads as the SDK check.
        if (partners == null || partners.isEmpty()) return;
        for (int i = 0; i < partners.size(); i++) {
            placements.add(partners.get(i).getAdPlacement());
        }
        // Init outcomes are only logged and never passed to a listener, so loadAd learns of them
        // only through Vungle.isInitialized.
        Vungle.init(placements, mPartner.getAdUnitId(), mContext.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                ElmeliaLogger.d(TAG, "Vungle.init() onSuccess() valid placements: " + Vungle.getValidPlacements());
            }

            @Override
            public void onError(Throwable throwable) {
                ElmeliaLogger.d(TAG, "Vungle.init() onError in init()", throwable);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementReferenceId) {
                ElmeliaLogger.d(TAG, "Vungle.init() onAutoCacheAdAvailable()  placementRefId: " + placementReferenceId);
            }
        });
        ElmeliaLogger.d(TAG, "init() appId: " + mPartner.getAdUnitId() + " placements: " + placements);
    }

    /**
     * KitKat is API level 19; init compares Build.VERSION.SDK_INT against this value.
     */
    @Override
    protected int minSDKIntVersion() {
        return Build.VERSION_CODES.KITKAT;
    }
}

/*
 * Runs one ad auction per load call. A load method stores the request and the size string, then
 * requestConfig sends device and audience data to the config endpoint with this object as
 * listener. The config result comes back through onResult, and processAuction turns its partner
 * list into configured mediators and calls fetchAd on each from the UI thread while a Timer counts
 * down. Mediator callbacks record fill or no fill under the manager's lock. The auction ends
 * either from onMediatorLoaded, once every mediator has a status, or from the timeout, and
 * auctionDone makes sure only one of them finishes it. Subclasses supply prepareMediator and
 * onWinnerSelected, and may extend handleNoFill.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;

import com.elmelia.ads.lightweight.GdprUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Controls the process of requesting ads from multiple partner SDKs.
 * <ol>
 * <li>Request the config from the server with device information
 * <li>Prepare one mediator per partner and let each of them fetch an ad
 * <li>Keep track of the responses and, when all of them have arrived or the
 * timeout fired, pick the winner
 * </ol>
 */

abstract class MediationManager implements ResponseListener {
    /**
     * Replaced by storeRequestParams on every load, so later steps use the context of the latest
     * load call.
     */
    Context context;
    private String adSize;
    /**
     * Rebuilt by each processAuction call. It holds only the mediators that passed every check, in
     * sorted order, and it is read from the UI thread, from the Timer thread and from mediator
     * callbacks.
     */
    List<Mediator> mediators;
    LVDOAdSize adSizeType;
    LVDOAdRequest adRequest;
    String adUnitId;
    MediaController mediaController;
    String videoUri;
    /**
     * Chooses between the prefetch timeout and the normal timeout, and is passed to each mediator
     * and to the final batch tracking.
     */
    private boolean prefetch;
    /**
     * Sent in the config request and used as the key for ad caps and for the per-partner
     * in-progress flags; no method in this class assigns it.
     */
    String adType = "interstitial";
    boolean s2sEnabled;
    int capLimit;
    AdConfig.CapInterval capInterval;
    boolean fullscreen;
    /**
     * Once set, onMediatorLoaded ignores further responses, and expireAd and getWinnerName act on
     * it.
     */
    Mediator winner;
    private String excludedPartner;
    /**
     * Taken just before the timer starts; every mediator's response time is measured from it.
     */
    long startTime;
    private TimeoutTask timeoutTask;
    /**
     * Set once, under the lock, by finishAuction. Fills and no-fills that arrive after it are
     * tracked as after-auction events instead of normal ones.
     */
    boolean auctionDone;

    MediationManager(Context context) {
        this.context = context;
        // The ID lookup runs in the background, so a config request built right after construction
        // may read ADIDENTIFIER before the worker has set it.
        fetchAdvertisingId(context);
    }

    /**
     * Uses a worker thread because the Play Services advertising ID calls block. The ID is fetched
     * only while the shared constant is empty, so it is cached across managers. The
     * limit-ad-tracking flag is re-read on every construction. Each step catches Throwable, so a
     * missing Play Services library or a failed lookup is only logged.
     */
    private void fetchAdvertisingId(final Context context) {
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(LVDOConstants.ADIDENTIFIER)) {
                    // For Google Play Services, We need to get Ad Identifier ID
                    // for Mediation
                    try {
                        LVDOConstants.ADIDENTIFIER = LVDOAdUtil
                                .getGooglePlayServicesAdvertisingId(context
                                        .getApplicationContext());
                        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                                "ADIDENTIFIER : " + LVDOConstants.ADIDENTIFIER);
                    } catch (Throwable e) {
                        ElmeliaLogger.e(MediationManager.class.getSimpleName(),
                                "Error getting Google Play Services AD ID : " + e);
                    }
                }

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    LVDOConstants.IS_DEVICE_DO_NOT_TRACK = adInfo.isLimitAdTrackingEnabled();
                    ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                            "AdvertisingIdClient.getAdvertisingIdInfo. IS_DEVICE_DO_NOT_TRACK: "
                                    + LVDOConstants.IS_DEVICE_DO_NOT_TRACK);
                } catch (Throwable e) {
                    ElmeliaLogger.e(MediationManager.class.getSimpleName(),
                            "AdvertisingIdClient.getAdvertisingIdInfo failed: " + e);
                }
            }
        });
    }

    /**
     * A null request is replaced with a fresh LVDOAdRequest. Later code such as applyCoppaSetting
     * relies on this, because it dereferences adRequest without a null check.
     */
    private void storeRequestParams(Context context, String adUnitId, LVDOAdSize adSizeType,
            LVDOAdRequest adRequest) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adSizeType = adSizeType;
        if (adRequest != null) {
            this.adRequest = adRequest;
        } else {
            this.adRequest = new LVDOAdRequest(context);
        }
    }

    private void requestConfig() {
        // The session count is incremented before the request is built, so setActiveSessions
        // reports a count that includes this load.
        ChocolateInitializer.incrementSession(context);
        GetConfigJob getConfigJob = new GetConfigJob(this, getConfigUrl(), buildConfigRequest());
        getConfigJob.execute();
    }

    @VisibleForTesting
    String getConfigUrl() {
        return LVDOConstants.getConfigUrl(context) + LVDOConstants.GET_CONFIG_URI;
    }

    /**
     * Age goes through parseInt. Gender maps MALE to "m" and FEMALE to "f", and any other value
     * sends no gender. Custom segment properties are added only when the object is non-empty, and
     * the A/B test config only when it is non-null.
     */
    private AdRequestBuilder buildConfigRequest() {
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(adUnitId,
                adType, adSize, LVDOConstants.SDK_VERSION);
        if (adRequest != null && adRequest.getAge() != null)
            adRequestBuilder.setAge(LVDOAdUtil.parseInt(adRequest.getAge()));
        if (adRequest != null && adRequest.getGender() != null) {
            if (adRequest.getGender() == LVDOAdRequest.LVDOGender.MALE) {
                adRequestBuilder.setGender("m");
            } else if (adRequest.getGender() == LVDOAdRequest.LVDOGender.FEMALE) {
                adRequestBuilder.setGender("f");
            }
        }
        adRequestBuilder.setDeviceType(LVDOAdUtil.getDeviceType(context));
        adRequestBuilder.setIfa(LVDOConstants.ADIDENTIFIER)
                .setConnectionType(LVDOAdUtil.getInternetConnectionTypeString(context));
        JSONObject customParams = Chocolate.getAllCustomSegmentProperties(context);
        if (customParams != null && customParams.length() > 0) {
            adRequestBuilder.setCustomParams(customParams);
        }
        JSONObject chocolateABConfig = ChocolateInitializer.getABTest(context, adType);
        if (chocolateABConfig != null) {
            adRequestBuilder.setAbTest(chocolateABConfig);
        }
        adRequestBuilder.setActiveSessions(ChocolateInitializer.getSessionCount(context));
        adRequestBuilder.setInAppPurchaseAmount(Chocolate.getTotalInAppPurchases(context));
        return adRequestBuilder;
    }

    /**
     * Results with any other request code are ignored.
     */
    @Override
    public void onResult(AdResult result) {
        // 777 identifies the config request
        if (result.getRequestCode() == LVDOConstants.MEDIATION_OP_CODE) {
            handleConfigResponse(result);
        }
    }

    /**
     * Result code 0 with an AdConfig starts the auction. Code 0 with null data is reported as
     * NETWORK_ERROR, and any other code passes on the job's own error code. Each no-fill path
     * passes a null mediator.
     */
    private void handleConfigResponse(AdResult result) {
        if (result.getResultCode() == 0) {
            AdConfig adConfig = (AdConfig) result.getData();
            if (adConfig != null) {
                processAuction(adConfig);
            } else {
                handleNoFill(LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
            }
        } else {
            handleNoFill(result.getErrorCode(), null);
        }
    }

    /**
     * The checks run in order: remove the excluded partner, keep only requested partners, stop on
     * an empty list, stop on server caps or pacing, and only then build mediators. The mediators
     * list is reset before these early returns, so a rejected auction leaves it empty.
     */
    void processAuction(AdConfig adConfig) {
        List<Partner> partners = filterExcludedPartners(adConfig);
        mediators = new ArrayList<>(16);
        s2sEnabled = adConfig.isS2SEnabled();
        partners = filterByRequestedPartners(partners);
        if (partners.size() == 0) {
            ElmeliaLogger.w(MediationManager.class.getSimpleName(),
                    "warning: no partners; returning no fill");
            handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            return;
        }
        // Caps are stored on the manager even when shouldSkipAd then rejects the request.
        capLimit = adConfig.getCapLimit();
        capInterval = adConfig.getCapInterval();
        LVDOConstants.TrackingEvent controlReason = ChocolateInitializer.shouldSkipAd(context, adType,
                adConfig.getCapInterval(), adConfig.getCapLimit(), adConfig.getPace(),
                adConfig.isAdEnabled());
        // A non-null reason means the cap, the pacing or the disabled flag blocked the ad. The
        // caller gets a no-fill first, and the reason's label is then sent as a tracking event for
        // this auction ID.
        if (controlReason != null) {
            ElmeliaLogger.w(MediationManager.class.getSimpleName(),
                    "warning: reached ad control limits set by server; returning no fill: "
                            + controlReason);
            handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            TrackingHelper.trackEventImmediately(context, adConfig.getAuctionId(),
                    controlReason.getLabel(), null, null, null, null, adConfig.getSecret(),
                    adConfig.getTrackerEndPoint());
            return;
        }

        // Keyed by partner name. Example: partners [A, B, A] give one mediator for A, with the
        // second A added as a related partner, and one for B. If the factory returns null for A,
        // the map keeps that null, so the third entry is skipped without a second attempt.
        Map<String, Mediator> mediatorMap = new HashMap<>(16);
        for (int i = 0; i < partners.size(); i++) {
            Partner partner = partners.get(i);
            /*
             * If the partner list contains several entries for the same
             * partner SDK, only one mediator is created and the other entries
             * are added to it as related partners.
             */
            if (mediatorMap.containsKey(partner.getPartnerName())) {
                Mediator mediator = mediatorMap.get(partner.getPartnerName());
                // A partner with no adapter is stored as null and its later entries are skipped.
                if (mediator != null) {
                    mediator.addRelatedPartner(partner);
                }
            } else {
                Mediator mediator = MediatorFactory.createMediator(partner, context);
                mediatorMap.put(partner.getPartnerName(), mediator);
                if (mediator == null) {
                    // No adapter for this partner, ignore and continue
                    ElmeliaLogger.w(MediationManager.class.getSimpleName(),
                            "Skipping mediation on partner: "
                                    + (partner != null ? partner.getPartnerName() : "Null")
                                    + " adapter does not exist.");
                    continue;
                } else if (Build.VERSION.SDK_INT < mediator.minSDKIntVersion()) {
                    ElmeliaLogger.e(MediationManager.class.getSimpleName(),
                            "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator)
                                    + " min sdk not met: " + mediator.minSDKIntVersion()
                                    + " device: " + Build.VERSION.SDK_INT);
                    continue;
                } else if (GdprUtil.isGdpr(context) && !mediator.isGDPRReady()) {
                    ElmeliaLogger.e(MediationManager.class.getSimpleName(),
                            "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator)
                                    + " is not GDPR compliant. ");
                    continue;
                }

                // Each mediator receives the auction ID, secret, tracking endpoints, request and
                // video settings before the concurrency check, so a rejected mediator can still be
                // tracked with them.
                partner.setType(adType);
                mediator.setPrefetch(prefetch);
                mediator.setAdSize(adSizeType);
                mediator.setAdUnitID(adUnitId);
                mediator.setAuctionId(adConfig.getAuctionId());
                mediator.setAuctionSecret(adConfig.getSecret());
                mediator.setAdRequest(adRequest);
                mediator.setTrackerEndpoint(adConfig.getTrackerEndPoint());
                mediator.setMainTrackingUrl(adConfig.getTrackUrl());
                mediator.setImpressionOrClickTrackingUrl(adConfig.getTracker());
                mediator.setRewardAdCompleteUrl(adConfig.getRewardAdCompleteUrl());
                mediator.setVideoUri(videoUri);
                mediator.setIsFullscreen(fullscreen);
                mediator.setMediaController(mediaController);

                // Concurrent request control
                if (MediationStateManager.isAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType)) {
                    if (!mediator.isConcurrentRequestAllowed(adType)) {
                        ElmeliaLogger.e(MediationManager.class.getSimpleName(),
                                "Concurrent request of this type not allowed by this mediator: "
                                        + MediatorUtils.getPartnerName(mediator) + " " + adType);
                        mediator.setLVDOAdStatus(LVDOConstants.TrackingEvent.CONCURRENT_REJECT);
                        LVDOAdUtil.fireTrackEvent(mediator);
                        continue;
                    }
                } else {
                    MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator),
                            adType, true);
                }

                // Runs after all common configuration, so a subclass can override or add settings
                // before the mediator is added to the auction.
                prepareMediator(partner, mediator);
                mediators.add(mediator);
            }
        }

        // Every partner may have been skipped above. In that case the caller gets a no-fill and no
        // timer is started.
        if (mediators.isEmpty()) {
            ElmeliaLogger.w(LVDOConstants.MEDIATION_TAG,
                    "There are no mediation partners; no auction");
            handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            return;
        }

        // sort partners and contact the partner SDKs.
        MediatorUtils.sortMediators(mediators);

        // Runs before any fetchAd call, so the COPPA value on the shared adRequest is settled
        // before partners read it.
        applyCoppaSetting(adConfig);

        ElmeliaLogger.d(LVDOConstants.ELMELIA_TAG,
                "Time Taken For Yield Optimization And Initialization Of Parallel Request for mediators");

        ElmeliaLogger.d(MediationManager.class.getSimpleName(), "START TIMER");
        startTime = System.currentTimeMillis();
        // Each auction gets its own Timer. The task ends the auction even if some mediators never
        // answer.
        Timer timer = new Timer();
        timeoutTask = new TimeoutTask();
        long timeout = prefetch ? LVDOConstants.MEDIATION_PREFETCH_TIMEOUT_MILLIS :
                                LVDOConstants.MEDIATION_TIMEOUT_MILLIS;
        timer.schedule(timeoutTask, timeout);

        // The fetches are posted to the UI thread. Each call is wrapped on its own, so one
        // mediator that throws does not stop the rest; if it never reports back, only the timeout
        // can end the auction.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                        "About to request to list of mediators size: " + mediators.size());
                for (int count = 0; count < mediators.size(); count++) {
                    try {
                        Mediator mediator = mediators.get(count);
                        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                                "Requesting to.." + mediator);
                        mediator.fetchAd();
                    } catch (Exception e) {
                        ElmeliaLogger.e(MediationManager.class.getSimpleName(),
                                "mediator.fetchAd() ", e);
                    }
                }
            }
        });
    }

    /**
     * The list passed in is changed in place. A null or empty request list, or any entry equal to
     * ALL, keeps every partner. Otherwise partners whose name was not requested are removed,
     * walking backwards so removals do not shift unvisited indexes. Example: requested [X] with
     * partners [X, Y, X] leaves [X, X].
     */
    @VisibleForTesting
    List<Partner> filterByRequestedPartners(List<Partner> partners) {
        if (adRequest == null || adRequest.getPartnerNames() == null
                || adRequest.getPartnerNames().size() <= 0) {
            return partners;
        }
        Set<String> requestedPartners = new HashSet<>();
        for (int i = 0; i < adRequest.getPartnerNames().size(); i++) {
            LVDOConstants.PARTNER partner = adRequest.getPartnerNames().get(i);
            if (partner.toString().equals(LVDOConstants.PARTNER.ALL.toString())) {
                return partners;
            }
            requestedPartners.add(partner.toString());
        }

        for (int i = partners.size() - 1; i >= 0; i--) {
            if (!requestedPartners.contains(partners.get(i).getPartnerName())) {
                partners.remove(i);
            }
        }
        return partners;
    }

    /**
     * The view is saved before taking the lock. This is the only response path that can end the
     * auction early: when every mediator has a status, the timeout task is cancelled and
     * finishAuction runs while the lock is held.
     */
    void onMediatorLoaded(Mediator mediator, View view) {
        if (view != null)
            mediator.saveView(view);
        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                "Response Received for " + MediatorUtils.getPartnerName(mediator) + " status: " +
                        MediatorUtils.getAdStatus(mediator));
        synchronized (this) {
            if (winner != null || auctionDone) {
                return;
            }
            if (allMediatorsResponded()) {
                timeoutTask.cancel();
                finishAuction();
            } else {
                ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                        "Waiting for all partners to respond...");
                return;
            }
        }
    }

    /**
     * Any non-null status counts as a response, including rejects and no-fills. An empty list
     * counts as all responded.
     */
    private boolean allMediatorsResponded() {
        int length = mediators.size();
        for (int i = 0; i < length; i++) {
            Mediator mediator = mediators.get(i);
            if (mediator.getLVDOAdStatus() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * hasAd and the response time are set outside the lock. Before the auction ends, the status
     * becomes AD_AVAILABLE and is tracked unless it is already AD_AVAILABLE, so a repeated fill is
     * tracked once; an earlier no-fill status is overwritten. After the auction, each fill is
     * tracked as AD_AVAILABLE_AFTER_AUCTION. This method never finishes the auction itself.
     */
    void onMediatorFilled(Mediator mediator) {
        mediator.setHasAd(true);
        mediator.setResponseTime(System.currentTimeMillis() - startTime);
        synchronized (this) {
            if (mediator.getLVDOAdStatus() != null) {
                ElmeliaLogger.w(MediationManager.class.getSimpleName(),
                        " FILL BUT MULTIPLE RESPONSE : " + mediator);
            }

            if (!auctionDone) {
                if (mediator.getLVDOAdStatus() == null
                        || mediator.getLVDOAdStatus() != LVDOConstants.TrackingEvent.AD_AVAILABLE) {
                    // Single impression
                    ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                            " FIRING SI FOR : " + mediator);
                    mediator.setLVDOAdStatus(LVDOConstants.TrackingEvent.AD_AVAILABLE);
                    LVDOAdUtil.fireTrackEvent(mediator);
                }
            } else {
                ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                        " FIRING SI_TO FOR : " + mediator);
                mediator.setLVDOAdStatus(LVDOConstants.TrackingEvent.AD_AVAILABLE_AFTER_AUCTION);
                LVDOAdUtil.fireTrackEvent(mediator);
            }
        }
    }

    /**
     * Before the auction ends, the status is derived from the error only if none is set yet, so a
     * no-fill after a fill keeps the fill status. After the auction,
     * AD_NOT_AVAILABLE_AFTER_AUCTION is recorded only when the status is still null or is TIMEOUT.
     */
    void onMediatorNoFill(Mediator mediator, LVDOConstants.LVDOErrorCode error) {
        mediator.setHasAd(false);
        mediator.setErrorCode(error);
        mediator.setResponseTime(System.currentTimeMillis() - startTime);
        synchronized (this) {
            if (mediator.getLVDOAdStatus() != null) {
                ElmeliaLogger.w(MediationManager.class.getSimpleName(),
                        " NO FILL BUT MULTIPLE RESPONSE : " + mediator);
            }
            if (!auctionDone) {
                if (mediator.getLVDOAdStatus() == null) {
                    // Single impression
                    ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                            "FIRING UI FOR : " + mediator);
                    mediator.setLVDOAdStatus(LVDOAdUtil.adStatusFrom(error));
                    LVDOAdUtil.fireTrackEvent(mediator);
                }
            }
            else {
                if (mediator.getLVDOAdStatus() == null
                        || mediator.getLVDOAdStatus() == LVDOConstants.TrackingEvent.TIMEOUT) {
                    // No Fill Breakup after auction... firing UI_TO
                    ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                            " FIRING UI_TO FOR : " + mediator);
                    mediator.setLVDOAdStatus(LVDOConstants.TrackingEvent.AD_NOT_AVAILABLE_AFTER_AUCTION);
                    LVDOAdUtil.fireTrackEvent(mediator);
                }
            }
        }
    }

    /**
     * Fire final trackings
     */
    private void finishAuction() {
        // Both callers hold the manager's lock. A second call still logs here but then returns at
        // the auctionDone check.
        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                "performActionWhenDone : has fill: " + (winner != null) + " isTimedOut..."
                        + (!allMediatorsResponded()) + " mediators: "
                        + (mediators != null ? mediators.size() : 0));
        if (auctionDone) return;
        auctionDone = true;

        // A winner set earlier is kept. Otherwise pickWinner chooses from the sorted mediators,
        // and a null pick or an empty list reports a no-fill.
        if (winner == null) {
            if (!mediators.isEmpty()) {
                winner = MediatorUtils.pickWinner(mediators);
                if (winner != null) {
                    fireWinner(winner);
                } else {
                    handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, null);
                }
            } else {
                handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            }
        }

        /* Fire final tracking for all the paid and unpaid partners */
        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                "PerformActionOnAuctionDone FIRING FINAL TRACKING FOR : ALL");
        // Mediators that never responded get the time elapsed so far, so the batch tracking below
        // has a response time for every entry.
        for (int i = 0; mediators != null && i < mediators.size(); i++) {
            if (mediators.get(i).getResponseTime() == 0) {
                mediators.get(i).setResponseTime(System.currentTimeMillis() - startTime);
            }
        }
        LVDOAdUtil.fireTrackEvent(mediators, prefetch, adType);
    }

    /**
     * The WON status is tracked on the current thread, which may be the Timer thread. The subclass
     * callback is then posted to the UI thread.
     */
    private void fireWinner(final Mediator winner) {
        if (winner != null) {
            ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                    "FIRING WIN FOR : " + winner);
            winner.setLVDOAdStatus(LVDOConstants.TrackingEvent.WON);
            LVDOAdUtil.fireTrackEvent(winner);
        }
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (winner != null) {
                    onWinnerSelected(winner);
                    ElmeliaLogger.d(MediationManager.class.getSimpleName(), "Winner is : "
                            + winner);
                } else {
                    handleNoFill(LVDOConstants.LVDOErrorCode.NO_FILL, null);
                }
            }
        });
    }

    /**
     * When no partner is excluded, the config's list is returned as it is. Otherwise only the
     * first entry with that exact name is removed, in place, so later entries for the same partner
     * remain.
     */
    private List<Partner> filterExcludedPartners(AdConfig adConfig) {
        if (excludedPartner == null || excludedPartner == "") {
            return adConfig.getPartners();
        }
        List<Partner> partners = adConfig.getPartners();
        for (int i = 0; i < partners.size(); i++) {
            if (partners.get(i).getPartnerName().equals(excludedPartner)) {
                partners.remove(i);
                break;
            }
        }
        return partners;
    }

    /**
     * Called once per accepted mediator, after the common setup and concurrency check and before
     * the mediator is added to the list and asked to fetch.
     */
    protected abstract void prepareMediator(Partner partner, Mediator mediator);

    /**
     * Always called on the UI thread, after the WON event has been tracked.
     */
    protected abstract void onWinnerSelected(Mediator winner);

    /**
     * Clears the in-progress flag for this partner and ad type only when a mediator is given.
     * Every call in this class passes null, so the base version does nothing there and overrides
     * carry any reporting.
     */
    protected void handleNoFill(LVDOConstants.LVDOErrorCode error, Mediator mediator) {
        if (mediator != null) {
            MediationStateManager.setAdRequestInProgress(
                    MediatorUtils.getPartnerName(mediator), adType, false);
        }
    }

    /**
     * One of the configure methods to send in the required information to
     * request ads
     */
    void loadWithSize(Context context, final LVDOAdRequest adRequest,
                      final LVDOAdSize adSizeType, final String placementId) {
        // Must come first because the next line reads the stored adSizeType; a null size type
        // throws there.
        storeRequestParams(context, placementId, adSizeType, adRequest);
        adSize = this.adSizeType.toString();
        requestConfig();
    }

    /**
     * The size type is fixed to INTERSTITIAL, and the size string follows the device: "768x1024"
     * on a tablet, "320x480" otherwise.
     */
    void loadInterstitial(Context context, final LVDOAdRequest adRequest, String placementId) {
        storeRequestParams(context, placementId, LVDOAdSize.INTERSTITIAL, adRequest);
        // Check if tablet and assign screen size
        boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                "Tablet Loading : " + isTablet);
        if (isTablet) {
            adSize = "768x1024";
        } else {
            adSize = "320x480";
        }
        requestConfig();
    }

    void loadVideo(Context context, LVDOAdRequest adRequest, String placementId,
            LVDOAdSize adSize, String videoUri, MediaController mediaController) {
        storeRequestParams(context, placementId, adSize, adRequest);
        // The parameter adSize shadows the field, so the field is set from the stored adSizeType.
        this.adSize = adSizeType.toString();
        this.videoUri = videoUri;
        this.mediaController = mediaController;

        // Only the two full-screen sizes are swapped to match the device. Example: a phone passing
        // the 768x1024 size type sends "320x480", while any other size is sent unchanged.
        if (this.adSize.equalsIgnoreCase("320x480")
                || this.adSize.equalsIgnoreCase("768x1024")) {
            // Full-screen sizes follow the device type.
            boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
            ElmeliaLogger.d(MediationManager.class.getSimpleName(), "Tablet Loading : "
                    + isTablet);
            if (isTablet) {
                this.adSize = "768x1024";
            } else {
                this.adSize = "320x480";
            }
        }
        requestConfig();
    }

    void loadRewarded(Context context, LVDOAdRequest adRequest, String placementId) {
        // Same size rule as loadInterstitial, with the REWARDED size type.
        storeRequestParams(context, placementId, LVDOAdSize.REWARDED, adRequest);
        // Check if tablet and assign screen size
        boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                "Tablet Loading : " + isTablet);
        if (isTablet) {
            adSize = "768x1024";
        } else {
            adSize = "320x480";
        }
        requestConfig();
    }

    void setExcludedPartner(String excludedPartner) {
        // The CHOCOLATE partner name is ignored and the previous value is kept, while null clears
        // the exclusion.
        if (excludedPartner != null
                && excludedPartner.equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
            return;
        }
        this.excludedPartner = excludedPartner;
    }

    void expireAd() {
        // Fires only after an auction has produced a winner.
        if (winner != null) {
            LVDOAdUtil.fireImpressionOrClickTrack(winner,
                    LVDOConstants.TrackingEvent.AD_EXPIRE_EVENT.getLabel());
        }
    }

    String getWinnerName() {
        return MediatorUtils.getPartnerName(winner);
    }

    /**
     * Must be set before the config result arrives to affect the timeout and the mediators'
     * prefetch flag.
     */
    void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    boolean isPrefetch() {
       return prefetch;
    }

    /**
     * Applies the COPPA setting from the config if the request has none.
     */
    private void applyCoppaSetting(AdConfig adConfig) {
        // A COPPA value already on the request wins. Otherwise an empty or "false" value in any
        // case gives DISABLE, and any other text gives ENABLE. Example: "FALSE" gives DISABLE,
        // while "true" or "0" gives ENABLE.
        String coppa = adConfig.getCoppa();
        ElmeliaLogger.d(MediationManager.class.getSimpleName(),
                "Coppa is..." + coppa);
        if (TextUtils.isEmpty(adRequest.getCOPPAConfig())) {
            if (TextUtils.isEmpty(coppa) || coppa.equalsIgnoreCase("False")) {
                adRequest.setCOPPAConfig(LVDOAdRequest.COPPA.DISABLE);
            } else {
                adRequest.setCOPPAConfig(LVDOAdRequest.COPPA.ENABLE);
            }
        }
    }

    /**
     * Runs on the Timer's own thread. It locks the manager, as the responses do, so the
     * auctionDone check in finishAuction keeps a late timeout from finishing twice.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            ElmeliaLogger.d(MediationManager.class.getSimpleName(), "TIMEOUT OCCURRED");
            synchronized (MediationManager.this) {
                // If the task already started when onMediatorLoaded cancels it, the auctionDone
                // check inside finishAuction stops a second finish.
                finishAuction();
            }
        }
    }
}

/*
 * Runs one mediation round for a single placement. A load method records the context, zone, size
 * and request, then starts a ConfigRequest; its result comes back through onResult and reaches
 * processConfig. processConfig filters the partners, builds one mediator per usable partner,
 * starts a timeout timer and asks every mediator for an ad on the UI thread. Mediator callbacks
 * (onMediatorResult, onMediatorAvailable, onMediatorFailed) share biddingMediators, mediatorCount,
 * adLoaded and auctionDone under the instance lock. finishAuction runs either after the last reply
 * or when the timer fires, and hands the best bid to the subclass through declareWinner and
 * startMediator.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Super api for mediation.
 * Fetches the config from server and requests all configured partners in parallel.
 * It applies an auction logic among received responses from all the partners and keeps the best bid received
 * for render.
 * Tracking is fired for the received responses and for the winner.
 */
abstract class BaseMediationManager implements AdResponseListener {
    Context context;
    String zoneId;
    LVDOAdSize adSize;
    LVDOAdRequest adRequest;
    /**
     * Placement type, used both in the config URL path and as the key for the per-partner
     * in-progress flags.
     */
    String adType = "interstitial";
    Mediator winner;
    List<Mediator> mediators;
    List<Mediator> biddingMediators;
    MediaController mediaController;
    /**
     * startTime is set when the timeout timer starts, and each mediator's response time is
     * measured from it.
     */
    long responseTime, startTime;
    /**
     * Largest partner yield seen while building mediators; it is only logged.
     */
    private float highestYield;

    boolean s2sEnabled;
    private String excludedPartner;
    String mediationTag;
    private boolean prefetch;

    /**
     * adLoaded becomes true once a winner is declared; auctionDone ensures finishAuction's body
     * runs at most once; timedOut is only logged.
     */
    private boolean adLoaded;
    private boolean timedOut;
    boolean auctionDone;
    boolean fullscreen;

    private String adSizeParam;//size part of the config url
    private AdTimeoutTask timeoutTask;
    private Timer timer;
    /**
     * Number of replies the auction waits for; after mediators are built it equals the number
     * actually requested.
     */
    int mediatorCount;

    /**
     * The advertising id lookup starts here, so it can finish while the config is still being
     * fetched.
     */
    BaseMediationManager(Context context) {
        this.context = context;
        fetchAdId(context);
    }

    /**
     * Only runs while LVDOConstants.advertisingId is empty, and fills it off the main thread.
     * Any failure is only logged, so construction never fails on it.
     */
    private void fetchAdId(final Context context) {
        if (TextUtils.isEmpty(LVDOConstants.advertisingId)) {
            LVDOAdUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        LVDOConstants.advertisingId = LVDOAdUtil.getAdvertisingId(context.getApplicationContext());
                        ElmeliaLogger.d("MediationManager", "ADIDENTIFIER : " + LVDOConstants.advertisingId);
                    } catch (Throwable e) {
                        ElmeliaLogger.d("MediationManager", "Error getting Google Play Services AD ID : " + e);
                    }
                }
            });
        }
    }

    protected abstract void clear();
    protected abstract void requestFromPartner(Partner partner, Mediator mediator);
    protected abstract void startMediator(Mediator winner);
    /**
     * The base version only clears the in-progress flag of the given mediator. Every call in this
     * class passes null, so subclasses override it to report the error.
     */
    protected void reportError(LVDOConstants.LVDOErrorCode e, Mediator m) {
        if (m != null) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(m), adType, false);
        }
    }

    /**
     * A null adRequest is replaced with a fresh one, so applyCoppa and filterPartners can later
     * read it without checks.
     */
    private void initFields(Context context, String zoneId, LVDOAdSize adSize, LVDOAdRequest adRequest) {
        this.context = context;
        this.zoneId = zoneId;
        this.adSize = adSize;
        if (adRequest != null) {
            this.adRequest = adRequest;
        } else {
            this.adRequest = new LVDOAdRequest(context);
        }
    }

    void loadAd(Context context, LVDOAdRequest adRequest, LVDOAdSize adSize, String zoneId) {
        initFields(context, zoneId, adSize, adRequest);
        // The size's string form becomes the size segment of the config URL.
        adSizeParam = this.adSize.toString();
        startConfigFetch();
    }

    void loadInterstitial(Context context, LVDOAdRequest adRequest, String zoneId) {
        initFields(context, zoneId, LVDOAdSize.INTERSTITIAL, adRequest);
        boolean isTablet = LVDOAdUtil.isTablet(context);
        ElmeliaLogger.d("MediationManager", "Tablet Loading : " + isTablet);
        // Interstitials ignore the size object for the URL and use a portrait size chosen by
        // device class.
        if (isTablet) {
            adSizeParam = "768x1024";
        } else {
            adSizeParam = "320x480";
        }
        startConfigFetch();
    }

    void loadWithOptions(Context context, LVDOAdRequest adRequest, String zoneId, LVDOAdSize adSize, String tag, MediaController mediaController) {
        initFields(context, zoneId, adSize, adRequest);
        adSizeParam = this.adSize.toString();
        mediationTag = tag;
        this.mediaController = mediaController;
        // Only a request for one of the two full-screen sizes is adjusted to the device. For
        // example, 768x1024 requested on a phone becomes 320x480, while a banner size passes
        // through unchanged.
        if (adSizeParam.equalsIgnoreCase("320x480") || adSizeParam.equalsIgnoreCase("768x1024")) {
            boolean isTablet = LVDOAdUtil.isTablet(context);
            ElmeliaLogger.d("MediationManager", "Tablet Loading : " + isTablet);
            if (isTablet) {
                adSizeParam = "768x1024";
            } else {
                adSizeParam = "320x480";
            }
        }
        startConfigFetch();
    }

    void loadRewardedAd(Context context, LVDOAdRequest adRequest, String zoneId) {
        initFields(context, zoneId, LVDOAdSize.REWARDED, adRequest);
        boolean isTablet = LVDOAdUtil.isTablet(context);
        ElmeliaLogger.d("MediationManager", "Tablet Loading : " + isTablet);
        if (isTablet) {
            adSizeParam = "768x1024";
        } else {
            adSizeParam = "320x480";
        }
        startConfigFetch();
    }

    private void startConfigFetch() {
        // The request calls back onResult with this manager as the listener.
        ConfigRequest req = new ConfigRequest(this, buildConfigUrl());
        req.start();
    }

    @VisibleForTesting
    String buildConfigUrl() {
        StringBuilder sb = new StringBuilder().append(LVDOConstants.getConfigUrl(context));

        sb.append("/adserver/ssp/getconfig/").append(zoneId);
        sb.append('/').append(adType).append('/').append(adSizeParam).append('/').append(LVDOConstants.SDK_VERSION);

        return sb.toString();
    }

    @Override
    public void onResult(WebServiceResult res) {
        int responseId = res.getResponseId();
        // Results carrying any other response id are ignored.
        if (responseId == 777) {
            handleResponse(res);
        }
    }

    private void handleResponse(WebServiceResult response) {
        // Result code 0 means success; success without Placement data is reported as a network
        // error, and any other code forwards the request's own error code.
        if (response.getResultCode() == 0) {
            Placement config = (Placement) response.getData();
            if (config != null) {
                processConfig(config);
            } else {
                reportError(LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
            }
        } else {
            LVDOConstants.LVDOErrorCode errorCode = response.getErrorCode();
            reportError(errorCode, null);
        }
    }

    void processConfig(Placement config) {
        // The excluded partner is dropped first, then the list is narrowed to the partners named
        // in the request.
        List<Partner> partners = removeExcludedPartner(config);

        biddingMediators = new ArrayList<Mediator>();
        mediators = new ArrayList<Mediator>();

        String auctionId = config.getId();

        s2sEnabled = config.isS2SEnabled();
        partners = filterPartners(partners);

        mediatorCount = partners.size();
        // Nothing is requested when the filtered list is empty.
        if (mediatorCount == 0) {
            reportError(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            return;
        }

        for (int i = 0; i < partners.size(); i++) {
            Partner partner = partners.get(i);

            // Each partner is skipped when it has no adapter, when the device is below the
            // adapter's minimum SDK, or when GDPR applies and the adapter is not GDPR ready.
            Mediator mediator = MediatorFacade.createMediator(partner, context);
            if (mediator == null) {
                ElmeliaLogger.w("MediationManager", "Skipping mediation on partner: " + (partner != null ? partner.getPartnerName() : "Null") + " adapter does not exist.");
                continue;
            }

            if (Build.VERSION.SDK_INT < mediator.minSDKIntVersion()) {
                ElmeliaLogger.e("MediationManager", "Skipping mediation on partner: " + MediatorUtils.partnerNameOf(mediator) + " min sdk not met: " + mediator.minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
                continue;
            }

            if (GdprUtil.isGdpr(context) && !mediator.isGDPRReady()) {
                ElmeliaLogger.e("MediationManager", "Skipping mediation on partner: " + MediatorUtils.partnerNameOf(mediator) + " is not GDPR compliant. ");
                continue;
            }

            partner.setType(adType);
            mediator.setPrefetch(prefetch);
            // A partner already loading this ad type is skipped unless its adapter allows
            // concurrent requests. Otherwise the flag is claimed here, and reportError with that
            // mediator releases it.
            if (MediationStateManager.isAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType)) {
                if (!mediator.isConcurrentRequestAllowed(adType)) {
                    ElmeliaLogger.e("MediationManager", "Concurrent request of this type not allowed by this mediator: " + MediatorUtils.partnerNameOf(mediator) + " " + adType);
                    continue;
                }
            } else {
                MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator), adType, true);
            }

            // The subclass hook runs before the mediator receives its size, ids, request and
            // tracking URLs.
            requestFromPartner(partner, mediator);
            mediator.setAdSize(adSize);
            mediator.setAdUnitId(zoneId);
            mediator.setAuctionId(auctionId);
            mediator.setAdRequest(adRequest);
            mediator.setImpressionUrl(config.getTrackUrl());
            mediator.setTracker(config.getTracker());
            mediator.setRewardUrl(config.getRewardAdCompleteUrl());
            mediator.setPostbackUrl(mediationTag);

            mediator.setFullscreen(fullscreen);
            mediator.setMediaController(mediaController);

            mediators.add(mediator);

            if (partner.getYield() > highestYield) highestYield = partner.getYield();
        }
        if (mediators.isEmpty()) {
            reportError(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            return;
        } else {
            ElmeliaLogger.d("medlogs", "Highest Yield : " + highestYield);
        }

        // mediatorCount is recounted from the mediators actually created. With four partners where
        // one has no adapter, the auction waits for three replies, not four.
        mediatorCount = mediators.size();
        MediatorUtils.sortByPriority(mediators);
        // The UI-thread loop iterates this copy in priority order, not the live list.
        final List<Mediator> snapshot = new ArrayList(mediators);

        //apply coppa
        applyCoppa(config);

        ElmeliaLogger.d("testlogs", "Time Taken For Yield Optimization And Initialization Of Parallel Request for mediators");


        ElmeliaLogger.d("trklogs", "START TIMER");
        startTime = System.currentTimeMillis();
        timer = new Timer();
        timeoutTask = new AdTimeoutTask();
        // The timer starts before any request goes out, so the auction ends after 36 seconds when
        // prefetching and after 5 seconds otherwise, even if some partners never reply.
        timer.schedule(timeoutTask, prefetch ? 36000L : 5000L);

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < snapshot.size(); i++) {
                    try {
                        Mediator mediator = snapshot.get(i);
                        ElmeliaLogger.d("medlogs", "Requesting to.." + mediator);
                        mediator.showAdForType();
                    } catch (Exception e) {
                        ElmeliaLogger.e("MediationManager", "mediator.fetchAd() ", e);
                    }
                }
            }
        });
    }

    /**
     * The server value is applied only when the app left COPPA unset. Empty or "false" in any case
     * disables it, and any other value such as "true" enables it.
     */
    private void applyCoppa(Placement config) {
        String coppa = config.getCoppa();
        Log.v("MediationManager", "Coppa is..." + coppa);
        if (TextUtils.isEmpty(adRequest.getCOPPAConfig())) {
            if (TextUtils.isEmpty(coppa) || coppa.equalsIgnoreCase("False")) {
                adRequest.setCOPPAConfig(LVDOAdRequest.COPPA.DISABLE);
            } else {
                adRequest.setCOPPAConfig(LVDOAdRequest.COPPA.ENABLE);
            }
        }
    }

    @VisibleForTesting
    List<Partner> filterPartners(List<Partner> partners) {
        if (adRequest != null && adRequest.getPartnerNames() != null && adRequest.getPartnerNames().size() > 0) {
            Set<String> requestedPartners = null;
            for (int i = 0; i < adRequest.getPartnerNames().size(); i++) {
                LVDOConstants.PARTNER partner = adRequest.getPartnerNames().get(i);
                if (partner.toString().equals(LVDOConstants.PARTNER.ALL.toString())) {
                    return partners;//since we want to take all partners so no need to compute further
                } else {
                    if (requestedPartners == null) requestedPartners = new HashSet<>();
                    requestedPartners.add(partner.toString());
                }
            }
            // Removal runs backwards, so deleting an entry never shifts an index that is still to
            // be visited.
            for (int i = partners.size() - 1; requestedPartners != null && i >= 0; i--) {
                if (!requestedPartners.contains(partners.get(i).getPartnerName())) {
                    partners.remove(i);
                }
            }
            return partners;
        } else {
            return partners;
        }
    }

    /**
     * Every reply is recorded, even one that arrives after the auction has ended. When the count
     * reaches mediatorCount the timeout is cancelled and the auction ends: with three mediators,
     * the third reply finishes it.
     */
    synchronized void onMediatorResult(Mediator m, View v, boolean success) {
        if (v != null) m.saveView(v);
        biddingMediators.add(m);
        ElmeliaLogger.v("MediationManager", "Response Received for AdMediator is..." + m);
        ElmeliaLogger.v("MediationManager", "Size of BiddingMediator is..." + biddingMediators.size());
        ElmeliaLogger.v("MediationManager", "Size of AdMediator is..." + mediators.size() + " SUCCESS : " + success);
        if (adLoaded || auctionDone) return;

        if (biddingMediators.size() == mediatorCount) {
            timeoutTask.cancel();
            finishAuction();
        } else {
            ElmeliaLogger.d("trklogs", "Waiting for highest bidder to come...");
        }
    }

    /**
     * Reached either from the last reply or from the timer thread; the lock and the auctionDone
     * flag ensure it runs once.
     */
    private synchronized void finishAuction() {
        ElmeliaLogger.d("trklogs", "PerformActionOnTimeOut : Value of isAdLoaded..." + adLoaded + " and isTimedOut..." + timedOut);
        ElmeliaLogger.v("trklogs", "PerformActionOnTimeOut : Size of AdMediator..." + (mediators != null ? mediators.size() : 0) + " and BiddingMediator..." + (biddingMediators != null ? biddingMediators.size() : 0));
        if (auctionDone) return;
        auctionDone = true;
        // Ends the timer's thread too; cancelling only the task leaves it waiting.
        timer.cancel();

        if (!adLoaded) {
            if (!biddingMediators.isEmpty()) {
                // selectBest picks the winner from whichever mediators replied before the auction
                // ended.
                winner = MediatorUtils.selectBest(biddingMediators);
                if (winner != null) {
                    declareWinner(winner);
                } else {
                    // The failure the top-priority partner reported, else no fill.
                    LVDOConstants.LVDOErrorCode error = biddingMediators.get(0).getErrorCode();
                    reportError(error != null ? error : LVDOConstants.LVDOErrorCode.NO_FILL, null);
                }
            } else {
                reportError(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            }
        }

        ElmeliaLogger.d("trklogs", "PerformActionOnAuctionDone FIRING FINAL TRACKING FOR : ALL");
        // Mediators that never replied get the whole auction duration as their response time. For
        // example, a start at 1000 ms and a finish at 6000 ms gives them 5000.
        long currentTime = System.currentTimeMillis();
        long timeDiff = (currentTime - startTime);
        for (int i = 0; mediators != null && i < mediators.size(); i++) {
            if (mediators.get(i).getResponseTime() == 0) {
                mediators.get(i).setResponseTime(timeDiff);
            }
        }
        LVDOAdUtil.trackMediatorStatus(mediators, prefetch, adType);
    }

    /**
     * Marks the winner as WON, fires its win tracking and flags it ready, then starts it on the UI
     * thread through the subclass.
     */
    private synchronized void declareWinner(final Mediator winner) {
        adLoaded = true;
        if (winner != null) {
            ElmeliaLogger.d("trklogs", "FIRING WIN FOR : " + winner);
            winner.setStatus(LVDOConstants.ResultCode.WON);
            LVDOAdUtil.fireTrackingEvent(LVDOAdUtil.newTrackingEvent(winner, LVDOConstants.ResultCode.WON));
            winner.setIsAdReadyToShow(true);
        }
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (winner != null) {
                    startMediator(winner);
                    ElmeliaLogger.d("testlogs", "Time Taken To Show Ad On Device");
                    ElmeliaLogger.d("medlogs", "Winner is : " + winner);
                } else {
                    reportError(LVDOConstants.LVDOErrorCode.NO_FILL, null);
                }
            }
        });
    }

    /**
     * Only the first partner whose name exactly matches the excluded name is removed.
     */
    private List<Partner> removeExcludedPartner(Placement config) {
        if (excludedPartner == null || excludedPartner == "") return config.getPartners();
        List<Partner> partnerList = config.getPartners();
        for (int j = 0; j < partnerList.size(); j++) {
            if (partnerList.get(j).getPartnerName().equals(excludedPartner)) {
                partnerList.remove(j);
                break;
            }
        }
        return partnerList;
    }

    /**
     * Runs on the Timer's own thread; because finishAuction is synchronized, it cannot interleave
     * with mediator callbacks.
     */
    private class AdTimeoutTask extends TimerTask {
        @Override
        public void run() {
            ElmeliaLogger.d("trklogs", "TIMEOUT OCCURRED");
            timedOut = true;
            finishAuction();
        }
    }

    /**
     * hasAd and the response time are recorded even after the auction has ended; the availability
     * event is tracked only while the auction is still open.
     */
    synchronized void onMediatorAvailable(Mediator m) {
        m.setHasAd(true);
        responseTime = System.currentTimeMillis();
        m.setResponseTime(responseTime - startTime);
        if (auctionDone) return;

        ElmeliaLogger.d("trklogs", " FIRING SI FOR : " + m);
        m.setStatus(LVDOConstants.ResultCode.AD_AVAILABLE);
        LVDOAdUtil.fireTrackingEvent(LVDOAdUtil.newTrackingEvent(m, LVDOConstants.ResultCode.AD_AVAILABLE));
    }

    /**
     * The error and response time are always stored on the mediator.
     */
    synchronized void onMediatorFailed(Mediator m, LVDOConstants.LVDOErrorCode error) {
        m.setHasAd(false);
        m.setErrorCode(error);
        responseTime = System.currentTimeMillis();
        m.setResponseTime(responseTime - startTime);
        if (auctionDone) return;
        // Tracking fires only while the mediator's current status is TIMEOUT. The error is then
        // mapped to a status, and a mapped TIMEOUT is recorded as RESPONSE_EMPTY.
        if (!(m.getStatus() == LVDOConstants.ResultCode.TIMEOUT)) return;

        ElmeliaLogger.d("trklogs", "FIRING UI FOR : " + m);
        LVDOConstants.ResultCode status = LVDOAdUtil.toAdStatus(error);
        m.setStatus(status == LVDOConstants.ResultCode.TIMEOUT ? LVDOConstants.ResultCode.RESPONSE_EMPTY : status);
        LVDOAdUtil.fireTrackingEvent(LVDOAdUtil.newTrackingEvent(m, m.getStatus()));

    }

    /**
     * To exclude one partner from the next config.
     *
     * @param excludedPartner name of the partner to skip
     */
    void setExcludedPartner(String excludedPartner) {
        // CHOCOLATE can never be excluded, and null clears any exclusion. The value takes effect
        // at the next config.
        if (excludedPartner == null || !excludedPartner.equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
            this.excludedPartner = excludedPartner;
        }
    }

    /**
     * Fires the expired-ad event only when an auction has produced a winner.
     */
    void trackExpiredAdAttempt() {
        if (winner != null) {
            LVDOAdUtil.fireImpressionOrClickTrack(winner, "attempt_to_start_expired_ad");
        }
    }

    String getWinnerName() {
        return MediatorUtils.partnerNameOf(winner);
    }

    /**
     * Must be set before loading, since processConfig passes it to every mediator and uses it to
     * choose the timeout.
     */
    void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    boolean isPrefetch() {
        return prefetch;
    }
}

package com.elmelia.ads.mediation;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is an abstraction to handle calls for all the advertisement service provider. This class is a parent for all type of Mediators. This class provides actual contract to request ads and all the action based on the result.
 */

public abstract class Mediator {

    /**
     * All the Tracking URLs will contains these keywords for communication. The keywords will be replace by there actual values in the tracking url.
     */
    static final String PARTNER_ID = "PARTNER_ID";
    static final String STATUS = "STATUS";
    static final String MEASURE = "MEASURE";
    static final String RESPONSE_TIME = "RESPONSE_TIME";
    static final String YIELD = "YIELD";
    /**
     * These placeholder keys appear only in the reward completion url and are filled by
     * getRewardAdTrackingUrl().
     */
    private static final String REWARDED_USER_ID = "USER_ID";
    private static final String REWARDED_NAME = "NAME";
    private static final String REWARDED_AMOUNT = "AMOUNT";
    private static final String REWARDED_TIMESTAMP = "TIMESTAMP";
    private static final String REWARDED_DIGEST = "DIGEST";
    /**
     * Instance of MediationPrerollVideoListener.
     */
    protected MediationPrerollVideoListener mPrerollVideoListener;
    /**
     * Instance of MediationBannerListener.
     */
    protected MediationBannerListener mBannerListener;
    /**
     * Instance of MediationInterstitialListener.
     */
    protected MediationInterstitialListener mInterstitialListener;
    /**
     * Comparator for Partners.
     */
    protected final static Comparator<Partner> partnerComparator = new Comparator<Partner>() {
        @Override
        public int compare(Partner p1, Partner p2) {

            // Explicit order is used only when both partners have a non-zero order, and the lower
            // order wins, e.g. order 2 sorts before order 5. If either order is 0, or both are
            // equal, the comparison falls through to yield.
            if (p1.getOrder() != 0 && p2.getOrder() != 0) { // if hard coded priority added then the top most priority comes first.
                if (p1.getOrder() < p2.getOrder()) {
                    return -1;
                } else if (p1.getOrder() > p2.getOrder()) {
                    return 1;
                }
            }

            // Higher yield sorts first, e.g. yield 1.5 before 0.8.
            if (p1.getYield() > p2.getYield()) {
                return -1;
            } else if (p1.getYield() < p2.getYield()) {
                return 1;
            } else {
                // On equal yield the higher ad network id sorts first. 0 is returned only when
                // order, yield and ad network id all fail to separate the two.
                if (p1.getAdNetworkId() > p2.getAdNetworkId()) {
                    return -1;
                } else if (p1.getAdNetworkId() < p2.getAdNetworkId()) {
                    return 1;
                }
            }

            return 0;
        }
    };
    /**
     * Filled through addRelatedPartner(); getRelatedPartners() returns this list itself, not a
     * copy.
     */
    private LinkedList<Partner> relatedPartners = new LinkedList<>();
    /**
     * Instance of MediationRewardVideoListener.
     */
    protected MediationRewardVideoListener mMediationRewardVideoListener;
    /**
     * Instance of Partner.
     */
    protected Partner mPartner;
    /**
     * Instance of LVDOAdSize.
     */
    protected LVDOAdSize mLvdoAdSize;
    /**
     * Ad Unit Id.
     */
    protected String mAdUnitID;
    /**
     * Instance of LVDOAdRequest.
     */
    protected LVDOAdRequest mLvdoAdRequest;
    /**
     * Instance of LVDOErrorCode.
     */
    private LVDOConstants.LVDOErrorCode mErrorCode;
    /**
     * Instance of android.content.Context.
     */
    public Context mContext;
    /**
     * Instance of android.app.Application.
     */
    protected Application application;
    /**
     * Instance of android.view.View.
     */
    private View nativeBannerView;
    /**
     * Instance of TrackingEvent Enum Provides status of LVDOAD
     */
    private LVDOConstants.TrackingEvent mLVDOAdStatus;
    /**
     * Total response time spent to get the Ad from any partner.
     */
    private long mResponseTime;
    /**
     * Status of Ad.
     */
    private boolean hasAd;
    /**
     * Flag Specify that the ad is full screen or not.
     */
    private boolean isFullscreen;
    /**
     * Url to report further progress of impression.
     */
    private String mMainTrackingUrl;
    /**
     * Reporting Endpoint.
     */
    private String trackerEndpoint;
    /**
     * Url to report RewardAd was completed
     */
    private String mRewardAdCompleteUrl;
    /**
     * Url to the video to show.
     */
    private String mVideoUri;
    /**
     * MediaController instance to prepare and display controller layout for videoview, user can control play/pause/seek for the video.
     */
    private MediaController mController;
    /**
     * Start time of the ad request.
     */
    protected long startTime;
    /**
     * Flag for prefetching properties.
     */
    private boolean isPrefetch;
    /**
     * Auction id.
     */
    private String mAuctionId;
    /**
     * Auction secret.
     */
    private String auctionSecret;
    /**
     * Url to reporting Impression/Click
     */
    private String impressionOrClickTrackingUrl;
    /**
     * COPPA enable value
     */
    private boolean mCOPPAEnable;


    /**
     * This constructure will set partner/mediator and context to the necessary class instance.
     *
     * @param partner
     * @param context
     */
    public Mediator(Partner partner, Context context) {
        // Both values are kept as given. fetchAd() and the tracking url builders read mPartner
        // without a null check.
        this.mPartner = partner;
        this.mContext = context;
    }

    /**
     * Method to clear mediation events. Null all listners and adview to restore its initial state.
     */
    protected abstract void clear();

    /**
     * Method to resume mediation events.
     */
    protected abstract void resume();

    /**
     * Method to pause mediation events.
     */
    protected abstract void pause();

    /**
     * Method to request Banner Ad.
     */
    protected abstract void showBannerAd();

    /**
     * Method to show Native Ad.
     */
    protected abstract void showNativeAd();

    /**
     * Method to request Interstitial Ad.
     */
    protected abstract void loadInterstitialAd();

    /**
     * Method to show the preared InterstitialAd object for the mediator.
     */
    protected abstract void showInterstitialAd();

    /**
     * Method to show Pushdown Ad.
     */
    protected abstract void showPushdownAd();

    /**
     * Method to request PreRollVideo.
     */
    protected void loadPreRollAd() {
    }

    /**
     * Method to show PreRollVideo.
     *
     * @param videoAd
     */
    protected void showPreRollAd(PreRollVideoAd videoAd) {
    }

    /**
     * Method to request RewardedVideo.
     */
    protected void loadRewardedAd() {
    }

    /**
     * Method to show RewardedVideo.
     */
    protected void showRewardedAd() {
    }

    /**
     * Method to fire Mediator impression event.
     */
    protected void fireMediatorImpressionEvent() {
    }

    /**
     * Method to return test status of mediator like testmode.
     *
     * @return boolean
     */
    protected boolean isTestModeEnabled() {
        return Chocolate.isTestModeEnabled();
    }

    /**
     * Method to request ad to the partner by calling its api.
     */
    void fetchAd() {

        // The type match ignores case, e.g. "BANNER" picks showBannerAd(). An unknown type
        // requests nothing, and a null type throws.
        if (mPartner.getType().equalsIgnoreCase("Banner")) {
            showBannerAd();
        } else if (mPartner.getType().equalsIgnoreCase("inview")) {
            showNativeAd();
        } else if (mPartner.getType().equalsIgnoreCase("inviewp")) {
            showPushdownAd();
        } else if (mPartner.getType().equalsIgnoreCase("interstitial")) {
            loadInterstitialAd();
        } else if (mPartner.getType().equalsIgnoreCase("preroll")) {
            loadPreRollAd();
        } else if (mPartner.getType().equalsIgnoreCase("rewardvideo")) {
            loadRewardedAd();
        }

    }

    /**
     * Method to set MediationBannerListener.
     *
     * @param mediationBannerListener
     */
    void setBannerAdListener(MediationBannerListener mediationBannerListener) {
        this.mBannerListener = mediationBannerListener;
    }

    /**
     * Method to set MediationInterstitialListener.
     *
     * @param mediationInterstitialListener
     */
    void setInterstitialListener(MediationInterstitialListener mediationInterstitialListener) {
        this.mInterstitialListener = mediationInterstitialListener;
    }

    /**
     * Method to set MediationPrerollVideoListener.
     *
     * @param mediationPrerollVideoListener
     */
    void setPrerollVideoListener(MediationPrerollVideoListener mediationPrerollVideoListener) {
        this.mPrerollVideoListener = mediationPrerollVideoListener;
    }

    /**
     * Method to set MediationRewardVideoListener.
     *
     * @param mediationRewardVideoListener
     */
    void setRewardVideoListener(MediationRewardVideoListener mediationRewardVideoListener) {
        this.mMediationRewardVideoListener = mediationRewardVideoListener;
    }

    /**
     * Method to set ad unit ID.
     *
     * @param adUnitId
     */
    void setAdUnitID(String adUnitId) {
        this.mAdUnitID = adUnitId;
    }

    /**
     * Method to set size of advertisement.
     *
     * @param adSize
     */
    void setAdSize(LVDOAdSize adSize) {
        this.mLvdoAdSize = adSize;
    }

    /**
     * Method to set LVDOAdRequest object.
     *
     * @param adRequest
     */
    void setAdRequest(LVDOAdRequest adRequest) {
        this.mLvdoAdRequest = adRequest;
    }

    /**
     * Method to return error code.
     *
     * @return LvdoErrorCode
     */
    public LVDOConstants.LVDOErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Method to set error code.
     *
     * @param errorCode
     */
    public void setErrorCode(LVDOConstants.LVDOErrorCode errorCode) {
        this.mErrorCode = errorCode;
    }

    /**
     * Method to get auction Id.
     *
     * @return String
     */
    String getAuctionId() {
        return mAuctionId;
    }

    /**
     * Method to set auction id.
     *
     * @param auctionId
     */
    void setAuctionId(String auctionId) {
        this.mAuctionId = auctionId;
    }

    /**
     * Method to get auction secret.
     *
     * @return String
     */
    String getAuctionSecret() {
        return auctionSecret;
    }

    /**
     * Method to set auction secret.
     *
     * @param auctionSecret
     */
    void setAuctionSecret(String auctionSecret) {
        this.auctionSecret = auctionSecret;
    }

    /**
     * Method to return advertisement view for banner.
     *
     * @return View
     */
    public View getView() {
        return nativeBannerView;
    }

    /**
     * Method to save advertisement view instance for banner.
     *
     * @param view
     */
    public void saveView(View view) {
        this.nativeBannerView = view;
    }

    /**
     * Method to check whether the advertisement object is available[ready to show] or not.
     *
     * @return boolean
     */
    boolean hasAd() {
        return hasAd;
    }

    /**
     * Method to set advertisement ready to show status.
     *
     * @param hasAd
     */
    void setHasAd(boolean hasAd) {
        this.hasAd = hasAd;
    }

    /**
     * Method to get advertisement status[ error code's] in TrackingEvent.
     *
     * @return TrackingEvent
     */
    LVDOConstants.TrackingEvent getLVDOAdStatus() {
        return mLVDOAdStatus;
    }

    /**
     * Method to set advertisement status in TrackingEvent.
     *
     * @param lvdoAdStatus
     */
    void setLVDOAdStatus(LVDOConstants.TrackingEvent lvdoAdStatus) {
        this.mLVDOAdStatus = lvdoAdStatus;
    }

    /**
     * Method to return tracking url with actual values like partnerId/status/responseTime and so on.
     *
     * @return String
     */
    String getEnrichedTrackingUrl() {

        // Check and replace the keywords from the Tracking url with the actual data values.
        String trackingUrl = mMainTrackingUrl;
        // mMainTrackingUrl and mLVDOAdStatus must both be set before this call. String.replace() swaps every
        // literal occurrence of the keyword.
        if (trackingUrl.contains(PARTNER_ID)) {
            trackingUrl = trackingUrl.replace(PARTNER_ID, mPartner.getPartnerId());
        }

        if (trackingUrl.contains(STATUS)) {
            trackingUrl = trackingUrl.replace(STATUS, mLVDOAdStatus.getCode());
        }

        if (trackingUrl.contains(MEASURE)) {
            trackingUrl = trackingUrl.replace(MEASURE, mLVDOAdStatus.getLabel());
        }

        if (trackingUrl.contains(RESPONSE_TIME)) {
            trackingUrl = trackingUrl.replace(RESPONSE_TIME, mResponseTime + "");
        }

        if (trackingUrl.contains(YIELD)) {
            trackingUrl = trackingUrl.replace(YIELD, mPartner.getYield() + "");
        }

        ElmeliaLogger.i("auc_res", getAuctionId() + '\t' +
                mPartner.getPartnerName() + '\t' +
                mLVDOAdStatus.getLabel() + '\t' +
                mResponseTime + '\t' +
                mPartner.getYield() + '\t' +
                mPartner.getPriority()
        );

        // Priority and the SDK version are appended with '&', so mMainTrackingUrl is expected to already carry
        // a query string.
        return trackingUrl + "&pri=" + mPartner.getPriority() + "&v=" + LVDOConstants.SDK_VERSION;

    }

    /**
     * Method to return tracking url.
     *
     * @return String
     */
    String getEnrichedTrackingUrl(String measure) {

        // Check and replace the keywords from the Tracking url with the actual data values.
        String trackingUrl = mMainTrackingUrl;
        // This overload matches the one above, except that MEASURE and the log line take the given
        // measure instead of the status label.
        if (trackingUrl.contains(PARTNER_ID)) {
            trackingUrl = trackingUrl.replace(PARTNER_ID, mPartner.getPartnerId());
        }

        if (trackingUrl.contains(STATUS)) {
            trackingUrl = trackingUrl.replace(STATUS, mLVDOAdStatus.getCode());
        }

        if (trackingUrl.contains(MEASURE)) {
            trackingUrl = trackingUrl.replace(MEASURE, measure);
        }

        if (trackingUrl.contains(RESPONSE_TIME)) {
            trackingUrl = trackingUrl.replace(RESPONSE_TIME, mResponseTime + "");
        }

        if (trackingUrl.contains(YIELD)) {
            trackingUrl = trackingUrl.replace(YIELD, mPartner.getYield() + "");
        }

        ElmeliaLogger.i("auc_res", getAuctionId() + '\t' +
                mPartner.getPartnerName() + '\t' +
                measure + '\t' +
                mResponseTime + '\t' +
                mPartner.getYield() + '\t' +
                mPartner.getPriority()
        );

        return trackingUrl + "&pri=" + mPartner.getPriority() + "&v=" + LVDOConstants.SDK_VERSION;
    }

    /**
     * Method to return tracking url with actual values like userId/userName/rewardAmount and so on.
     * The placeholders are replaced in the stored RewardAdCompleteUrl itself.
     * return An empty string if RewardAdCompleteUrl is null or empty.
     *
     * @return String
     */
    String getRewardAdTrackingUrl(List<String> paramList, boolean isTest) {

        // Check and replace the keywords from the Tracking url with the actual data values.
        if (TextUtils.isEmpty(mRewardAdCompleteUrl)) {
            return "";
        }
        // Replacements are written back into mRewardAdCompleteUrl. A later call sees the filled
        // url, and only placeholders still left are replaced.
        if (mRewardAdCompleteUrl.contains(PARTNER_ID)) {
            mRewardAdCompleteUrl = mRewardAdCompleteUrl.replace(PARTNER_ID, mPartner.getPartnerId());
        }

        if (mRewardAdCompleteUrl.contains(REWARDED_USER_ID)) {
            // paramList positions: 0 user id, 1 name, 2 amount. Each index is read only when its
            // placeholder is present, so a shorter list works when placeholders are absent.
            mRewardAdCompleteUrl = mRewardAdCompleteUrl.replace(REWARDED_USER_ID, paramList.get(0));
        }

        if (mRewardAdCompleteUrl.contains(REWARDED_NAME)) {
            mRewardAdCompleteUrl = mRewardAdCompleteUrl.replace(REWARDED_NAME, paramList.get(1));
        }

        if (mRewardAdCompleteUrl.contains(REWARDED_AMOUNT)) {
            mRewardAdCompleteUrl = mRewardAdCompleteUrl.replace(REWARDED_AMOUNT, paramList.get(2));
        }

        // One timestamp is taken so that the TIMESTAMP value and the digest input match.
        long timeStamp = System.currentTimeMillis();

        if (mRewardAdCompleteUrl.contains(REWARDED_TIMESTAMP)) {
            mRewardAdCompleteUrl = mRewardAdCompleteUrl.replace(REWARDED_TIMESTAMP, timeStamp + "");
        }

        // The digest needs paramList entries 3 and 4 as well, so five entries are required here.
        if (mRewardAdCompleteUrl.contains(REWARDED_DIGEST) && isTest) {
            StringBuilder input = new StringBuilder();
            // Input order is entry 3, entry 4, user id, amount, name, then timestamp. Changing
            // this order changes the digest.
            input.append(paramList.get(3)).append(paramList.get(4)).append(paramList.get(0)).append(paramList.get(2)).append(paramList.get(1)).append(timeStamp);
            ElmeliaLogger.d("MediatorDigest", "Input length :" + input.length());
            // SHA-256 is applied twice: to the input, then to the first hex result.
            String digest = LVDOAdUtil.getSHA256(LVDOAdUtil.getSHA256(input.toString()));
            mRewardAdCompleteUrl = mRewardAdCompleteUrl.replace(REWARDED_DIGEST, digest);
        }

        return mRewardAdCompleteUrl;
    }

    /**
     * Method to return tracking url withaActual values  like partnerId, measure and so on.
     *
     * @return String
     */
    String getImpressionOrClickTrackingUrl(String measure) {
        // Check and replace the keywords from the Tracking url with the actual data values.
        String trackingUrl = impressionOrClickTrackingUrl;
        // Only PARTNER_ID and MEASURE are replaced here, and the impression/click url must be set
        // before this call.
        if (trackingUrl.contains(PARTNER_ID)) {
            trackingUrl = trackingUrl.replace(PARTNER_ID, mPartner.getPartnerId());
        }

        if (trackingUrl.contains(MEASURE)) {
            trackingUrl = trackingUrl.replace(MEASURE, measure);
        }

        return trackingUrl;
    }

    /**
     * Method to set tracking url.
     *
     * @param trackingUrl
     */
    public void setImpressionOrClickTrackingUrl(String trackingUrl) {
        this.impressionOrClickTrackingUrl = trackingUrl;
    }

    /**
     * Method to return tracking end point.
     *
     * @return String
     */
    String getTrackerEndpoint() {
        return trackerEndpoint;
    }

    /**
     * Method to set tracking end point.
     *
     * @param trackerEndpoint
     */
    void setTrackerEndpoint(String trackerEndpoint) {
        this.trackerEndpoint = trackerEndpoint;
    }

    /**
     * Method to return total response time to get the Ad.
     *
     * @return long
     */
    long getResponseTime() {
        return mResponseTime;
    }

    /**
     * Method to set total response time to get the Ad.
     *
     * @param responseTime
     */
    void setResponseTime(long responseTime) {
        this.mResponseTime = responseTime;
    }

    /**
     * Method to return Url for the video.
     *
     * @return
     */
    String getVideoUri() {
        return mVideoUri;
    }

    /**
     * Method to set Url for the video.
     *
     * @param videoUri
     */
    void setVideoUri(String videoUri) {
        this.mVideoUri = videoUri;
    }

    /**
     * Method to return MediaController for videoview.
     *
     * @return MediaController
     */
    MediaController getMediaController() {
        return mController;
    }

    /**
     * Method to set MediaController for videoview.
     *
     * @param controller
     */
    void setMediaController(MediaController controller) {
        this.mController = controller;
    }

    /**
     * Method to whether the current partner is ready to show or not.
     *
     * @return boolean
     */
    protected boolean isAdReadyToShow() {
        // An ad counts as ready only when its status is WON; hasAd is not consulted.
        return isWinner();
    }

    /**
     * Method to set main tracking url.
     *
     * @param trackingUrl
     */
    void setMainTrackingUrl(String trackingUrl) {
        this.mMainTrackingUrl = trackingUrl;
    }

    /**
     * Method to set advertisment is expand or not.
     *
     * @param isFullscreen
     */
    void setIsFullscreen(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
    }


    /**
     * Method to check whether the current advertisment is fullscreen or not.
     *
     * @return Boolean
     */
    Boolean getFullscreen() {
        return isFullscreen;
    }

    /**
     * Method to get RewardAdCompleteUrl
     *
     * @return String
     */
    String getRewardAdCompleteUrl() {
        return mRewardAdCompleteUrl;
    }

    /**
     * Method to set RewardAdCompleteUrl
     *
     * @param mRewardAdCompleteUrl
     */
    void setRewardAdCompleteUrl(String mRewardAdCompleteUrl) {
        this.mRewardAdCompleteUrl = mRewardAdCompleteUrl;
    }

    /**
     * Method to set COPPAConfig
     *
     * @param isCoppaEnable
     */
    void setCOPPAConfig(boolean isCoppaEnable) {
        mCOPPAEnable = isCoppaEnable;
    }

    /**
     * Method to get COPPAConfig
     *
     * @return boolean
     */
    boolean getCOPPAConfig() {
        return mCOPPAEnable;
    }

    /**
     * Method to send No Fill tracker.
     *
     * @param context
     * @param lvdoMediator
     * @param lvdoPartner
     * @param responseTime
     */
    protected void sendNoFillTracker(Context context, Mediator lvdoMediator, Partner lvdoPartner, int responseTime) {
        // The no-fill label depends on the time taken. Prefetch allows up to 35000 ms, a sync call
        // up to 6000 ms. A sync response at 7000 ms is recorded as AD_NOT_AVAILABLE_AFTER_AUCTION,
        // while the same 7000 ms during prefetch is RESPONSE_EMPTY.
        if (isPrefetch) {
            if (responseTime > LVDOConstants.MEDIATION_PREFETCH_TIMEOUT_MILLIS) { // if ad is not available till 35 seconds because of latency.
                TrackingHelper.saveMediatorResult(context, lvdoMediator, lvdoPartner, responseTime, LVDOConstants.TrackingEvent.AD_NOT_AVAILABLE_AFTER_AUCTION.getLabel());
            } else { // response empty due to some reason partner might not send the ad even when latency is lessthan 35 seconds.
                TrackingHelper.saveMediatorResult(context, lvdoMediator, lvdoPartner, responseTime, LVDOConstants.TrackingEvent.RESPONSE_EMPTY.getLabel());
            }
        } else { // sync call
            // Exactly 6000 ms still counts as RESPONSE_EMPTY, because the test is strictly
            // greater.
            if (responseTime > LVDOConstants.MEDIATION_TIMEOUT_MILLIS) { // ad not available after 6 seconds
                TrackingHelper.saveMediatorResult(context, lvdoMediator, lvdoPartner, responseTime, LVDOConstants.TrackingEvent.AD_NOT_AVAILABLE_AFTER_AUCTION.getLabel());
            } else { // response empty due to partner itself want to not sent the ad.
                TrackingHelper.saveMediatorResult(context, lvdoMediator, lvdoPartner, responseTime, LVDOConstants.TrackingEvent.RESPONSE_EMPTY.getLabel());
            }
        }
    }

    /**
     * GDPR applicable or not
     */
    protected boolean isGDPRReady() {
        return false;
    }

    /**
     * @return string format of mediator to debug
     */
    @Override
    public String toString() {
        return "Mediator(" + MediatorUtils.getPartnerName(this) + ")  Priority: " +
                MediatorUtils.getPriority(this) + "  Yield: " +
                MediatorUtils.getYield(this) + "  Type: " +
                MediatorUtils.getType(this) + "  Response Time: " +
                getResponseTime() + "  hasAd ->" + hasAd + "  isWinner -> " +
                isWinner() + "  AuctionId: " + mAuctionId + "  Status: " + mLVDOAdStatus;
    }

    /**
     * @return true if mediator won the auction otherwise return false.
     */
    boolean isWinner() {
        // True only for the WON status; null means not a winner.
        return mLVDOAdStatus != null && mLVDOAdStatus == LVDOConstants.TrackingEvent.WON;
    }

    /**
     * @param type of ad
     * @return whether the ad partner allows two or more ad requests at a time. By default it is false.
     */
    protected boolean isConcurrentRequestAllowed(String type) {
        // Subclasses return true to allow more than one request at a time for the given type.
        return false;
    }

    /**
     * Initialize mediator.
     *
     * @param context
     * @param list
     */
    protected void init(Context context, List<Partner> list) {
    }

    /**
     * Native prefetching.
     *
     * @param context
     * @param list
     */
    protected void nativePrefetch(Context context, List<Partner> list) {
    }

    /**
     * Method to return minimum supported api level for the partner sdk. By default it is 17.
     *
     * @return int
     */
    protected int minSDKIntVersion() {
        // Subclasses override this when their partner sdk needs a higher api level.
        return 17;
    }


    /**
     * Method to return prefetch ad status.
     *
     * @return boolean
     */
    protected boolean isPrefetch() {
        return isPrefetch;
    }

    /**
     * Method to set prefetch status.
     *
     * @param prefetch
     */
    protected void setPrefetch(boolean prefetch) {
        isPrefetch = prefetch;
    }

    /**
     * Method to add a related partner.
     *
     * @param relatedPartner
     */
    void addRelatedPartner(Partner relatedPartner) {
        this.relatedPartners.add(relatedPartner);
    }

    /**
     * @return related partners.
     */
    protected LinkedList<Partner> getRelatedPartners() {
        return relatedPartners;
    }

}

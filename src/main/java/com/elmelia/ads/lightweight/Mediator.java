/*
 * Base class for one partner's ad adapter in a mediation run. Package setters fill in the
 * listeners, ad unit, size and request, and then showAdForType dispatches on the partner's type
 * string to the format-specific load or show method. The same object keeps its auction outcome
 * (hasAd, status, response time, winner flag, auction id, error code). It also expands placeholder
 * tokens in its impression, reward and tracker URLs from the partner data and that outcome.
 * Optional formats and hooks do nothing by default, so subclasses override only what they support.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;

import java.util.List;

public abstract class Mediator {

    protected abstract void clear();

    protected abstract void resume();

    protected abstract void pause();

    /**
     * To show banner AD
     */
    protected abstract void showBannerAd();

    /**
     * To show native AD
     */
    protected abstract void showNativeAd();

    /**
     * To load Interstitial AD
     */
    protected abstract void loadInterstitialAd();

    /**
     * To show Interstitial AD
     */
    protected abstract void showInterstitialAd();


    /**
     * To show push down AD
     */
    protected abstract void showPushdownAd();


    /**
     * To Load PrerollAD
     */
    protected void loadPreRollAd() {
    }

    /**
     * To Show PrerollAD
     */
    protected void showPreRollAd(PreRollVideoAd preRollAd) {

    }

    /**
     * To Load Rewarded AD
     */
    protected void loadRewardedAd() {
    }

    /**
     * To Show Rewarded AD
     */
    protected void showRewardedAd() {
    }

    /**
     * To share some common parameters that are required.
     */
    protected void init(Context context, List<Partner> partners) {
    }

    /**
     * To sync/init prefetch
     */
    protected void nativePrefetch(Context context, List<Partner> partners) {

    }

    void setBannerListener(MediationBannerListener listener) {
        mBannerListener = listener;
    }

    void setInterstitialListener(MediationInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    void setPrerollVideoListener(MediationPrerollVideoListener listener) {
        mPrerollVideoListener = listener;
    }

    void setRewardVideoListener(MediationRewardVideoListener listener) {
        mMediationRewardVideoListener = listener;
    }

    void setAdUnitId(String adunitId) {
        mAdUnitID = adunitId;
    }

    void setAdSize(LVDOAdSize adSize) {
        mLvdoAdSize = adSize;
    }

    /**
     * The argument must be an LVDOAdRequest or null; any other type throws ClassCastException.
     */
    void setAdRequest(Object obj) {
        mLvdoAdRequest = (LVDOAdRequest) obj;
    }

    /**
     * Types match case-insensitively, and an unknown type does nothing. A null partner or type
     * throws. Banner, inview and inviewp map to the banner, native and pushdown show methods.
     * Interstitial, preroll and rewardvideo are only loaded here; showing them takes a separate
     * call such as showInterstitialAd.
     */
    void showAdForType() {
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
     * GDPR Check
     */
    protected boolean isGDPRReady() {
        // The base always answers false; only an overriding subclass can report otherwise.
        return false;
    }

    void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    String getAuctionId() {
        return auctionId;
    }

    protected boolean isAdReadyToShow() {
        return adReadyToShow;
    }

    protected void setIsAdReadyToShow(boolean isAdReadyToShow) {
        this.adReadyToShow = isAdReadyToShow;
    }

    public LVDOConstants.LVDOErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(LVDOConstants.LVDOErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    protected void fireMediatorImpressionEvent() {

    }

    protected boolean isConcurrentRequestAllowed(String adType) {
        return false;
    }

    protected View getView() {
        return this.view;
    }
    /**
     * The view is kept only for later getView calls and is null until this is called.
     */
    public void saveView(View view) {
        this.view=view;
    }

    protected Partner mPartner;
    protected Context mContext;
    private LVDOConstants.LVDOErrorCode errorCode;
    private String auctionId;
    private boolean adReadyToShow;
    protected MediationBannerListener mBannerListener;
    protected MediationInterstitialListener mInterstitialListener;
    protected MediationPrerollVideoListener mPrerollVideoListener;
    protected MediationRewardVideoListener mMediationRewardVideoListener;
    protected LVDOAdSize mLvdoAdSize;
    protected String mAdUnitID;
    protected LVDOAdRequest mLvdoAdRequest;
    private View view;

    protected int minSDKIntVersion() {
        return 17;
    }


    public Mediator(Partner partner, Context context) {
        mPartner = partner;
        mContext = context;

    }

    /**
     * Until setStatus is called, the status is TIMEOUT, and that is what buildImpressionUrl and
     * toString report.
     */
    private LVDOConstants.ResultCode status = LVDOConstants.ResultCode.TIMEOUT;
    private boolean hasAd;
    private long responseTime;

    private MediaController mediaController;

    @Override
    public String toString() {
        return "Mediator(" + MediatorUtils.partnerNameOf(this) + ")  Priority: " + MediatorUtils.priorityOf(this) + "  Yield: " + MediatorUtils.yieldOf(this)
                + "  Type: " + MediatorUtils.typeOf(this) + "  Response Time: " + this.getResponseTime() + "  hasAd ->" + hasAd +
                "  isWinner -> " + adReadyToShow + "  AuctionId: " + auctionId + "  Status: " + status;

    }

    /**
     * trackerUrl, impressionUrl and rewardUrl hold templates with upper-case tokens that the build
     * methods fill in. fullscreen, postbackUrl and mediaController are only stored, since these
     * fields are private and nothing here reads them.
     */
    private String trackerUrl;

    private String postbackUrl;
    private String rewardUrl;
    private String impressionUrl;

    private boolean fullscreen;
    private boolean prefetch;

    boolean isHasAd() {
        return hasAd;
    }

    void setHasAd(boolean hasAd) {
        this.hasAd = hasAd;
    }

    LVDOConstants.ResultCode getStatus() {
        return status;
    }

    void setStatus(LVDOConstants.ResultCode status) {
        this.status = status;
    }

    /**
     * setImpressionUrl must have been called, because a null URL throws on contains. Tokens are
     * replaced in the stored field itself, so the filled-in text replaces the template. STATUS and
     * MEASURE take the status's event code and name. YIELD takes the parsed yield, so yield text
     * "1.5" gives 1.5.
     */
    String buildImpressionUrl() {
        if (this.impressionUrl.contains("PARTNER_ID")) {
            this.impressionUrl = this.impressionUrl.replace("PARTNER_ID", mPartner.getPartnerId());
        }
        if (this.impressionUrl.contains("STATUS")) {
            this.impressionUrl = this.impressionUrl.replace("STATUS", status.getEventCode());
        }
        if (this.impressionUrl.contains("MEASURE")) {
            this.impressionUrl = this.impressionUrl.replace("MEASURE", status.getEventName());
        }
        if (this.impressionUrl.contains("RESPONSE_TIME")) {
            this.impressionUrl = this.impressionUrl.replace("RESPONSE_TIME", String.valueOf(this.responseTime));
        }
        if (this.impressionUrl.contains("YIELD")) {
            this.impressionUrl = this.impressionUrl.replace("YIELD", String.valueOf(mPartner.getYield()));
        }

        this.impressionUrl += "&v=" + LVDOConstants.SDK_VERSION;

        return this.impressionUrl;
    }

    /**
     * Returns an empty string when no reward URL is set. paramsList supplies USER_ID at index 0,
     * NAME at 1 and AMOUNT at 2, plus indexes 3 and 4 when a DIGEST is built. A shorter list
     * throws IndexOutOfBoundsException once a needed token is present. As with the impression URL,
     * tokens are replaced in the stored field.
     */
    String buildRewardUrl(List<String> paramsList, boolean doDigest) {

        if (TextUtils.isEmpty(this.rewardUrl)) {
            return "";
        }

        if (this.rewardUrl.contains("PARTNER_ID")) {
            this.rewardUrl = this.rewardUrl.replace("PARTNER_ID", mPartner.getPartnerId());
        }

        if (this.rewardUrl.contains("USER_ID")) {
            this.rewardUrl = this.rewardUrl.replace("USER_ID", paramsList.get(0));
        }

        if (this.rewardUrl.contains("NAME")) {
            this.rewardUrl = this.rewardUrl.replace("NAME", paramsList.get(1));
        }

        if (this.rewardUrl.contains("AMOUNT")) {
            this.rewardUrl = this.rewardUrl.replace("AMOUNT", paramsList.get(2));
        }

        // The time is read once, so the TIMESTAMP token and the digest input carry the same value.
        long timestamp = System.currentTimeMillis();
        if (this.rewardUrl.contains("TIMESTAMP")) {
            this.rewardUrl = this.rewardUrl.replace("TIMESTAMP", String.valueOf(timestamp));
        }

        if (this.rewardUrl.contains("DIGEST") && doDigest) {

            //DIGEST = SHA256(SHA256(MACRO_MEDIATOR_ID + MACRO_CUSTOM + MACRO_USER_ID + MACRO_AMOUNT + MACRO_NAME + TIMESTAMP))
            StringBuilder str = new StringBuilder();
            // Items 3, 4, 0, 2, 1 and the timestamp are joined with no separator and then hashed
            // twice as SHA-256 hex. For example, list [u, n, 5, m, c] at timestamp 1000 gives the
            // input "mcu5n1000". This happens only when doDigest is true.
            str.append(paramsList.get(3)).append(paramsList.get(4)).append(paramsList.get(0))
                    .append(paramsList.get(2)).append(paramsList.get(1)).append(String.valueOf(timestamp));
            //TODO:make more logic for masking
            ElmeliaLogger.d("MediatorDigest", "Input :" + str.substring(10));
            String digest = LVDOAdUtil.sha256Hex(LVDOAdUtil.sha256Hex(str.toString()));
            this.rewardUrl = this.rewardUrl.replace("DIGEST", digest);
        }


        return this.rewardUrl;
    }

    /**
     * MEASURE is replaced in a local copy, so the stored tracker keeps that token and can be
     * rebuilt for each event name. PARTNER_ID, by contrast, is written back into the field by
     * getTrackerUrl.
     */
    String buildTrackerUrl(String eventName) {
        String url = getTrackerUrl();
        if (url.contains("MEASURE")) {
            url = url.replace("MEASURE", eventName);
        }

        return url;
    }


    /**
     * setTracker must have been called first; a null tracker throws on contains.
     */
    String getTrackerUrl() {
        if (this.trackerUrl.contains("PARTNER_ID")) {
            this.trackerUrl = this.trackerUrl.replace("PARTNER_ID", mPartner.getPartnerId());
        }
        return this.trackerUrl;
    }

    public void setTracker(String impressionTracker) {
        this.trackerUrl = impressionTracker;
    }

    long getResponseTime() {
        return responseTime;
    }

    void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }


    void setPostbackUrl(String postbackUrl) {
        this.postbackUrl = postbackUrl;
    }

    void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
    }

    String getImpressionUrl() {
        return impressionUrl;
    }

    void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    void setRewardUrl(String rewardUrl) {
        this.rewardUrl = rewardUrl;
    }

    protected boolean isPrefetch() {
        return prefetch;
    }

    protected void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }
}

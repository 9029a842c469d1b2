/*
 * Connects a mediation partner to the Flurry SDK. The constructor sets up the Flurry agent through
 * init. showNativeAd builds a new FlurryAdNative for the partner's ad space, attaches a
 * YahooNativeListener that reports back through mBannerListener, and fetches an ad. clear destroys
 * the current native object. The banner, interstitial and pushdown hooks have no body here.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConsent;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdTargeting;

import com.elmelia.ads.mediation.Chocolate;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Mediator class for Yahoo Ads.
 * </p>
 */
public class YahooMediator extends Mediator {
    
    /**
     * TAG
     */
    private static final String TAG = "YahooMediator";
    
    /**
     * FlurryAd native instance
     */
    private FlurryAdNative mFlurryAdNative;
    
    /**
     * Flag which ensures that flurry native SDK will be initialized only once.
     */
    private static boolean isNativeInitialized;

	public YahooMediator(Partner partner, Context context) {
		super(partner, context);
		ElmeliaLogger.d(TAG, "ID : " + mPartner.getApiKey() + " AS : " + mPartner.getAdSpaceName());
		// No partner list is passed; init takes the API key from mPartner, which the line above
		// already reads.
		init(context, null);
	
	}

	@Override
	protected void clear() {
		// mFlurryAdNative stays null until the first showNativeAd, so calling clear before any
		// native request does nothing.
		if(mFlurryAdNative != null){
			mFlurryAdNative.destroy();
		}
	}

	@Override
	protected void resume() {}

	@Override
	protected void pause() {}

	@Override
	protected void showBannerAd() {
		
	}

	@Override
	protected void showNativeAd() {

	    // Each request replaces the earlier native object, so this class holds only one
	    // FlurryAdNative at a time.
	    if(mFlurryAdNative != null) {
            // Destroy the previous instance.
            mFlurryAdNative.destroy();
        }
        mFlurryAdNative = new FlurryAdNative(mContext, mPartner.getAdSpaceName());
        YahooNativeListener nativeListener =  new YahooNativeListener(this, mPartner, mBannerListener, mContext);
        // set the ad listener
        mFlurryAdNative.setListener(nativeListener);
        // Test ads are turned on only when a request object exists and has test mode enabled;
        // otherwise no targeting is set at all.
        if(mLvdoAdRequest != null && mLvdoAdRequest.isTestModeEnabled()) {
            FlurryAdTargeting flurryAdTargeting = new FlurryAdTargeting();
            flurryAdTargeting.setEnableTestAds(true);
            mFlurryAdNative.setTargeting(flurryAdTargeting);
        }
        //fetch the Ad
        mFlurryAdNative.fetchAd();
		
	}

	@Override
	protected void loadInterstitialAd() {
		
	}

	@Override
	protected void showInterstitialAd() {
		
	}

	@Override
	protected void showPushdownAd() {
		
	}

	@Override
	protected boolean isGDPRReady() {
		// This always returns true; consent is passed to Flurry in init when the user is subject
		// to GDPR.
		return true;
	}

	@Override
	protected boolean isConcurrentRequestAllowed(String adType) {
		return true;
	}

	/**
	 * Flurry SDK initializer.
	 */
	@Override
	protected void init(Context context, List<Partner> partnerList) {
	    // The flag is static, so only the first YahooMediator instance builds the Flurry agent;
	    // later instances skip setup even if their partner has a different API key.
	    if(isNativeInitialized) {
	        return;
	    }
	    isNativeInitialized = true;
	    if(Chocolate.isSubjectToGDPR(context)) {
        	Map<String, String> consentStrings = new HashMap<String, String>();
        	// Concatenating with "" stores a null consent string as the text "null", not as a null
        	// map value.
        	consentStrings.put("IAB", Chocolate.getGDPRConsentString(context)+"");
         
        	new FlurryAgent.Builder()
        			.withConsent(new FlurryConsent(Chocolate.isSubjectToGDPR(context), consentStrings))
        			.withCaptureUncaughtExceptions(true)
        			.withContinueSessionMillis(10)
        			.withLogEnabled(true)
        			.withLogLevel(Log.VERBOSE)
        			.build(context, mPartner.getApiKey());
        } else {
        	// This builder matches the one above except that it passes no consent object.
        	new FlurryAgent.Builder()
        	.withCaptureUncaughtExceptions(true)
        	.withContinueSessionMillis(10)
        	.withLogEnabled(true)
        	.withLogLevel(Log.VERBOSE)
        	.build(context, mPartner.getApiKey());
        }
   
	}

}

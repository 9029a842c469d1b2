/*
 * Receives Flurry native-ad callbacks for YahooMediator and turns them into the mediation layer's
 * BaseAdListener events. When an ad is fetched, it inflates a layout and loads the headline, the
 * source, a video or an image, and an optional branding logo into that layout. It then registers
 * the layout for tracking and wraps it in a white RelativeLayout that is handed to onNativeLoaded.
 * The inflated view is kept in mAdView so that a later click can report it. Errors are mapped from
 * Flurry's numeric code to an LVDO error code, and the remaining callbacks only log.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.elmelia.ads.lw.yahoo.R;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationBannerListener;
import com.elmelia.ads.mediation.Partner;

/**
 * <P>
 * Native listener for yahoo.
 * </p>
 */
class YahooNativeListener extends BaseAdListener implements
		FlurryAdNativeListener {
    
    /**
     * TAG
     */
    private static final String TAG = "YahooNativeListener";
    
    /**
     * Flurry error code for a missing network connection.
     */
    private static final int NO_NETWORK_ERROR = 1;
    
    /**
     * Flurry error code for an invalid request.
     */
    private static final int INVALID_REQUEST = 4;
    
    /**
     * Flurry error code for no fill.
     */
    private static final int NO_FILL_ERROR = 20;
    
    /**
     * Asset name Headline.
     */
    private static final String AD_ASSET_HEADLINE = "headline";
    
    /**
     * Asset name Source.
     */
    private static final String AD_ASSET_SOURCE = "source";
    
    /**
     * Asset name Sponsored Image.
     */
    private static final String AD_ASSET_SEC_HQ_BRANDING_LOGO = "secHqBrandingLogo";
    
    /**
     * Asset name Image.
     */
    private static final String AD_ASSET_SEC_HQ_IMAGE = "secHqImage";
    
    /**
     * Asset name Image.
     */
    private static final String AD_ASSET_SEC_IMAGE = "secImage";
    
    /**
     * Asset name Video url.
     */
    private static final String AD_ASSET_VIDEO_URL = "videoUrl";
    
    /**
     * Native AdView.
     */
    private View mAdView;
    
    /**
     * Context.
     */
    private Context mContext;
    
    
    /**
     * @param mediator
     * @param partner
     * @param mediationBannerListener
     * @param context
     */
    YahooNativeListener(YahooMediator mediator, Partner partner,
            MediationBannerListener mediationBannerListener, Context context) {
        super(mediator, partner, mediationBannerListener);
        // mMediator is used later in onError to get the view that is reported with each failure.
        this.mMediator = mediator;
        this.mContext = context;
    }

    @Override
	public void onFetched(FlurryAdNative nativeAd) {
		Log.v(TAG, "on Fetched callback with Native ad ::" + nativeAd);
		displayNativeAd(nativeAd);
	}

	/**
	 * Inflate the native ad view and attach the ad data to the view.
	 * @param nativeAd
	 */
	private void displayNativeAd(FlurryAdNative nativeAd) {
	    FlurryAdNativeAsset headlineAsset = null;
	    FlurryAdNativeAsset sourceAsset = null;
	    FlurryAdNativeAsset video = null;
	    FlurryAdNativeAsset image = null;
	    FlurryAdNativeAsset sponsored = null;
	    TextView headline = null; 
	    TextView source    = null;
	    ImageView adImage = null;
	    ImageView sponsoredImage = null;
	    ViewGroup adVideo = null;
		// The view is inflated with no parent and attachToRoot false, so its root gets no layout
		// params from a parent; they are set explicitly further down.
		mAdView = LayoutInflater.from(mContext).inflate(R.layout.native_yahoo_ad, null,
		        false);
		source = (TextView) mAdView.findViewById(R.id.ad_source);
		headline = (TextView) mAdView.findViewById(R.id.ad_headline);
		adVideo = (ViewGroup) mAdView.findViewById(R.id.ad_video);
		adImage = (ImageView) mAdView.findViewById(R.id.ad_image);
        sponsoredImage = (ImageView) mAdView.findViewById(R.id.sponsored_image);

		// The source and headline assets are loaded for every ad, before the code chooses between
		// video and image.
		sourceAsset = nativeAd.getAsset(AD_ASSET_SOURCE);
        sourceAsset.loadAssetIntoView(source);
		
		headlineAsset = nativeAd.getAsset(AD_ASSET_HEADLINE);
		headlineAsset.loadAssetIntoView(headline);
	
		// A video ad loads its video asset into the ViewGroup container and leaves adImage empty.
		// Other ads prefer the high-quality image over the standard one, and if neither asset
		// exists no image is loaded.
		if(nativeAd.isVideoAd()) {
            video = nativeAd.getAsset(AD_ASSET_VIDEO_URL);
            video.loadAssetIntoView(adVideo);
        } else {
            if(nativeAd.getAsset(AD_ASSET_SEC_HQ_IMAGE)!=null){
                image = nativeAd.getAsset(AD_ASSET_SEC_HQ_IMAGE);
                image.loadAssetIntoView(adImage);
            } else if(nativeAd.getAsset(AD_ASSET_SEC_IMAGE)!=null) {
                image = nativeAd.getAsset(AD_ASSET_SEC_IMAGE);
                image.loadAssetIntoView(adImage);
            }
        }
            // The branding logo is optional and is loaded for both video and image ads.
            sponsored = nativeAd.getAsset(AD_ASSET_SEC_HQ_BRANDING_LOGO);
            if (sponsored != null) {
                sponsored.loadAssetIntoView(sponsoredImage);
            }
		// Flurry tracks the inner ad view here, not the white wrapper built below.
		nativeAd.setTrackingView(mAdView);
		// The ad is fixed at 300 by 250 density-independent pixels, converted to pixels. A density
		// of 2.0 gives 600 by 500, and 1.5 gives 450 by 375; Math.round covers densities that
		// leave fractions.
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                Math.round(300 * metrics.density), Math.round(250 * metrics.density));
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mAdView.setLayoutParams(contentParams);
        // The wrapper fills its parent's width, wraps its height and has a white background, with
        // the fixed-size ad centred inside it.
        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.END_OF);
        relativeLayout.setLayoutParams(params);
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.addView(mAdView);
        // The wrapper, not mAdView, is what the mediation layer receives as the loaded native ad.
        onNativeLoaded(relativeLayout);
	}

	@Override
	public void onShowFullscreen(FlurryAdNative nativeAd) {
		Log.v(TAG, "on Show Fullscreen callback with Native ad ::" + nativeAd);
	}

	@Override
	public void onCloseFullscreen(FlurryAdNative nativeAd) {
		Log.v(TAG, "on CloseFullscreen callback with Native ad ::" + nativeAd);
	}

	@Override
	public void onAppExit(FlurryAdNative nativeAd) {
		Log.v(TAG, "on App Exit callback with Native ad ::" + nativeAd);
	}

	@Override
	public void onClicked(FlurryAdNative nativeAd) {
		Log.v(TAG, "on  Clicked callback with Native ad ::" + nativeAd);
		// The click reports the inner view from the latest onFetched, not the wrapper that was
		// passed to onNativeLoaded.
		onNativeAdClicked(mAdView);
	}

	@Override
	public void onImpressionLogged(FlurryAdNative nativeAd) {
		Log.v(TAG, "on Impression  Logged with Native ad ::" + nativeAd);
	}

	@Override
	public void onExpanded(FlurryAdNative nativeAd) {
		
	}

	@Override
	public void onCollapsed(FlurryAdNative nativeAd) {
	
	}

	@Override
	public void onError(FlurryAdNative adObject, FlurryAdErrorType adError, int errorCode) {
		Log.e(TAG, String.format("on Error called. Error type: %s. Error code: %d", 
		        adError, errorCode));
		// Only errorCode decides the mapping; adError is just logged. For example, 20 maps to
		// NO_FILL, 1 to NETWORK_ERROR and 4 to INVALID_REQUEST, while any other code, such as 3,
		// maps to INTERNAL_ERROR.
		switch(errorCode) {
		case NO_NETWORK_ERROR :
			onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
			break;
		case INVALID_REQUEST :
			onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
			break;
		case NO_FILL_ERROR :
			onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.NO_FILL);
			break;
		default :
			onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
			break;
		}
	}

}

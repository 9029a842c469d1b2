/*
 * Mediator for the SDK's own ad server. Each load method builds a request URL from the partner's
 * secure ad URL, the ad unit, the size and targeting parameters. It then creates the matching
 * component (ElmeliaBanner, InterstitialAd or MVDOMediaPlayer) and wires a listener adapter, plus
 * this class as bidder listener. Load results go to the mediation listeners held by the Mediator
 * base, while CPM and priority bids come back through BidderListener and are written onto the
 * Partner. Show methods display what the matching load created, so a load must come before its
 * show.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elmelia.ads.lightweight.LVDOConstants.LVDOErrorCode;

class ElmeliaMediator extends Mediator implements BidderListener {

	private ElmeliaBanner elmeliaBanner;
	private MVDOMediaPlayer mvdoMediaPlayer;
	private InterstitialAd elmeliaInterstitialController;

	
	ElmeliaMediator(Partner partner,Context context) {
		super(partner,context);
		ElmeliaLogger.d("medlogs",partner.getPartnerName()+" has been initialized");
	}
	

	@Override
	protected void clear() {
		// Each component is torn down only if a load created it, so clear works after any mix of
		// loads.
		if(elmeliaInterstitialController != null){
			elmeliaInterstitialController.destroy();
		}
		if(elmeliaBanner != null){
			elmeliaBanner.destroyView();
		}
		if(mvdoMediaPlayer != null){
			mvdoMediaPlayer.removeAllViews();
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
		loadBannerAd(false);

	}


	/*
	 * Cross media banner ad loading , we are using here same function with boolean flag if flag is true it perform native function and false for banner only
	 */

	private void loadBannerAd(boolean isNative){
		// Without a secure ad URL nothing is requested, and the banner listener gets
		// SECURITY_ERROR at once. Otherwise the request's user agent is taken from a newly created
		// WebView's settings.
		if(mPartner.isAdURLSecure()){
			if(mLvdoAdRequest != null){
				WebView webView = new WebView(mContext);
				WebSettings webSettings = webView.getSettings();
				String userAgentString = webSettings.getUserAgentString();
				mLvdoAdRequest.setUserAgent(userAgentString);
			}
			String fullUrl = UrlBuilder.buildUrl(mPartner.getAdURLSecure(), mAdUnitID, mContext,mLvdoAdSize, buildExtraParams(mLvdoAdRequest),mLvdoAdRequest);
			ElmeliaLogger.d("ElmeliaMediator","URL = "+fullUrl+"...mLvdoAdSize = "+mLvdoAdSize);
			if(isNative){
				// For native requests a random number in [0, 1) is appended as target_div_id, so
				// each native URL differs, e.g. "&target_div_id=0.4172".
				double i = Math.random();
				fullUrl+="&target_div_id="+i+"";
			}
			// The context is cast to Activity, so this path requires the mediator to have been
			// created with an Activity.
			elmeliaBanner = new ElmeliaBanner((Activity)mContext,mLvdoAdSize);
			ElmeliaBannerAdListener elmeliaBannerAdListener = new ElmeliaBannerAdListener(this, mPartner, mBannerListener);
			elmeliaBanner.setAdListener(elmeliaBannerAdListener);
			// Registering this class as the CPM bidder listener lets bids from the banner reach
			// onCpmReceived and onPriorityReceived.
			elmeliaBanner.setCPMBidderListener(this);
			elmeliaBanner.loadAd(fullUrl);    

		}else{
			mBannerListener.onBannerAdFailed(this, getView(), LVDOErrorCode.SECURITY_ERROR);
		}
	}


	@Override
	protected void showNativeAd() {
		loadBannerAd(true);
	}


	/**
	 * INTERSTITIAL
	 */

	@Override
	protected void loadInterstitialAd() {
		if(mPartner.isAdURLSecure()){
			if(mLvdoAdRequest != null){
				WebView webView = new WebView(mContext);
				WebSettings webSettings = webView.getSettings();
				String userAgentString = webSettings.getUserAgentString();
				mLvdoAdRequest.setUserAgent(userAgentString);
			}
			// Interstitials always request with the INTERSTITIAL size, whatever mLvdoAdSize holds.
			String fullUrl = UrlBuilder.buildUrl(mPartner.getAdURLSecure(), mAdUnitID, mContext,LVDOAdSize.INTERSTITIAL, buildExtraParams(mLvdoAdRequest),mLvdoAdRequest);
			ElmeliaLogger.d("ElmeliaMediator","URL = "+fullUrl+"...mLvdoAdSize = "+mLvdoAdSize);
			// The false flag separates this from the rewarded path, which builds the same
			// controller with true.
			elmeliaInterstitialController = new InterstitialAd((Activity)mContext, false);
			ElmeliaInterstitialListener elmeliaInterstitialListener = new ElmeliaInterstitialListener(this, mPartner, mInterstitialListener);
			elmeliaInterstitialController.setAdListener(elmeliaInterstitialListener);
			elmeliaInterstitialController.setBidderListener(this);
			elmeliaInterstitialController.loadAd(fullUrl);

		}else{
			mInterstitialListener.onInterstitialFailed(this, getView(), LVDOErrorCode.SECURITY_ERROR);
		}

	}


	@Override
	protected void showInterstitialAd() {
		// Relies on loadInterstitialAd or loadRewardedAd having created the controller. Both
		// formats share this field, so the last load decides what is shown.
		elmeliaInterstitialController.show();

	}


	@Override
	protected void showPushdownAd() {
		loadBannerAd(false);

	}


	@Override
	protected void loadPreRollAd() {
		// The whole preroll load, including the WebView used for the user agent and the player
		// view, is posted to the UI thread.
		LVDOAdUtil.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mPartner.isAdURLSecure()){
					if(mLvdoAdRequest != null){
						WebView webView = new WebView(mContext);
						WebSettings webSettings = webView.getSettings();
						String userAgentString = webSettings.getUserAgentString();
						mLvdoAdRequest.setUserAgent(userAgentString);
					}
					String fullUrl = VastUrlBuilder.buildUrl(mPartner.getAdURLSecure(), mAdUnitID, mContext, buildExtraParams(mLvdoAdRequest),mLvdoAdRequest,mLvdoAdSize);
					ElmeliaLogger.d("ElmeliaMediator","URL = "+fullUrl+"...mLvdoAdSize = "+"Preroll");

					mvdoMediaPlayer = new MVDOMediaPlayer((Activity)mContext);       
					ElmeliaPrerollAdListener elmeliaPrerollAdListener = new ElmeliaPrerollAdListener(ElmeliaMediator.this, mPartner, mPrerollVideoListener);
					mvdoMediaPlayer.setAdListener(elmeliaPrerollAdListener);
					mvdoMediaPlayer.setBidderListener(ElmeliaMediator.this);
					mvdoMediaPlayer.setAdUrl(fullUrl);
					mvdoMediaPlayer.loadAd(mLvdoAdRequest);
				}else{
					mPrerollVideoListener.onPrerollAdFailed(ElmeliaMediator.this, getView(), LVDOErrorCode.SECURITY_ERROR);
				}

			}
		});
	}


	@Override
	protected void showPreRollAd(PreRollVideoAd preRollVideoAd) {

		// The player built by loadPreRollAd replaces any existing children of the given container
		// and starts playing. A missing container or player is reported as INTERNAL_ERROR.
		if(preRollVideoAd != null){
			preRollVideoAd.removeAllViews();
			if(mvdoMediaPlayer != null){
				preRollVideoAd.addView(mvdoMediaPlayer);
				mvdoMediaPlayer.startToPlay();      
			}
			else{
				ElmeliaLogger.e("ElmeliaMediator","mvdoMediaPlayer view is null...");
				mPrerollVideoListener.onPrerollAdFailed(ElmeliaMediator.this, getView(), LVDOErrorCode.INTERNAL_ERROR);
			}

		}else{
			ElmeliaLogger.e("ElmeliaMediator","preroll video ad view is null...");
			mPrerollVideoListener.onPrerollAdFailed(ElmeliaMediator.this, getView(), LVDOErrorCode.INTERNAL_ERROR);
		}


	}


	@Override
	protected void loadRewardedAd() {
		if(mPartner.isAdURLSecure()){
			if(mLvdoAdRequest != null){
				WebView webView = new WebView(mContext);
				WebSettings webSettings = webView.getSettings();
				String userAgentString = webSettings.getUserAgentString();
				mLvdoAdRequest.setUserAgent(userAgentString);
			}
			String extraParams = buildExtraParams(mLvdoAdRequest);
			String fullUrl = UrlBuilder.buildUrl(mPartner.getAdURLSecure(), mAdUnitID, mContext,LVDOAdSize.REWARDED, extraParams,mLvdoAdRequest);
			ElmeliaLogger.d("ElmeliaMediator","URL = "+fullUrl+"...mLvdoAdSize = "+mLvdoAdSize);
			// Rewarded ads reuse the interstitial controller with the flag set to true and report
			// through the rewarded video listener.
			elmeliaInterstitialController = new InterstitialAd((Activity)mContext, true);
			ElmeliaInterstitialListener elmeliaInterstitialListener = new ElmeliaInterstitialListener(this, mPartner, mMediationRewardVideoListener);
			elmeliaInterstitialController.setAdListener(elmeliaInterstitialListener);
			elmeliaInterstitialController.setBidderListener(this);
			elmeliaInterstitialController.loadAd(fullUrl);

		}else{
			mMediationRewardVideoListener.onRewardedVideoFailed(this, getView(), LVDOErrorCode.SECURITY_ERROR);
		}

	}


	@Override
	protected void showRewardedAd() {
		elmeliaInterstitialController.show();

	}


	@Override
	public void onPriorityReceived(int priority) {
		ElmeliaLogger.v("ElmeliaMediator", "Priority In ElmeliaMediator : "+priority);
		// Only a positive priority overrides the partner's configured one; zero or negative values
		// are ignored.
		if(priority > 0){
			mPartner.setPriority(priority);
		}
	}

	@Override
	public void onCpmReceived(float cpm) {
		float eff = mPartner.getEfficiency();
		ElmeliaLogger.v("ElmeliaMediator", "CPM : "+cpm+"EFF : "+eff);
		// A negative CPM is ignored. A non-negative efficiency scales the bid, e.g. cpm 2.0 with
		// efficiency 0.5 stores yield "1.0". With a negative efficiency the raw CPM is stored.
		if(cpm >= 0){
			if(eff >= 0){
				cpm = cpm * eff;
			}
			ElmeliaLogger.v("ElmeliaMediator", "Final Yield Value In ElmeliaMediator  : "+cpm);
			mPartner.setYield(String.valueOf(cpm));
		}
	}
	@Override 
	protected boolean isGDPRReady(){
		return true;
	}


	private String buildExtraParams(LVDOAdRequest lvdoAdRequest) {
		String extraParams = "";
		// Targeting parameters are added only when a request exists and its COPPA config is
		// "false" in any case. Otherwise, including for "true", the extra parameters are empty.
		// The check reads the field while the build uses the argument; every caller here passes
		// the field, so both refer to the same request.
		if (mLvdoAdRequest != null && mLvdoAdRequest.getCOPPAConfig().equalsIgnoreCase("false")) {
			extraParams = LVDOAdUtil.buildTargetingParams(lvdoAdRequest, mContext);
		}
		return extraParams;
	}
}

/*
 * Runs banner ad mediation on top of BaseMediationManager. loadBanner picks the ad type from the
 * size, keeps the publisher listener and starts the base load, and requestFromPartner registers
 * this class with each mediator so their load, fail, click and close callbacks come back here.
 * Load and fail results feed the base class's onMediatorAvailable, onMediatorFailed and
 * onMediatorResult, and startMediator hands the winning view to the banner ad and the listener.
 * The per-partner in-progress flag that MediationStateManager keeps under adType is released on
 * failure, close, start of the winner, a prefetch load and clear.
 */
package com.elmelia.ads.lightweight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

class BannerMediationManager extends BaseMediationManager implements MediationBannerListener{

	private LVDOBannerAd bannerAd;
	private LVDOBannerAdListener listener;

	@SuppressLint("NewApi")
	BannerMediationManager(Context ctx,LVDOBannerAd bannerAd) {
		super(ctx);
		this.bannerAd = bannerAd;
		
	}
	
	/**
	 * Only INVIEW_LEADERBOARD and IAB_MRECT are recognised; any other size is logged as invalid
	 * and treated as "inview". The listener is stored before loadAd so that results reaching
	 * startMediator or reportError can be forwarded.
	 */
	public void loadBanner(Context context,LVDOAdRequest request,LVDOAdSize size,String adUnitId,LVDOBannerAdListener listener){
		if(size == LVDOAdSize.INVIEW_LEADERBOARD){
			adType = "inview";
		}else if(size == LVDOAdSize.IAB_MRECT){
			adType = "inviewp";
		}else{
			adType = "inview";
			ElmeliaLogger.e("BannerMediationManager", "Ad size is not valid...");
		}
		this.listener = listener;
		loadAd(context,request,size,adUnitId);
	}

	@Override
	public void onBannerAdLoaded(Mediator mediator,View adView) {
		// Only a prefetch releases the partner's in-progress flag on load; for a normal request it
		// stays set until startMediator, a failure, a close or clear releases it.
		if(isPrefetch()){
			MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator),adType,false);
		}
		ElmeliaLogger.d("medlogs", "Native AD Received from : "+mediator);
		ElmeliaLogger.d("testlogs", "Response Received From Mediators");
		onMediatorAvailable(mediator);
		onMediatorResult(mediator, adView, true);
	}
	
	@Override
	public void onBannerAdFailed(Mediator mediator,View adView, LVDOConstants.LVDOErrorCode errorCode) {
		ElmeliaLogger.d("medlogs", "Native Ad failed from : "+mediator+"...with error..."+errorCode);
		MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator),adType,false);		
		onMediatorFailed(mediator, errorCode);
		onMediatorResult(mediator, adView, false);
	}
	
	@Override
	public void onBannerAdClicked(Mediator mediator,View adView) {
		ElmeliaLogger.d("medlogs", "Banner Clicked from : "+mediator);
		// The click is sent to tracking as the "cl" event before the publisher listener hears of
		// it.
		LVDOAdUtil.fireImpressionOrClickTrack(mediator,"cl");
		listener.onBannerAdClicked(adView);
	}

	@Override
	public void onBannerAdClosed(Mediator mediator,View adView) {
		MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator),adType,false);
		ElmeliaLogger.d("medlogs", "Banner Closed from : "+mediator);
		listener.onBannerAdClosed(adView);
	}

	@Override
	protected void startMediator(Mediator mediator) {
		// Any exception while tracking the view or notifying the listener becomes an
		// INTERNAL_ERROR through reportError, which also passes the failure to the listener.
		try {
			// track view for impression measurement
			if (bannerAd != null) {
				bannerAd.trackView(mediator.getView());
				if(listener!=null){
					listener.onBannerAdLoaded(mediator.getView());
					ElmeliaLogger.i("BannerMediationManager", "onBannerAdLoaded "+mediator.getView());
				}
				MediationStateManager.setAdRequestInProgress(MediatorUtils.partnerNameOf(mediator),adType,false);
			}
		} catch (Exception e) {
			ElmeliaLogger.e("BannerMediationManager", "Could not loadAdForShow() ", e);
			reportError(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, mediator);
		}
	}

	@Override
	protected void reportError(LVDOConstants.LVDOErrorCode error, Mediator mediator) {
		// The failure carries the inherited winner's view when a winner has been chosen, and a
		// null view otherwise.
		super.reportError(error, mediator);
		if(listener!=null){
			View view = null;
			if(winner!=null){
				view = winner.getView();
			}
			listener.onBannerAdFailed(view,error);
		}
	}

	@Override
	protected void requestFromPartner(Partner partner, Mediator mediator) {
		// Registering this manager as the banner listener makes the mediator's callbacks arrive in
		// the onBannerAd methods above.
		MediatorFacade.setBannerListener(mediator, this);
	}

	@Override
	protected void clear() {
		// Runs only when bidding mediators exist; it frees their resources and drops their
		// in-progress flags for the current adType.
		if(biddingMediators!=null &&!biddingMediators.isEmpty()){
			LVDOAdUtil.clearMediatorResources(biddingMediators);
			MediationStateManager.clearAdRequestInProgress(biddingMediators,adType);
		}
	}
	

	/**
	 * Needs a winner. visiblePercent and source are only logged; the impression is sent as the
	 * "vi" track plus the winner's own impression event.
	 */
	void fireBannerImpression(int visiblePercent, String source) {
		if (winner == null) {
			ElmeliaLogger.w("BannerMediationManager", "fireBannerImpression() failed. mWinnerMediator is null");
			return;
		}
		LVDOAdUtil.fireImpressionOrClickTrack(winner, "vi");
		winner.fireMediatorImpressionEvent();
		ElmeliaLogger.d("BannerMediationManager", "Fire banner impression: " + visiblePercent + "% visible.  Source: " +
				source + " Winning partner: "+winner);
	}

	void setBannerAd(LVDOBannerAd ad) {
		this.bannerAd = ad;
	}

	void setListener(LVDOBannerAdListener l) {
		this.listener = l;
	}
}

/*
 * Runs banner mediation. loadBanner stores the caller's listener and hands the request to the
 * inherited loadWithSize, and prepareMediator registers this object as each mediator's banner
 * listener. Mediator callbacks clear the partner's in-progress flag in MediationStateManager for
 * the current adType, and they report fill or no-fill to the base class, which then calls
 * onWinnerSelected or handleNoFill. The winner's view is added to the LVDOBannerAd and the
 * listener is told. fireImpression later tracks that winner, and clear releases the mediators.
 */
package com.elmelia.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

class BannerMediationManager extends MediationManager
		implements
			MediationBannerListener {

	/**
	 * Receives the winning mediator's view; while it is null, onWinnerSelected does nothing.
	 */
	private LVDOBannerAd bannerAd = null;
	private LVDOBannerAdListener listener = null;

	@SuppressLint("NewApi")
	BannerMediationManager(Context context, LVDOBannerAd bannerAd) {
		super(context);
		this.bannerAd = bannerAd;
	}

	public void loadBanner(Context context, LVDOAdRequest request,
			LVDOAdSize size, String appKey, LVDOBannerAdListener listener) {

		if (size == LVDOAdSize.INVIEW_LEADERBOARD) {
			adType = "inview";
		} else if (size == LVDOAdSize.IAB_MRECT) {
			adType = "inviewp";
		} else {
			ElmeliaLogger.e("BannerMediationManager",
					"Ad size is not valid...");
		}

		adType = "inview";

		// Stored before loadWithSize so it is in place for any callback that the load leads to.
		this.listener = listener;
		this.loadWithSize(context, request, size, appKey);
	}

	@Override
	public void onBannerAdLoaded(Mediator mediator, View view) {
		// The in-progress flag is cleared here only for prefetch loads; for other loads it is
		// cleared in onWinnerSelected if this mediator wins.
		if (this.isPrefetch()) {
			MediationStateManager.setAdRequestInProgress(MediatorUtils
					.getPartnerName(mediator), this.adType, false);
		}
		this.onMediatorFilled(mediator);
		onMediatorLoaded(mediator, view);
	}

	@Override
	public void onBannerAdFailed(Mediator mediator, View view,
			LVDOConstants.LVDOErrorCode errorCode) {
		MediationStateManager.setAdRequestInProgress(MediatorUtils
				.getPartnerName(mediator), this.adType, false);
		this.onMediatorNoFill(mediator, errorCode);
		// After the no-fill is recorded with its error code, a failure still reports to
		// onMediatorLoaded, just as the success path does.
		onMediatorLoaded(mediator, view);
	}

	@Override
	public void onBannerAdClicked(Mediator mediator, View view) {
		ElmeliaLogger.d("medlogs", "Banner Clicked from : " + mediator);
		// report the click
		LVDOAdUtil.fireImpressionOrClickTrack(mediator,
				LVDOConstants.TrackingEvent.CLICK_IMPRESSION.getLabel());
		this.listener.onBannerAdClicked(view);
	}

	@Override
	public void onBannerAdClosed(Mediator mediator, View view) {
		MediationStateManager.setAdRequestInProgress(MediatorUtils
				.getPartnerName(mediator), this.adType, false);
		ElmeliaLogger.d("medlogs", "Banner Closed from : " + mediator);
		this.listener.onBannerAdClosed(view);
	}

	/*
	 * MediationManager overrides
	 */
	@Override
	protected void onWinnerSelected(Mediator mediator) {
		// Any exception here, including one thrown by the listener, becomes handleNoFill with
		// INTERNAL_ERROR.
		try {
			if (this.bannerAd != null) {
				this.bannerAd.addMediationView(mediator.getView());
				if (this.listener != null) {
					this.listener.onBannerAdLoaded(mediator.getView());
					ElmeliaLogger.i("BannerMediationManager",
							"onBannerAdLoaded " + mediator.getView());
				}
				MediationStateManager.setAdRequestInProgress(MediatorUtils
						.getPartnerName(mediator), this.adType, false);
			}
		} catch (Exception ex) {
			ElmeliaLogger.e("BannerMediationManager",
					"Could not loadAdForShow() ", ex);
			this.handleNoFill(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, mediator);
		}

	}

	@Override
	protected void handleNoFill(LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
		super.handleNoFill(errorCode, mediator);

		if (this.listener != null) {
			// The listener gets the winner's view when a winner exists, and null otherwise.
			View view = null;
			if (this.winner != null)
				view = this.winner.getView();

			this.listener.onBannerAdFailed(view, errorCode);
		}
	}

	@Override
	protected void prepareMediator(Partner partner, Mediator mediator) {
		MediatorListeners.setBannerListener(mediator, this);
	}

	protected void clear() {
		// Nothing is released or cleared when there are no mediators.
		if (this.mediators != null && !this.mediators.isEmpty()) {
			LVDOAdUtil.clearResources(this.mediators);
			MediationStateManager.clearAdRequestInProgress(this.mediators,
					this.adType);
		}
	}

	/**
	 * Only logs a warning when no winner has been chosen. Otherwise it records the impression
	 * against adType with the cap interval and limit, then fires view-impression tracking, then
	 * the winner's own impression event. percentVisible and source only go into the log.
	 */
	void fireImpression(int percentVisible, String source) {
		if (this.winner == null) {
			ElmeliaLogger
					.w("BannerMediationManager",
							"fireBannerImpression() failed. mWinnerMediator is null");
			return;
		}

		ChocolateInitializer.recordImpression(this.context,
				this.adType, this.capInterval, this.capLimit);
		LVDOAdUtil.fireImpressionOrClickTrack(this.winner,
				LVDOConstants.TrackingEvent.VIEW_IMPRESSION.getLabel());
		this.winner.fireMediatorImpressionEvent();
		ElmeliaLogger.d("BannerMediationManager", "Fire banner impression: "
				+ percentVisible + "% visible.  Source: " + source
				+ " Winning partner: " + this.winner);
	}

}

/*
 * Bridges preroll mediation to a JavaScript layer that loads the partner ads itself. loadAd
 * records the ad type, zone and listener before starting the base load. processConfig, once the
 * base has processed the placement, hands the collected partner names to the listener on the UI
 * thread. The JS side then reports each outcome by partner name, and the matching mediators are
 * fed to onMediatorResult. startMediator and reportError turn the final result into a winner name
 * or an error code for the listener.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Preroll mediation manager. requestFromPartner only collects the partner names for the JS side,
 * so partner results arrive only through onPartnerLoaded, onPartnerFailed and onPartnerClicked,
 * keyed by partner name.
 */
class CordovaPrerollManager extends BaseMediationManager {

	private CordovaPrerollAd prerollAd = null;
	private List<String> partnerNames = null;
	private CordovaPrerollAdListener listener = null;

	CordovaPrerollManager(Activity activity, CordovaPrerollAd ad) {
		super(activity);
		// The capacity is only a hint taken from the base's mediatorCount; the list grows as names
		// are added.
		partnerNames = new ArrayList<String>(mediatorCount);
		prerollAd = ad;
	}

	void loadAd(LVDOAdRequest request, Activity context, String zone, LVDOAdSize size, CordovaPrerollAdListener listener) {
		adType = "preroll";
		zoneId = zone;
		this.listener = listener;
		loadWithOptions(context, request, zone, size, "", null);
	}
	
	@Override
	protected void startMediator(Mediator mediator) {
		ElmeliaLogger.d("testlogs", "Cordova Preroll Ad Winner : " + mediator.mPartner.getPartnerName());
		LVDOAdUtil.fireImpressionOrClickTrack(mediator, "vi");
		// Marks the winner's request for this ad type as no longer in progress, before the
		// listener hears the winner's name.
		MediationStateManager.setAdRequestInProgress(mediator.mPartner.getPartnerName(), adType, false);
		if (listener != null) {
			listener.onPrerollAdWinnerSelected(mediator.mPartner.getPartnerName());
		}
	}

	@Override
	protected void reportError(LVDOConstants.LVDOErrorCode errorCode, final Mediator mediator) {
		super.reportError(errorCode, mediator);
		if (listener != null) {
			Log.d("MediationManager", "Cordova onPrerollAdFailed TIMEOUT");
			listener.onPrerollAdFailed(errorCode);
		}
		
	}

	@Override
	protected void requestFromPartner(Partner partner, final Mediator mediator) {
		partnerNames.add(partner.getPartnerName());
	}

	/**
	 * Once the candidates are known, the JS side is told which partners to load.
	 */
	@Override
	void processConfig(Placement config) {
		super.processConfig(config);
		LVDOAdUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no candidate names the listener gets no load callback at all. The listener
				// is read when the runnable runs, not when it is posted.
				if (listener != null && !partnerNames.isEmpty()) {
					listener.onPrerollAdLoaded(partnerNames);
				}
			}
		});
	}

	@Override
	protected void clear() {
		// Only bidding mediators are released; the listener and the collected names are kept.
		if (biddingMediators != null && biddingMediators.size() != 0) {
			LVDOAdUtil.clearMediatorResources(biddingMediators);
			MediationStateManager.clearAdRequestInProgress(biddingMediators, adType);
		}
	
	}

	
	/**
	 * The config (its candidate mediators) must have arrived before this is called. Names match
	 * case-insensitively, and every matching mediator is marked available. Response time is
	 * measured from startTime.
	 */
	public void onPartnerLoaded(String sdkName) {
		Log.d("MediationManager", "Cordova Preroll Ad Load : " + sdkName);
		String partnerName = null;
		// The loop does not stop at the first match, so every mediator with this name is updated.
		for (int i = 0; i < mediators.size(); i++) {
			Mediator mediator =	mediators.get(i);
			partnerName = mediator.mPartner.getPartnerName();
			Log.d("MediationManager", "111 : " + partnerName + " : 111 : " + sdkName);
			if(mediator.mPartner.getPartnerName().equalsIgnoreCase(sdkName)){
				
					mediator.setHasAd(true);
					responseTime = System.currentTimeMillis();
					// Response time is the time elapsed since the load started; for example,
					// startTime 1000 and now 1350 give 350 ms.
					mediator.setResponseTime(responseTime - startTime);
					mediator.setStatus(LVDOConstants.ResultCode.AD_AVAILABLE);
					// The availability tracking event is fired only while the auction is still
					// open; a late load still reaches onMediatorResult.
					if(!auctionDone)
						LVDOAdUtil.fireTrackingEvent(LVDOAdUtil.newTrackingEvent(mediator, LVDOConstants.ResultCode.AD_AVAILABLE));
					onMediatorResult(mediator, null, true);
				} 
		}

	}

	public void onPartnerFailed(String sdkName) {
		Log.d("MediationManager", "Cordova Preroll Ad Fail : " + sdkName);

		
		// The in-progress flag is cleared using the name exactly as the JS side sent it, even when
		// no mediator matches.
		MediationStateManager.setAdRequestInProgress(sdkName, adType, false);
		// The JS callback carries no reason, so every reported failure uses INTERNAL_ERROR.
		LVDOConstants.LVDOErrorCode errorCode =	LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
		String partnerName = null;
		for (int i = 0; i < mediators.size(); i++) {
			Mediator mediator =	mediators.get(i);
			partnerName = mediator.mPartner.getPartnerName();
			Log.d("MediationManager", "111 : " + partnerName + " : 111 : " + sdkName);
			if(mediator.mPartner.getPartnerName().equalsIgnoreCase(sdkName)){
					mediator.setHasAd(false);
					responseTime = System.currentTimeMillis();
					mediator.setResponseTime(responseTime - startTime);
					mediator.setStatus(LVDOConstants.ResultCode.RESPONSE_EMPTY);
					mediator.setErrorCode(errorCode);
					onMediatorResult(mediator, null, false);
			}
		}
	}

	public void onPartnerClicked(String sdkName) {
		Log.d("MediationManager", "Cordova Preroll Ad Click : " + sdkName);
		String partnerName = null;
		for (int i = 0; i < mediators.size(); i++) {
			Mediator mediator =	mediators.get(i);
			partnerName = mediator.mPartner.getPartnerName();
			Log.d("MediationManager", "111 : " + partnerName + " : 111 : " + sdkName);
			if(mediator.mPartner.getPartnerName().equalsIgnoreCase(sdkName)){
				// A click only fires the click tracker for each matching mediator; no listener
				// callback is made.
				LVDOAdUtil.fireImpressionOrClickTrack(mediator, "cl");
			}
		}
	}


}

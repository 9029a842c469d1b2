/*
 * Adapts one ad partner to the mediation layer by turning each ad request into a VAST fetch and
 * handing the result to the right player and listener. Banner, native and pushdown requests all
 * run through showBannerVast, which reuses a cached banner view made with the same Context or else
 * builds a URL and loads a new VastBannerView. Interstitial and rewarded requests share
 * loadVastAd, which fetches on a VastAdFetcherTask, applies the parsed price and priority to the
 * partner, and builds an InterstitialAd that the show methods later display. Preroll loading picks
 * a VPAID player or a media player from the parsed ad, and showPreRollAd must come after that load
 * has finished. The user agent is cached in a static field shared by every instance, and clear
 * tears down whichever players exist.
 */
package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import com.elmelia.ads.mediation.LVDOConstants.LVDOErrorCode;

class ElmeliaAdMediator extends Mediator implements VisibilityListener,
		VpaidPlayerView.VpaidStateListener {

	/**
	 * Set either from the banner cache or from a fresh load; isAdReadyToShow and clear both
	 * consult it.
	 */
	private VastBannerView bannerAd;
	/**
	 * Assigned only inside the fetch callback, so it stays null until an interstitial or rewarded
	 * ad has been parsed.
	 */
	private InterstitialAd vastPlayer;
	/**
	 * Static, so the first call to getUserAgent creates a WebView and later calls from any
	 * instance reuse the string.
	 */
	private static String cachedUserAgent;
	MVDOMediaPlayer mediaPlayer;
	/**
	 * Kept from the preroll load so showPreRollAd knows which of the two players below was built.
	 */
	MVDOVastXmlParser vastParser;
	VpaidPlayerView vpaidPlayer;

	ElmeliaAdMediator(Partner partner, Context context) {
		super(partner, context);
		ElmeliaLogger.d("medlogs", "" + partner.getPartnerName()
				+ " has been initialized");
	}

	/*
	 * Show Banner Vast ad
	 */
	private void showBannerVast() {

		ElmeliaLogger.d("ElmeliaMediator", "showAdVast");
		// An insecure partner URL fails at once with SECURITY_ERROR, before any cache lookup,
		// network call or view creation.
		if (!mPartner.isAdURLSecure()) {
			if (mBannerListener != null) {
				mBannerListener.onBannerAdFailed(this, null,
						LVDOErrorCode.SECURITY_ERROR);
			}
			return;
		}

		// The user agent is set before the URL is built because buildUrl receives the same request
		// object.
		if (mLvdoAdRequest != null) {
			mLvdoAdRequest.setUserAgent(this.getUserAgent());
		}

		try {
			// The cache is keyed by partner name, so all ad units of one partner share an entry.
			View cachedView = LVDOBannerPartnerHelper.get(mPartner
					.getPartnerName());

			if (cachedView != null) {
				// A cached view is reused only when it was created with this same Context;
				// otherwise it is evicted and a fresh view is loaded below.
				if (cachedView.getContext() != null
						&& cachedView.getContext().equals(mContext)) {
					ElmeliaLogger
							.d("ElmeliaMediator",
									"BannerCache. found banner view in cache: "
											+ cachedView
											+ " for key: "
											+ mPartner.getPartnerName());

					// The cast assumes every view cached under this partner key is a
					// VastBannerView; a different type throws and falls into the catch below.
					this.bannerAd = (VastBannerView) cachedView;

					if (mBannerListener != null) {
						mBannerListener.onBannerAdLoaded(this, bannerAd);
						ElmeliaLogger.d("ElmeliaMediator",
								"banner onAdLoaded()");
					}

					return;
				} else {
					ElmeliaLogger
							.w(
									"ElmeliaMediator",
									"BannerCache. found banner view in cache, but different original context.  view context: "
											+ cachedView.getContext()
											+ " current: " + mContext
											+ " for key: "
											+ mPartner.getPartnerName());

					LVDOBannerPartnerHelper.remove(mPartner.getPartnerName());
				}
			}
		} catch (Throwable cacheError) {
			// A cache failure is only logged; control falls through to a normal load instead of
			// reporting an error.
			ElmeliaLogger.e("ElmeliaMediator", "cached native ad failed: "
					+ cacheError);
		}

		try {
			String finalUrl = UrlBuilder.buildUrl(mPartner.getAdURLSecure(),
					mAdUnitID, mContext, "inview", this.buildTargetParams(mLvdoAdRequest),
					mLvdoAdRequest, mLvdoAdSize);

			ElmeliaLogger.d("ElmeliaMediator", "CHOC AD URL = " + finalUrl);

			// A Context that is not an Activity makes this cast throw, which the catch reports as
			// INTERNAL_ERROR.
			bannerAd = new VastBannerView((Activity) mContext, mLvdoAdSize);
			bannerAd.loadVast(finalUrl, new NativeAdListener(this, mPartner,
					mBannerListener), this);

		} catch (Throwable t) {
			if (mBannerListener != null) {
				mBannerListener.onBannerAdFailed(this, null,
						LVDOErrorCode.INTERNAL_ERROR);
			}

			ElmeliaLogger.e("ElmeliaMediator", "failed: ", t);
		}
	}

	/**
	 * isNativeAd is not read, so native, banner and pushdown requests all take the same VAST
	 * banner path.
	 */
	private void showBanner(boolean isNativeAd) {
		showBannerVast();
	}

	/**
	 * Lazily fills the static cache; only the first call pays for constructing a WebView.
	 */
	private String getUserAgent() {
		if (cachedUserAgent != null) {
			return cachedUserAgent;
		} else {
			cachedUserAgent = new WebView(mContext).getSettings()
					.getUserAgentString();

			return cachedUserAgent;
		}
	}

	/**
	 * isRewarded selects the failure listener, the ad type sent in the URL ("rewardvideo" or
	 * "interstitial") and the InterstitialAd mode. The listeners are called without null checks,
	 * so the matching one must already be set.
	 */
	private void loadVastAd(final boolean isRewarded) {
		// Return if Ad Url fetched is not secure.

		if (!mPartner.isAdURLSecure()) {
			if (isRewarded) {
				mMediationRewardVideoListener.onRewardedVideoFailed(this, null,
						LVDOErrorCode.SECURITY_ERROR);
			} else {
				mInterstitialListener.onInterstitialFailed(this, null,
						LVDOErrorCode.SECURITY_ERROR);
			}

			return;
		}

		if (mLvdoAdRequest != null) {
			mLvdoAdRequest.setUserAgent(this.getUserAgent());
		}

		// InterstitialAd needs an Activity, so a non-Activity context is rejected here before any
		// network work starts.
		if (!(mContext instanceof Activity)) {
			if (isRewarded) {
				mMediationRewardVideoListener.onRewardedVideoFailed(this, null,
						LVDOErrorCode.INTERNAL_ERROR);
			} else {
				mInterstitialListener.onInterstitialFailed(this, null,
						LVDOErrorCode.INTERNAL_ERROR);
			}

			return;
		}

		// Build the ad URL.
		String finalUrl = UrlBuilder.buildUrl(mPartner.getAdURLSecure(),
				mAdUnitID, mContext, isRewarded ? "rewardvideo" : "interstitial",
				this.buildTargetParams(mLvdoAdRequest), mLvdoAdRequest, mLvdoAdSize);

		ElmeliaLogger.d("ElmeliaMediator", "CHOC AD URL = " + finalUrl);

		// The fetch runs asynchronously; success or failure comes back only through one of the two
		// callback methods below.
		final AsyncTask task = new VastAdFetcherTask(mContext,
				new VastAdFetcherTask.FetchCallback() {

					@Override
					public void onAdParsed(MVDOVastXmlParser parser) {
						try {

							// Price and priority reach the partner before the player is built, so
							// they stay recorded even if building the player then fails.
							onPrice(parser.getPrice());
							onPriorityLevel(parser.getPriorityLevel());

							vastPlayer = new InterstitialAd((Activity) mContext, isRewarded);

							MediationAdListener requestListener;
							if (isRewarded) {
								requestListener = new MediationAdListener(ElmeliaAdMediator.this, mPartner,
										mMediationRewardVideoListener);
							} else {
								requestListener = new MediationAdListener(ElmeliaAdMediator.this, mPartner,
										mInterstitialListener);
							}

							vastPlayer.setListener(requestListener);
							vastPlayer.onVastLoaded(parser);
						} catch (Throwable t) {
							ElmeliaLogger.e("ElmeliaMediator", "failed:", t);

							if (isRewarded) {
								mMediationRewardVideoListener.onRewardedVideoFailed(ElmeliaAdMediator.this, null,
										LVDOErrorCode.INTERNAL_ERROR);
							} else {
								mInterstitialListener.onInterstitialFailed(ElmeliaAdMediator.this, null,
										LVDOErrorCode.INTERNAL_ERROR);
							}
						}
					}

					@Override
					public void onError(LVDOErrorCode error) {
						// Fetch errors are passed on with the task's own error code rather than
						// being remapped.
						if (isRewarded) {
							mMediationRewardVideoListener.onRewardedVideoFailed(ElmeliaAdMediator.this, null, error);
						} else {
							mInterstitialListener.onInterstitialFailed(ElmeliaAdMediator.this, null, error);
						}
					}
				});

		// While ChocolateInitializer.testAdsEnabled is set, the task receives a fixed marker string
		// instead of the built URL.
		task.execute(new String[] { (ChocolateInitializer.testAdsEnabled) ? "test vast"
						: finalUrl });
	}

	/**
	 * Returns an empty string unless the request exists and its COPPA setting equals "false"
	 * ignoring case; a setting of "true", any other value or a null request sends no targeting
	 * parameters.
	 */
	private String buildTargetParams(LVDOAdRequest request){
		String finalTargetParam = "";

		if (mLvdoAdRequest != null
				&& mLvdoAdRequest.getCOPPAConfig().equalsIgnoreCase("false")) {
			finalTargetParam = LVDOAdUtil.getStringFinalTargetParams(request, mContext);
		}

		return finalTargetParam;
	}

	@Override
	protected void clear() {
		// Each existing player is torn down independently, so clearing works whichever ad types
		// were loaded.
		if (vastPlayer != null) {
			vastPlayer.close();
		}

		if (bannerAd != null) {
			bannerAd.destroyView();
		}

		if (mediaPlayer != null) {
			mediaPlayer.removeAllViews();
		}
	}

	@Override
	protected void resume() {
		// Do nothing.
	}

	@Override
	protected void pause() {
		// Do nothing.
	}

	@Override
	protected void showBannerAd() {
		showBanner(false);
	}

	@Override
	protected void showNativeAd() {
		showBanner(true);
	}

	@Override
	protected void loadInterstitialAd() {
		loadVastAd(false);
	}

	@Override
	protected void showInterstitialAd() {
		// Depends on a completed load, since vastPlayer is only set once a parsed ad has arrived.
		vastPlayer.show();
	}

	@Override
	protected void showPushdownAd() {
		showBanner(false);
	}

	@Override
	public void onVPAIDAdStateChanged(SessionStateHolder.SessionState sessionState) {
		// Cancelled, completed and error states all report completion to the preroll listener, the
		// in-progress state reports the ad as shown, and every other state is ignored.
		switch (sessionState) {
		case cancelled:
		case completed:
		case error:
			if (mPrerollVideoListener != null){
                mPrerollVideoListener.onPrerollAdCompleted(ElmeliaAdMediator.this, vpaidPlayer);
            }
			break;
		case ad_session_in_progress:
			if (mPrerollVideoListener != null){
                mPrerollVideoListener.onPrerollAdShown(ElmeliaAdMediator.this, vpaidPlayer);
            }
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadPreRollAd() {

		if (mLvdoAdRequest != null) {
			mLvdoAdRequest.setUserAgent(this.getUserAgent());
		}

		String finalUrl = UrlBuilder.buildUrl(mPartner.getAdURLSecure(),
				mAdUnitID, mContext, "preroll", this.buildTargetParams(mLvdoAdRequest),
				mLvdoAdRequest, mLvdoAdSize);

		final AsyncTask task = new VastAdFetcherTask(mContext,
				new VastAdFetcherTask.FetchCallback() {
					@Override
					public void onAdParsed(MVDOVastXmlParser parser) {

						vastParser = parser;
						// hasVpaid selects a VpaidPlayerView fed the parser's extraText, or else
						// an MVDOMediaPlayer given the whole parser.
						if (vastParser.hasVpaid) {
							vpaidPlayer = new VpaidPlayerView(mContext);
							vpaidPlayer.setListeners(
									ElmeliaAdMediator.this, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mPrerollVideoListener != null) {
												mPrerollVideoListener.onPrerollAdClicked(
														ElmeliaAdMediator.this,
														vpaidPlayer);
											}
										}
									});
							// The VPAID player is set to autoplay with no controls and sound off.
							vpaidPlayer.setAutoPlay(true);
							vpaidPlayer.setControlsEnabled(false);
							vpaidPlayer.setAudioEnabled(false);
							vpaidPlayer.setAdData(vastParser.extraText);

							if (mPrerollVideoListener != null){
								mPrerollVideoListener.onPrerollAdLoaded(
										ElmeliaAdMediator.this,
										vpaidPlayer);
							}

						} else {
							// playMedia receives the parsed ad here, but playback itself begins
							// only when showPreRollAd calls startPlayback.
							mediaPlayer = new MVDOMediaPlayer(mContext, "preroll");
							ElmeliaPrerollAdListener adListener = new ElmeliaPrerollAdListener(
									ElmeliaAdMediator.this, mPartner,
									mPrerollVideoListener);
							mediaPlayer.setPrerollListener(adListener);
							// The mediator registers itself to receive the media player's
							// visibility changes.
							mediaPlayer.setVisibilityListener(ElmeliaAdMediator.this);
							mediaPlayer.playMedia(parser);

							if (mPrerollVideoListener != null){
								mPrerollVideoListener.onPrerollAdLoaded(
										ElmeliaAdMediator.this,
										mediaPlayer);
							}
						}
					}

					@Override
					public void onError(LVDOErrorCode error) {
						if (mPrerollVideoListener != null){
							mPrerollVideoListener.onPrerollAdFailed(
									ElmeliaAdMediator.this,
									null, error);
						}
					}
				});

		task.execute(new String[] { (ChocolateInitializer.testAdsEnabled) ? "test vast vpaid"
				: finalUrl });
	}

	@Override
	protected void showPreRollAd(PreRollVideoAd preRollAd) {
		// Requires the preroll load to have finished.
		if (vastParser.hasVpaid) {
			// The same player built during the load is attached to the caller's container and then
			// started.
			preRollAd.addView(vpaidPlayer);
			vpaidPlayer.start();
		} else {
			preRollAd.addView(mediaPlayer);
			mediaPlayer.startPlayback();
		}
	}

	@Override
	protected void loadRewardedAd() {
		loadVastAd(true);
	}

	@Override
	protected void showRewardedAd() {
		vastPlayer.show();
	}

	@Override
	public void onPriorityLevel(int percent) {
		ElmeliaLogger.v("ElmeliaMediator", "Priority In ElmeliaMediator : "
				+ percent);
		// Only a positive value updates the partner; zero or a negative value leaves the existing
		// priority in place.
		if (percent > 0) {
			mPartner.setPriority(percent);
		}

	}

	@Override
	public void onPrice(float fraction) {

		// Yield is the price scaled by efficiency when efficiency is not negative: price 2.0 with
		// efficiency 0.5 stores "1.0", while negative efficiency stores "2.0" unchanged. A
		// negative price stores nothing.
		float efficiency = mPartner.getEfficiency();
		ElmeliaLogger.v("ElmeliaMediator", "CPM : " + fraction + "EFF : "
				+ efficiency);
		if (fraction >= 0) {
			fraction = (efficiency >= 0) ? fraction * efficiency : fraction;

			ElmeliaLogger.v("ElmeliaMediator",
					"Final Yield Value In ElmeliaMediator  : " + fraction);

			mPartner.setYield("" + fraction);
		}

	}

	@Override
	protected boolean isGDPRReady() {
		return true;
	}

	@Override
	protected boolean isAdReadyToShow() {
		// A loaded interstitial or rewarded player takes precedence over a banner when both exist.
		if (vastPlayer != null) {
			return vastPlayer.isReady();
		} else if (bannerAd != null) {
			return bannerAd.isAdLoaded();
		} else {
			return super.isAdReadyToShow();
		}
	}

	@Override
	protected boolean isConcurrentRequestAllowed(String adType) {
		// Only "inview" requests are always allowed to run concurrently; every other type defers
		// to the base class.
		if (adType.equals("inview")) {
			return true;
		}

		return super.isConcurrentRequestAllowed(adType);
	}
}

/*
 * Adapts the Google Mobile Ads SDK to the mediation framework for banner (also used for native),
 * interstitial, rewarded video and VAST preroll requests. Each load method builds an SDK object,
 * attaches a listener that turns SDK callbacks into calls on the matching mediation listener, and
 * sends an AdRequest; the show methods act only once the SDK reports the ad loaded. The static
 * init flags are shared by all instances, so init or the first load of a format marks MobileAds as
 * initialized for that format. The child-directed setting read in the constructor shapes every
 * AdRequest and the preroll tag URL.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import com.elmelia.ads.mediation.Chocolate;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.ElmeliaPrerollAdListener;
import com.elmelia.ads.mediation.LVDOAdUtil;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationStateManager;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;
import com.elmelia.ads.mediation.PreRollVideoAd;

import java.util.List;

public class GoogleMediator extends Mediator {

	private static final String TAG = "GoogleMediator";
	private InterstitialAd mInterstitialAd;
	/**
	 * Latches the first interstitial click, because the SDK may call both onAdLeftApplication and
	 * onAdClicked for one tap; it is never reset here, so each instance reports at most one click.
	 */
	private boolean isInterstitialClicked;
	private boolean isBannerClicked;
	/**
	 * Static, so one instance's load or init spares later instances a repeat MobileAds.initialize
	 * for rewarded video.
	 */
	private static boolean isRewardedInitialized;
	private static boolean isInterstitialInitialized;
	private static boolean isBannerInitialized;
	/**
	 * Null means no child-directed tag is sent; "True" in any case means child-directed, and any
	 * other value sends an explicit false.
	 */
	private String childTargeted;
	private static final String TRUE = "True";
	private AdView bannerAdView;
	private GoogleVideoController mVideoController;
	private RewardedVideoAd mRewardedVideoAd;
	private String FAKE_REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private boolean DO_FAKE_REWARDED = false;
	/**
	 * Holds the last non-null reward from onRewarded; the shown code only logs it.
	 */
	private RewardItem rewardItem;
	/**
	 * Makes sure onRewardedVideoCompleted reaches the mediation listener at most once per
	 * instance.
	 */
	private boolean isRewarded;
	public GoogleMediator(Partner partner, Context context) {
		super(partner, context);
		ElmeliaLogger.d(TAG, "[new instantiation] GoogleMediator(parter, context)");
		// The COPPA value is read only here, so changes to the request after construction are not
		// seen.
		if (mLvdoAdRequest != null && mLvdoAdRequest.getCOPPAConfig() != null) {
			childTargeted = mLvdoAdRequest.getCOPPAConfig();
		}
	}

	@Override
	protected void clear() {
	}

	@Override
	protected void resume() {
		// Each target has its own try/catch, so a failure resuming the rewarded ad still lets the
		// banner resume.
		if (mRewardedVideoAd != null) {
			try {
				mRewardedVideoAd.resume(mContext);
			} catch (Exception e) {
				ElmeliaLogger.e(TAG, "google rewarded resume failed: " + e);
			}
		}

		if (bannerAdView != null) {
			try {
				bannerAdView.resume();
			} catch (Exception e) {
				ElmeliaLogger.e(TAG, "google banner resume failed: " + e);
			}
		}

	}

	@Override
	protected void pause() {
		// Mirrors resume(): rewarded first, then banner, each guarded separately.
		if (mRewardedVideoAd != null) {
			try {
				mRewardedVideoAd.pause(mContext);
			} catch (Exception e) {
				ElmeliaLogger.e(TAG, "google rewarded pause failed: " + e);
			}
		}

		if (bannerAdView != null) {
			try {
				bannerAdView.pause();
			} catch (Exception e) {
				ElmeliaLogger.e(TAG, "google banner pause failed: " + e);
			}
		}
	}

	@Override
	protected void showBannerAd() {
		// Runs initialize only on the first banner load in the process unless init() has already
		// set the flag.
		if (!isBannerInitialized) {
			MobileAds.initialize(mContext, mPartner.getAdUnitId());
			isBannerInitialized = true;
		}
		// A new AdView is made on every call and replaces the field, so pause and resume reach
		// only the latest banner.
		bannerAdView = new AdView(mContext);
		bannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		bannerAdView.setAdUnitId(mPartner.getAdUnitId());
		// Starts any video creative muted.
		bannerAdView.getVideoController().mute(true);

		AdListener adListener = new AdListener() {
			public void onAdClosed() {
				if (mBannerListener != null) {
					mBannerListener.onBannerAdClosed(GoogleMediator.this, bannerAdView);
					ElmeliaLogger.d(TAG, "banner onAdClosed()");
				}
			}

			public void onAdFailedToLoad(int errorCode) {
				if (mBannerListener != null) {
					mBannerListener.onBannerAdFailed(GoogleMediator.this,
							bannerAdView,
							GoogleMediatorHelper.errorCodeFrom(errorCode));
					ElmeliaLogger.d(TAG, "banner onAdFailedToLoad()");
				}
			}

			public void onAdLeftApplication() {
				ElmeliaLogger.d(TAG, "banner onAdLeftApplication()");
				if (mBannerListener != null) {
					// Shares the click latch with onAdClicked so one tap yields one
					// onBannerAdClicked.
					if (!isBannerClicked) {
						isBannerClicked = true;
						mBannerListener.onBannerAdClicked(GoogleMediator.this,bannerAdView);
					}
				}
			}

			public void onAdOpened() {
				ElmeliaLogger.d(TAG, "banner onAdOpened()");
			}

			public void onAdLoaded() {
				if (mBannerListener != null) {
					mBannerListener.onBannerAdLoaded(GoogleMediator.this,bannerAdView);
					ElmeliaLogger.d(TAG, "banner onAdLoaded()");
				}
			}

			public void onAdClicked() {
				if (mBannerListener != null) {
					if (!isBannerClicked) {
						isBannerClicked = true;
						mBannerListener.onBannerAdClicked(GoogleMediator.this,bannerAdView);
						ElmeliaLogger.d(TAG, "banner onAdClicked()");
					}
				}
			}

            public void onAdImpression() {
                ElmeliaLogger.d(TAG, "banner onAdImpression()");
			}
		};
		bannerAdView.setAdListener(adListener);
		AdRequest.Builder builder = new AdRequest.Builder();
		// Only the first entry of the test device collection is added; any others are ignored.
		if (mLvdoAdRequest != null	&& mLvdoAdRequest.getTestDevices() != null && !mLvdoAdRequest.getTestDevices().isEmpty()) {
			builder = builder.addTestDevice(mLvdoAdRequest.getTestDevices().iterator().next());
		}
		if (childTargeted != null) {
			builder = builder.tagForChildDirectedTreatment(childTargeted.equalsIgnoreCase(TRUE));
		}
		bannerAdView.loadAd(builder.build());
	}

	@Override
	protected void showNativeAd() {
		// Native requests have no path of their own and load a medium-rectangle banner instead.
		ElmeliaLogger.d(TAG, "showNativeAd() AD Id : " + mPartner.getAdUnitId());
		showBannerAd();
	}

	@Override
	protected void loadInterstitialAd() {
		if (!isInterstitialInitialized) {
			MobileAds.initialize(mContext, mPartner.getAdUnitId());
			isInterstitialInitialized = true;
		}
		// Replaces any earlier interstitial; the listener reads the field, so callbacks from an
		// older ad would report the newest object.
		mInterstitialAd = new InterstitialAd(mContext);
		mInterstitialAd.setAdUnitId(mPartner.getAdUnitId());
		mInterstitialAd.setImmersiveMode(true);
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdClosed() {
				ElmeliaLogger.i(TAG, "[interstitial] onAdClosed()");
				if (mInterstitialListener != null) mInterstitialListener.onInterstitialDismissed(GoogleMediator.this, mInterstitialAd);
			}

			public void onAdFailedToLoad(int errorCode) {
				ElmeliaLogger.i(TAG, "[interstitial] onAdFailedToLoad()");
				// Every load failure maps to INTERNAL_ERROR whatever the SDK code, unlike banner
				// and rewarded failures, which go through GoogleMediatorHelper.errorCodeFrom.
				if (mInterstitialListener != null) mInterstitialListener.onInterstitialFailed(GoogleMediator.this,mInterstitialAd, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
			}

			public void onAdLeftApplication() {
				ElmeliaLogger.i(TAG, "[interstitial] onAdLeftApplication()");
				if (mInterstitialListener != null) {
					if (!isInterstitialClicked) {
						isInterstitialClicked = true;
						mInterstitialListener.onInterstitialClicked(GoogleMediator.this, mInterstitialAd);
					}
				}
			}

			public void onAdOpened() {
				ElmeliaLogger.i(TAG, "[interstitial] onAdOpened()");
				if (mInterstitialListener != null) mInterstitialListener.onInterstitialShown(GoogleMediator.this, mInterstitialAd);
			}

			public void onAdLoaded() {
				ElmeliaLogger.i(TAG, "[interstitial] onAdLoaded()");
				if (mInterstitialListener != null) mInterstitialListener.onInterstitialLoaded(GoogleMediator.this, mInterstitialAd);
			}

			public void onAdClicked() {
				ElmeliaLogger.i(TAG, "[interstitial] onAdClicked()");
				if (mInterstitialListener != null) {
				   if (!isInterstitialClicked) {
					        isInterstitialClicked = true;
							mInterstitialListener.onInterstitialClicked(GoogleMediator.this, mInterstitialAd);
					}
				}
			}

            public void onAdImpression() {
                ElmeliaLogger.i(TAG, "[interstitial] onAdImpression()");
            }
        });
		mInterstitialAd.loadAd(getAdRequest());
	}

	@Override
	protected void showInterstitialAd() {
		// If the ad is missing or not yet loaded this returns quietly and no listener is told.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded())
			mInterstitialAd.show();
	}

	@Override
	protected void showPushdownAd() {
	}

	@Override
	protected void loadPreRollAd() {
		// Only the secure tag URL is used; without one the request fails at once with
		// SECURITY_ERROR.
		if (mPartner.isAdURLSecure()) {
			ElmeliaLogger.v(TAG, "Preroll Google AD URL..." + mPartner.getAdURLSecure());
			String finalAdUrl = mPartner.getAdURLSecure();
			if (childTargeted != null) {
				int targeted = 0;
				if (childTargeted.equalsIgnoreCase(TRUE)) {
					targeted = 1;
				}
				// Adds the child-directed flag as a query parameter, e.g. "TRUE" gives "&tfcd=1"
				// and "false" gives "&tfcd=0".
				finalAdUrl = finalAdUrl + "&tfcd=" + targeted;
			}
			ElmeliaLogger.v(TAG, "Preroll Google AD URL child Targeted..." + finalAdUrl);
			final String vastAdTagUrl = finalAdUrl;
			// The controller is a view, so it is built on the main looper; until that runnable
			// runs mVideoController is null, and showPreRollAd in that window reports
			// INTERNAL_ERROR.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mVideoController = new GoogleVideoController(mContext, vastAdTagUrl);
					// Routes controller events to mPrerollVideoListener through the shared preroll
					// listener.
					ElmeliaPrerollAdListener adListener = new ElmeliaPrerollAdListener(GoogleMediator.this, mPartner, mPrerollVideoListener);
					mVideoController.setAdListener(adListener);
				}
			});
		} else {
			mPrerollVideoListener.onPrerollAdFailed(GoogleMediator.this, getView(), LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
		}
	}

	@Override
	protected void showPreRollAd(PreRollVideoAd view) {
		if (view != null) {
			// Empties the container first so only this controller's view is shown.
			view.removeAllViews();
			if (mVideoController != null) {
				view.addView(mVideoController);
				mVideoController.startToPlayAd();
			} else {
				ElmeliaLogger.v(TAG, "Google Video Controller is not available to play ad...");
				mPrerollVideoListener.onPrerollAdFailed(GoogleMediator.this, getView(), LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
			}
		}
	}

	@Override
	protected void loadRewardedAd() {
		ElmeliaLogger.i(TAG, "loadRewardedAd()");
		if (!isRewardedInitialized) {
			// The flag picks which ad unit id is used both for initialize and for loadAd below.
			MobileAds.initialize(mContext, DO_FAKE_REWARDED ? FAKE_REWARDED_AD_UNIT_ID : mPartner.getAdUnitId());
			isRewardedInitialized = true;
		}
		// The SDK hands back one rewarded instance per process, the same one nativePrefetch loads,
		// so a prefetched ad may already be waiting here.
		mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
		// A user id is set only when Chocolate supplies a non-empty one.
		if (!TextUtils.isEmpty(Chocolate.getUserId(mContext))) {
			mRewardedVideoAd.setUserId(Chocolate.getUserId(mContext));
		}
		mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdOpened() {
				ElmeliaLogger.i(TAG, "onRewardedVideoAdOpened()");
				if (mMediationRewardVideoListener != null) {
					mMediationRewardVideoListener.onRewardedVideoShown(GoogleMediator.this, mRewardedVideoAd);
				}
			}

			@Override
			public void onRewardedVideoStarted() {
				ElmeliaLogger.i(TAG, "onRewardedVideoStarted()");
			}

			@Override
			public void onRewardedVideoAdClosed() {
				ElmeliaLogger.i(TAG, "onRewardedVideoAdClosed()");

				if (mMediationRewardVideoListener != null) {
					mMediationRewardVideoListener.onRewardedVideoDismissed(GoogleMediator.this, mRewardedVideoAd);
				}

				// The instance is destroyed and the field cleared after close, so showRewardedAd
				// and isReady skip it until the next loadRewardedAd fetches it again.
				if (mRewardedVideoAd != null) {
					try {
						mRewardedVideoAd.destroy(mContext);
						mRewardedVideoAd = null;
						ElmeliaLogger.d(TAG, "onRewardedVideoAdClosed Rewarded Ad Destroyed");
					} catch (Exception e) {
						ElmeliaLogger.e(TAG, "onRewardedVideoAdClosed destroy failed: ", e);
					}
				}
			}

			@Override
			public void onRewarded(RewardItem rewardItem) {
				ElmeliaLogger.i(TAG,	"onRewarded() isRewarded: " + isRewarded
						+ " rewardItem: " + rewardItem + " mMediationRewardVideoListener: " + mMediationRewardVideoListener);
				if (rewardItem != null) {
					// Keeps the SDK's reward for logging only; a null one leaves the old value.
					GoogleMediator.this.rewardItem = rewardItem;
				}

				if (mMediationRewardVideoListener != null && !isRewarded) {
					isRewarded = true;
					// The completion callback gets null, not the RewardItem.
					mMediationRewardVideoListener.onRewardedVideoCompleted(GoogleMediator.this, null);
				}
			}

			@Override
			public void onRewardedVideoCompleted() {
				ElmeliaLogger.i(TAG, "onRewardedVideoCompleted() isRewarded: " + isRewarded + " rewardItem: " + rewardItem);
			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
				ElmeliaLogger.i(TAG, "onRewardedVideoAdLeftApplication()");
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode) {
				ElmeliaLogger.i(TAG, "onRewardedVideoAdFailedToLoad() " + errorCode);
				if (mMediationRewardVideoListener != null) {
					mMediationRewardVideoListener.onRewardedVideoFailed(GoogleMediator.this,mRewardedVideoAd, GoogleMediatorHelper.errorCodeFrom(errorCode));
				}
			}

			@Override
			public void onRewardedVideoAdLoaded() {
				ElmeliaLogger.i(TAG, "onRewardedVideoAdLoaded()");
				if (mMediationRewardVideoListener != null) {
					mMediationRewardVideoListener.onRewardedVideoLoaded(GoogleMediator.this, mRewardedVideoAd);
				}
			}
		});

		// When a prefetch has already filled the shared instance, the loaded callback fires now
		// and no new request is sent.
		if (mRewardedVideoAd.isLoaded()) {
			ElmeliaLogger.d(TAG,	"loadRewardedAd() native ad already loaded; use it.");
			if (mMediationRewardVideoListener != null) {
				mMediationRewardVideoListener.onRewardedVideoLoaded(GoogleMediator.this, mRewardedVideoAd);
			}
		} else {
			mRewardedVideoAd.loadAd(DO_FAKE_REWARDED ? FAKE_REWARDED_AD_UNIT_ID : mPartner.getAdUnitId(), getAdRequest());
		}
	}

	private AdRequest getAdRequest() {
		// Applies the same child-directed rule as the banner builder but adds no test devices.
		if (childTargeted != null) {
			if (childTargeted.equalsIgnoreCase(TRUE))
				return new AdRequest.Builder().tagForChildDirectedTreatment(true).build();
			else
				return new AdRequest.Builder().tagForChildDirectedTreatment(false).build();
		} else {
			return new AdRequest.Builder().build();
		}
	}


	@Override
	protected void showRewardedAd() {
		if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
			ElmeliaLogger.i(TAG, " showRewardedAd()");
			mRewardedVideoAd.show();
		}

	}

	/**
	 * The interstitial takes precedence: if that field is set, its loaded state decides even when
	 * a rewarded ad is ready; with neither set the base class answers.
	 */
	private boolean isReady() {
		if (mInterstitialAd != null)
			return mInterstitialAd.isLoaded();
		else if (mRewardedVideoAd != null)
			return mRewardedVideoAd.isLoaded();
		else
			return super.isAdReadyToShow();
	}

	@Override
	protected boolean isAdReadyToShow() {
		boolean isReady = isReady();
		ElmeliaLogger.i(TAG, "getIsAdReadyToShow() " + isReady);
		return isReady;
	}

	@Override
	protected boolean isConcurrentRequestAllowed(String adType) {
		// Rewarded video allows concurrent requests only when this is not a prefetch; every other
		// type always allows them.
		if (adType.equals("rewardvideo")) {
			if (isPrefetch()) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	@Override
	protected void init(Context context, List<Partner> partners) {
		if (partners == null || partners.isEmpty())
			return;

		// Each partner type initializes MobileAds with its own ad unit id even if the flag is
		// already set; unknown types are only logged.
		for (int i = 0; i < partners.size(); i++) {
			Partner partner = partners.get(i);
			if (partner.getType().equals("rewardvideo")) {
				MobileAds.initialize(context, (DO_FAKE_REWARDED ? FAKE_REWARDED_AD_UNIT_ID : partner.getAdUnitId()));
				isRewardedInitialized = true;
			} else if (partner.getType().equals("interstitial")) {
				MobileAds.initialize(context, partner.getAdUnitId());
				isInterstitialInitialized = true;
			} else if (partner.getType().equals("inview")) {
				MobileAds.initialize(context, partner.getAdUnitId());
				isBannerInitialized = true;
			}
			ElmeliaLogger.d(TAG, "init " + partner.getPartnerName() + " "
					+ partner.getType() + " " + " adUnitId: " + partner.getAdUnitId());
		}
	}

	@Override
	protected void nativePrefetch(final Context context,List<Partner> partners) {
		if (partners == null || partners.isEmpty()) {
			return;
		}
		for (final Partner partner : partners) {
			// Only rewarded video partners are prefetched; others are skipped.
			if (!partner.getType().equals("rewardvideo")) {
				continue;
			}

			if (MediationStateManager.isAdRequestInProgress(partner.getPartnerName(), partner.getType())) {
				ElmeliaLogger.i(TAG,	"nativePrefetch() rewarded video already in progress, don't disturb.");
				// Stops the whole loop, not just this partner, so no later partner is tried while
				// a rewarded request runs.
				break;
			}
			// The SDK load is posted to the UI thread, and the break below ends the loop, so at
			// most one rewarded partner is prefetched per call.
			LVDOAdUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!isRewardedInitialized) {
							MobileAds.initialize(context, DO_FAKE_REWARDED ? FAKE_REWARDED_AD_UNIT_ID : partner.getAdUnitId());
							isRewardedInitialized = true;
						}
						RewardedVideoAd adInstance = MobileAds.getRewardedVideoAdInstance(context);
						if (adInstance.isLoaded()) {
							ElmeliaLogger.i(TAG,	"nativePrefetch() rewarded video already loaded");
							return;
						}
						// A placeholder listener is attached for the prefetch; loadRewardedAd
						// later replaces it with the mediating listener on the same shared
						// instance.
						adInstance.setRewardedVideoAdListener(new GoogleFakeRewardedAdListener());
						adInstance.loadAd(DO_FAKE_REWARDED ? FAKE_REWARDED_AD_UNIT_ID : partner.getAdUnitId(), new AdRequest.Builder().build());
						ElmeliaLogger.i(TAG,	"nativePrefetch() rewarded video");
					} catch (Exception e) {
						ElmeliaLogger.e(TAG, "nativePrefetch failed: " + e);
					}
				}
			});
			break;
		}
	}

	@Override
	protected boolean isGDPRReady() {
		// Reports that GDPR handling is not ready for this partner.
		return false;
	}

}

package com.elmelia.ads.lightweight;

import android.content.Context;
import android.text.TextUtils;

import com.elmelia.ads.lightweight.LVDOConstants.LVDOErrorCode;
import com.elmelia.ads.lightweight.LVDOConstants.PARTNER;

import java.util.concurrent.TimeUnit;

import com.elmelia.ads.mediation.InitCallback;

/**
 * Interstitial Ad.
 */
public class LVDOInterstitialAd implements MediatorMarker {

	private Context context;
	private String adUnitId;
	private LVDOInterstitialListener listener;
	private InterstitialMediationManager mediationManager;

	private boolean shown;  // remember if already shown

	private long expiryTimeMillis;

	// singleton ad cache.  Prefetched ad.
	private static String prefetchedPartner;
	/**
	 * Static single slot shared by all instances, so at most one prefetched interstitial is held.
	 */
	private static LVDOInterstitialAd cachedAd;

	public LVDOInterstitialAd(Context context, String adUnitId, LVDOInterstitialListener listener) {
		Chocolate.setAppContext(context);
		this.context = context;
		this.adUnitId = adUnitId;
		this.listener = listener;
	}

	public void loadAd(final LVDOAdRequest adRequest) {
		if (!InitManager.getInstance().isInitialized(context)) {
			InitManager.getInstance().init(context, adUnitId, new InitCallback() {
				@Override
				public void onSuccess() {
					ElmeliaLogger.d("LVDOInterstitialAd", "Chocolate.init() onSuccess()");
					loadFromCacheOrNetwork(adRequest);
				}

				@Override
				public void onError(final String message) {
					ElmeliaLogger.d("LVDOInterstitialAd", "Chocolate.init() error: " + message);
					loadFromCacheOrNetwork(adRequest);
				}
			});
		} else {
			loadFromCacheOrNetwork(adRequest);
		}
	}

	/**
	 * Try load from cache or network.
	 *
	 * @param adRequest to filter partners and get targeting info
	 */
	private void loadFromCacheOrNetwork(LVDOAdRequest adRequest) {
		// Used only when the cached ad is ready (adapter ready, not expired, not shown) and a
		// listener exists to receive it.
		if (cachedAd != null && cachedAd.isReady() && listener != null) {
			ElmeliaLogger.i("LVDOInterstitialAd", "loadAd() found cached ad: " + cachedAd.getWinningPartnerName());

			// if no partner filter set, or if cached ad is filtered to this partner.
			// if the filtered partner was later changed, then don't use cached filtered ad.
			if ((adRequest == null || (adRequest != null && adRequest.isPartnerEnabled(cachedAd.getWinningPartnerName())))) {
				// Adopts the cached manager and its expiry. Nulling cachedAd makes the cached ad
				// single-use.
				mediationManager = cachedAd.mediationManager;
				mediationManager.setListener(listener);
				expiryTimeMillis = cachedAd.expiryTimeMillis;
				shown = false;
				cachedAd = null;
				listener.onInterstitialLoaded(this);
				return;
			}
		}
		// otherwise
		shown = false;
		// Zero means no expiry until startExpiryTimer is called. The partner to skip is also
		// cleared before a network load.
		expiryTimeMillis = 0;
		clearPrefetchCache();

		// load from network
		mediationManager = new InterstitialMediationManager(context, this);
		mediationManager.loadAd(context, adRequest, adUnitId, listener);
	}

	public static void prefetch(final Context context, final String adUnitId, final LVDOAdRequest adRequest) {
		if (!InitManager.getInstance().isInitialized(context)) {
			InitManager.getInstance().init(context, adUnitId, new InitCallback() {
				@Override
				public void onSuccess() {
					ElmeliaLogger.d("LVDOInterstitialAd", "Chocolate.init() onSuccess()");
					prefetchAd(context, adUnitId, adRequest);
				}

				@Override
				public void onError(final String message) {
					ElmeliaLogger.d("LVDOInterstitialAd", "Chocolate.init() error: " + message);
					prefetchAd(context, adUnitId, adRequest);
				}
			});
		} else {
			prefetchAd(context, adUnitId, adRequest);
		}
	}

	private static void prefetchAd(final Context context, final String unitId, final LVDOAdRequest adRequest) {
		// A ready cached ad blocks a new prefetch. A failed prefetch leaves the slot untouched.
		if (cachedAd != null && cachedAd.isReady()) {
			ElmeliaLogger.i("LVDOInterstitialAd", "prefetch() interstitial ad already in cache: " + cachedAd.getWinningPartnerName());
			return;
		}

		// Read before the clear below, which empties it.
		String lastShownPartner = prefetchedPartner;
		clearPrefetchCache();

		final LVDOInterstitialListener listener = new LVDOInterstitialListener() {
			@Override
			public void onInterstitialLoaded(final LVDOInterstitialAd interstitialAd) {
				ElmeliaLogger.i("LVDOInterstitialAd", "prefetch() interstitial ad success. saved " + interstitialAd.getWinningPartnerName());
				// The cache is filled only from this success callback.
				cachedAd = interstitialAd;
			}

			@Override
			public void onInterstitialFailed(final LVDOInterstitialAd interstitialAd, final LVDOErrorCode errorCode) {
				ElmeliaLogger.i("LVDOInterstitialAd", "prefetch() interstitial ad failed: " + errorCode);
			}

			@Override
			public void onInterstitialShown(final LVDOInterstitialAd interstitialAd) {
			}

			@Override
			public void onInterstitialClicked(final LVDOInterstitialAd interstitialAd) {
			}

			@Override
			public void onInterstitialDismissed(final LVDOInterstitialAd interstitialAd) {
			}
		};

		LVDOInterstitialAd chocolateAd = new LVDOInterstitialAd(context, unitId, listener);
		chocolateAd.mediationManager = new InterstitialMediationManager(context, chocolateAd);
		chocolateAd.mediationManager.setPrefetch(true);

		// only prefetch newly requested partner if partner filters match
		if (matchesPartnerFilter(adRequest)) {
			// Skips the last shown partner only when the request allows every partner.
			chocolateAd.mediationManager.setExcludedPartner(lastShownPartner);
		}
		chocolateAd.mediationManager.loadAd(context, adRequest, unitId, listener);
	}

	public void show() throws ChocolateAdException{
		if (shown) {
			throw new ChocolateAdException("Interstitial Ad has already been shown.  You must request a new ad.");
		}
		// Set before any check, so a second call throws even if the first one failed or expired.
		shown = true;

		if (!TextUtils.isEmpty(getWinningPartnerName())) {

			// check if expired
			if (isExpired()) {
				mediationManager.trackExpiredAdAttempt();
				throw new ChocolateAdExpired("Ad is more than 1 hour old.  Cannot show.");
			}

			// Recorded before showing, so the next prefetch skips this partner.
			setPrefetchedPartner(getWinningPartnerName());
			try {
				mediationManager.showInterstitial();
				return;
			} catch (Exception e) {
				ElmeliaLogger.e("LVDOInterstitialAd", "show() interstitial failed", e);
			}
		}

		ElmeliaLogger.e("LVDOInterstitialAd", "Could not show interstitial ad.  winning partner -> " + getWinningPartnerName());
		if (listener != null) {
			listener.onInterstitialFailed(this, LVDOErrorCode.INTERNAL_ERROR);
		}
	}

	public void resume() {
		if (mediationManager != null) {
			try {
				mediationManager.onResume();
			} catch (Exception e) {
				ElmeliaLogger.e("LVDOInterstitialAd", "resume() failed", e);
			}
		}
	}

	public void pause() {
		if (mediationManager != null) {
			try {
				mediationManager.onPause();
			} catch (Exception e) {
				ElmeliaLogger.e("LVDOInterstitialAd", "pause() failed", e);
			}
		}
	}

	// ----------------------------
	// --- EXPIRATION CHECK

	/**
	 * Start expiration timer for 1 hour
	 */
	void startExpiryTimer() {
		// For example, at 1,000,000 ms the expiry is 1,000,000 + 3,600,000 = 4,600,000 ms.
		expiryTimeMillis = TimeUnit.MINUTES.toMillis(60) + System.currentTimeMillis();
	}

	/**
	 * Don't show ad if it's > 1 hr old
	 */
	private boolean isExpired() {
		// A zero expiry never expires. Expiry starts once the time is strictly past the stored
		// value.
		return expiryTimeMillis != 0 && System.currentTimeMillis() > expiryTimeMillis;
	}

	public String getWinningPartnerName() {
		return mediationManager != null ? mediationManager.getWinnerName() : "";
	}

	public boolean isReady() {
		try {
			// A null manager or adapter throws here, is caught, and gives false.
			if (!mediationManager.winner.isAdReadyToShow()) {
				return false;
			}
			return !isExpired() && !TextUtils.isEmpty(getWinningPartnerName()) && !shown;
		} catch (Exception e) {
			ElmeliaLogger.e("LVDOInterstitialAd", "isReady() failed", e);
			return false;
		}
	}

	// ----------------------------
	// --- PREFETCH CACHE

	static void setPrefetchedPartner(String partner) {
		prefetchedPartner = partner;
	}

	public void destroyView() {
		LVDOAdUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediationManager != null) {
					try {
						mediationManager.clear();
					} catch (Exception e) {
						ElmeliaLogger.e("LVDOInterstitialAd", "mediationManager.clear() failed ", e);
					}
					// Runs later on the UI thread. After that, getWinningPartnerName returns ""
					// and show fails.
					mediationManager = null;
				}
			}
		});
	}

	public static void clearPrefetchCache() {
		// Clears only the partner to skip; cachedAd is kept.
		prefetchedPartner = null;
	}

	// ----------------------------
	// --- INVENTORY FILTER

	static boolean matchesPartnerFilter(LVDOAdRequest adRequest) {
		// if nothing set, it matches everything
		if (adRequest == null || (adRequest != null && (adRequest.getPartnerNames() == null || adRequest.getPartnerNames().isEmpty()))) {
			// A null request, or one with a null or empty partner list, matches.
			return true;
		}
		// if ALL was set, then everything is enabled
		if (adRequest.getPartnerNames().contains(PARTNER.ALL)) {
			return true;
		}

		// Any explicit filter without ALL fails, even a single partner.
		return false;
	}


}

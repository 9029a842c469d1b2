package com.elmelia.ads.lightweight;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elmelia.ads.mediation.InitCallback;

/**
 * Banner wrapper that listens to its winning view's attach, layout and scroll events, so
 * visibility is re-checked to record one impression and to pause or resume the partner banner.
 */
public class LVDOBannerAd implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener, ViewTreeObserver.OnScrollChangedListener, MediatorMarker {

	private BannerMediationManager mediationManager;
	private LVDOAdSize adSize;
	private Context context;
	private String adUnitId;
	private LVDOBannerAdListener listener;

	// keep track if banner view is attached to a window
	private boolean attached;
	private boolean impressionRecorded;
	private boolean resumed;
	private boolean paused;
	private boolean prefetched;

	/**
	 * Throws IllegalArgumentException for a null adSize or a null or empty adUnitId. The app
	 * context is set first, so it stays set even when the constructor throws.
	 */
	public LVDOBannerAd(Context context, LVDOAdSize adSize, String adUnitId, LVDOBannerAdListener listener) {
		Chocolate.setAppContext(context);
		this.context = context;
		this.listener = listener;

		this.adSize = adSize;
		if (this.adSize == null) {
			throw new IllegalArgumentException("AdSize invalid.");
		}
		this.adUnitId = adUnitId;
		if (this.adUnitId == null || "".equals(this.adUnitId)) {
			throw new IllegalArgumentException("AdUnit invalid.");
		}
	}

	/**
	 * Prefetch runs whether init succeeds or fails; only the log line differs.
	 */
	public static void prefetch(final Context context, final LVDOAdSize adSize, final String adUnitId, final LVDOAdRequest adRequest) {
		if (!InitManager.getInstance().isInitialized(context)) {
			InitManager.getInstance().init(context, adUnitId, new InitCallback() {
				@Override
				public void onSuccess() {
					ElmeliaLogger.d("LVDOBannerAd", "Chocolate.init() success");
					BannerAdCache.getInstance().prefetch(context, adSize, adUnitId, adRequest);
				}

				@Override
				public void onError(final String message) {
					ElmeliaLogger.d("LVDOBannerAd", "Chocolate.init() error: " + message);
					BannerAdCache.getInstance().prefetch(context, adSize, adUnitId, adRequest);
				}
			});
		} else {
			ElmeliaLogger.d("LVDOBannerAd", "Chocolate.init() already initialized.  Do prefetch.");
			BannerAdCache.getInstance().prefetch(context, adSize, adUnitId, adRequest);
		}
	}

	public static int getNumPrefetchedAds() {
		return BannerAdCache.getInstance().getCacheCount();
	}

	public static void clearPrefetchCache() {
		BannerAdCache.getInstance().clearCache();
	}

	/**
	 * Each network load builds a new mediation manager. The prefetched flag is passed on only when
	 * true, so setPrefetched must be called before this.
	 */
	void loadFromNetwork(LVDOAdRequest adRequest) {
		mediationManager = new BannerMediationManager(context, this);
		if (prefetched) {
			mediationManager.setPrefetch(true);
		}
		mediationManager.loadBanner(context, adRequest, adSize, adUnitId, listener);
	}

	public void loadAd(final LVDOAdRequest adRequest) {
		if (!InitManager.getInstance().isInitialized(context)) {
			InitManager.getInstance().init(context, adUnitId, new InitCallback() {
				@Override
				public void onSuccess() {
					ElmeliaLogger.d("LVDOBannerAd", "Chocolate.init() success");
					loadFromCacheOrNetwork(adRequest);
				}

				@Override
				public void onError(String message) {
					ElmeliaLogger.d("LVDOBannerAd", "Chocolate.init() onError: " + message);
					loadFromCacheOrNetwork(adRequest);
				}
			});
		} else {
			loadFromCacheOrNetwork(adRequest);
		}
	}

	private void loadFromCacheOrNetwork(LVDOAdRequest adRequest) {
		// The cache is checked only when a listener exists, because a cached ad is handed over
		// through onBannerAdLoaded. Any exception while reusing a cached ad falls through to a
		// network load.
		if (listener != null) {
			try {
				LVDOBannerAd cachedAd = BannerAdCache.getInstance().getAdFromCache();
				// if no partner filter set, or if cached ad is filtered to this partner.
				// if the filtered partner was later changed, then cached filtered ad is invalid
				if (cachedAd != null && (adRequest == null || (adRequest != null && adRequest.isPartnerEnabled(cachedAd.getWinningPartnerName())))) {
					// Stops the cached wrapper from getting scroll and layout events before this
					// wrapper takes over the same manager and view. The removal is posted to the
					// UI thread.
					cachedAd.removeViewListenersOnUiThread();
					mediationManager = cachedAd.mediationManager;
					mediationManager.setListener(listener);
					mediationManager.setBannerAd(this);
					trackView(mediationManager.winner.getView());
					listener.onBannerAdLoaded(mediationManager.winner.getView());
					return;
				}
			} catch (Exception e) {
				ElmeliaLogger.e("LVDOBannerAd", "loadAd() failed to get from cache ", e);
			}
		}
		loadFromNetwork(adRequest);
	}

	/**
	 * add listeners to banner view so we can track impressions
	 */
	void trackView(View view) {
		if (view != null) {
			view.getViewTreeObserver().addOnScrollChangedListener(this);
			view.addOnLayoutChangeListener(this);
			view.addOnAttachStateChangeListener(this);
			ElmeliaLogger.d("medlogs", "Banner Ad has been loaded Successfully: " + view);
		} else {
			ElmeliaLogger.e("medlogs", "Banner Ad created while no ads are available, returning blank view");
		}
	}

	public void destroyView() {
		LVDOAdUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mediationManager != null) {
						mediationManager.clear();
					}
				} catch (Exception e) {
					ElmeliaLogger.e("LVDOBannerAd", "destroyView() mediationManager.removeBannerViewListeners() failed", e);
				}
				// Must run before the manager is nulled, because the view is reached through the
				// manager.
				removeViewListeners();
				mediationManager = null;
			}
		});
	}

	private void removeViewListeners() {
		// Nothing to detach when there is no winning view; returns quietly.
		if (mediationManager == null || mediationManager.winner == null || mediationManager.winner.getView() == null) {
			return;
		}
		try {
			View view = mediationManager.winner.getView();
			view.getViewTreeObserver().removeOnScrollChangedListener(this);
			view.removeOnLayoutChangeListener(this);
			view.removeOnAttachStateChangeListener(this);
			ElmeliaLogger.d("LVDOBannerAd", "removeBannerViewListeners() Removed listeners");
		} catch (Exception e) {
			ElmeliaLogger.e("LVDOBannerAd", "removeBannerViewListeners() Couldn't remove listeners", e);
		}
	}

	/**
	 * Removes the view listeners on the UI thread
	 */
	private void removeViewListenersOnUiThread() {
		LVDOAdUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeViewListeners();
			}
		});
	}

	public String getWinningPartnerName() {
		return mediationManager != null ? mediationManager.getWinnerName() : "";
	}

	/**
	 * Ready means a non-empty winning partner name. With no manager the name is "" and this is
	 * false.
	 */
	public boolean isReady() {
		return !TextUtils.isEmpty(getWinningPartnerName());
	}

	// ----- LIFECYCLE

	/**
	 * Checks whether view is visible and fires impression if needed.
	 * Source = string for logging, to see what event was causing this check.
	 */
	private void checkImpression(String source) {
		if (mediationManager != null && mediationManager.winner != null && mediationManager.winner.getView() != null) {
			View view = mediationManager.winner.getView();
			View parentView = (View) view.getParent();
			// The parent is the reference for the display percentage. An unparented view is
			// skipped, with no pause or resume.
			if (parentView == null) {
				ElmeliaLogger.w("LVDOBannerAd", "checkImpression() failed.  winning partner banner view has no parent.  LVDOBannerAd: " + this);
				return;
			}

			int displayPercentage = LVDOAdUtil.getViewDisplayPercentage(view, parentView);
			// Fires at most once per wrapper, and only when attached and more than half shown: 51%
			// counts, 50% does not.
			if (!impressionRecorded && attached && displayPercentage > 50) {
				impressionRecorded = true;
				mediationManager.fireBannerImpression(displayPercentage, source);
			}

			// An attached view shown 50% or less is neither resumed nor paused. Pause happens only
			// after detach.
			if (attached && displayPercentage > 50) {
				// only call resume() if not already resumed.  Avoids too many calls to resume().
				if (!resumed) {
					resumeBanner();
				}
			} else {
				// only call pause() if detached and not paused.
				if (!attached && !paused) {
					pauseBanner();
				}
			}
		} else {
			// nothing to show
			ElmeliaLogger.w("LVDOBannerAd", "checkImpression() failed.  no winning partner. LVDOBannerAd: " + this);
		}
	}

	private void pauseBanner() {
		try {
			mediationManager.winner.pause();
			// Flags change only after the adapter call returns. After an exception they stay as
			// they were, so the next check tries again.
			paused = true;
			resumed = false;
			ElmeliaLogger.d("LVDOBannerAd", "native banner pause.  partner: " + getWinningPartnerName());
		} catch (Exception e) {
			ElmeliaLogger.e("LVDOBannerAd", "native banner pause failed", e);
		}
	}

	private void resumeBanner() {
		try {
			mediationManager.winner.resume();
			paused = false;
			resumed = true;
			ElmeliaLogger.d("LVDOBannerAd", "native banner resume.  partner: " + getWinningPartnerName());
		} catch (Exception e) {
			ElmeliaLogger.e("LVDOBannerAd", "native banner resume failed", e);
		}
	}

	// ----- EVENTS

	@Override
	public void onScrollChanged() {
		checkImpression("onScrollChanged");
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
							   int oldLeft, int oldTop, int oldRight, int oldBottom) {
		checkImpression("onLayoutChange");
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Only records state. The next scroll or layout event acts on it.
		attached = true;
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		attached = false;
	}

	// ----- PREFETCH

	void setListener(LVDOBannerAdListener listener) {
		this.listener = listener;
	}

	void setPrefetched(boolean isPrefetched) {
		this.prefetched = isPrefetched;
	}

}

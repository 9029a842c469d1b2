/*
 * Shows a banner ad inside a RelativeLayout. loadAd first runs a resolver task when no ad URL is
 * configured yet; startTimerTask then builds the fetch URL and either fetches once or schedules
 * repeated fetches on the UI thread. Each fetched ad comes back through doAfterFetchAd, which
 * builds a new MRAID or plain WebView, loads the HTML while it is hidden, and swaps it in for the
 * previous one once loading reaches 100 percent. The static leaveApp, close, present and click
 * methods forward to the listeners of the most recently constructed view. stopLoading or detaching
 * from the window cancels the refresh timer.
 */
package com.elmelia.ads.lw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elmelia.ads.lw.mraid.LVDOMraidView;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to show a banner ad
 * 
 *
 */
public class LVDOAdView extends RelativeLayout implements LVDOAd {

	/**
	 * The current ad WebView, replaced by createWebView for every fetched ad.
	 */
	private WebView mAdWebView;
	/**
	 * The last WebView to finish loading; when a newer one reaches 100 percent, this one is
	 * removed and destroyed.
	 */
	private WebView mOldAdWebView;
	private boolean mIsReady = false;
	/**
	 * Set only when refreshRate is at least 30 seconds and the size is BANNER, and forced off for
	 * DFP mediation.
	 */
	private boolean mIsAutoRefresh = false;
	private static String LOG_TAG = LVDOAdView.class.getSimpleName();
	private Timer timer;
	private LVDOAdListener mAdlistener;
	private Activity mActivity;
	private LVDOAdFetcherTask mAdFetcher;
	private volatile LVDOAppResolverTask mAdInitTask;
	private LVDOAdConfig mAdConfig;
	private LVDOAdSize mAdSize;
	private LVDOConstants.LVDOInvocationType invocationType = LVDOConstants.LVDOInvocationType.LVDOInvocationDirect;
	/**
	 * Static, so it holds only the listener of the latest constructed view, and the static
	 * forwarding methods reach only that view's listeners.
	 */
	private static DismissListener dismissListener;
	private String mAdUnitId;
	/**
	 * True from createWebView until the new WebView reports progress 100; fetchAd skips timer
	 * ticks while it is set.
	 */
	private boolean mIsRefreshing = false;
	private long requestStartTime = 0;
	private long requestCompleteTime;
	private String targetParams;
	private Set<String> testDevices;
	private int adRefreshTime;
	/**
	 * Set when presentScreen reaches a listener; the next gain of window focus then triggers
	 * dismiss.
	 */
	private boolean isPresentScreenCall = false;
	private LVDOAdClickListener mAdClickListener;

	/**
	 * Constructor of the LVDOAdView
	 * 
	 * @param activity
	 *            Reference of the Activity over which the view will get added
	 * @param adSize
	 *            ad size of the ad to be requested
	 * @param adUnitId
	 *            ad unit id
	 */
	public LVDOAdView(final Activity activity, final LVDOAdSize adSize,
			String adUnitId) {
		// The superclass gets the application context, while the Activity is kept separately for
		// tasks, intents and UI-thread posting.
		super(activity.getApplicationContext());
		setViewLayoutParams();
		mActivity = activity;
		mAdUnitId = adUnitId;
		mAdSize = adSize;
		/**
		 * Just set one listener here
		 */
		dismissListener = new DismissListener();
		LVDOAdUtil.initializeSDK(mAdUnitId, activity);
	}

	public LVDOAdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setViewLayoutParams();
		dismissListener = new DismissListener();
		// The inflating context must be an Activity, otherwise this cast throws
		// ClassCastException.
		mActivity = (Activity) context;
		mAdUnitId = getString("adUnitId", attrs);

		if (mAdUnitId == null || mAdUnitId.equals("")) {
			throw new RuntimeException(
					"Required XML attribute \"adUnitId\" missing");
		}

		String adSizeValue = getString("adSize", attrs);
		LVDOAdUtil.log(LOG_TAG, "adSizeValue in AttributeSet: " + adSizeValue);
		mAdSize = getAdSize(adSizeValue);
		if (mAdSize == null) {
			throw new RuntimeException(
					"Attribute \"adSize\" invalid: " + adSizeValue);
		}

		boolean loadAdOnCreate = getBool("loadAdOnCreate", attrs);

		LVDOAdUtil.log(LOG_TAG, "loadAdOnCreate in AttributeSet: "
				+ loadAdOnCreate);

		testDevices = getDeviceSet("testDevices", attrs);
		// The XML token TEST_EMULATOR is rewritten to "emulator" before the set reaches any
		// request.
		if (testDevices.contains("TEST_EMULATOR")) {
			testDevices.remove("TEST_EMULATOR");
			testDevices.add("emulator");
		}

		LVDOAdUtil.log(LOG_TAG, "mAdUnitId in AttributeSet: " + mAdUnitId);
		LVDOAdUtil.initializeSDK(mAdUnitId, context);

		if (loadAdOnCreate) {
			LVDOAdRequest adRequest = new LVDOAdRequest();
			if (testDevices != null) {
				adRequest.setTestDevices(testDevices);
			}
			loadAd(adRequest);
		}
	}

	/**
	 * Gets a string attribute.
	 * 
	 * @param attributeName
	 *            The name of the attribute.
	 * @return The attribute's value, or null if not found.
	 */
	private String getString(final String attributeName,
			final AttributeSet attrs) {
		// Reads only from the library's own attribute namespace, so android: attributes with the
		// same name are not seen.
		return attrs.getAttributeValue(
				"http://schemas.android.com/apk/lib/com.elmelia.ads.lw",
				attributeName);
	}

	/**
	 * Gets a boolean attribute.
	 * 
	 * @param attributeName
	 *            The name of the attribute.
	 * @return The attribute's value, or false if not found;
	 */
	private boolean getBool(final String attributeName,
			final AttributeSet attrs) {
		return attrs.getAttributeBooleanValue(
				"http://schemas.android.com/apk/lib/com.elmelia.ads.lw",
				attributeName, false);
	}

	/**
	 * A null input, including a missing attribute, and any unlisted name both return null, which
	 * the XML constructor turns into an exception.
	 */
	private LVDOAdSize getAdSize(final String adSize) {
		LVDOAdSize adSizeObj = null;

		if ("BANNER".equals(adSize)) {
			adSizeObj = LVDOAdSize.BANNER;

		} else if ("SMART_BANNER".equals(adSize)) {
			adSizeObj = LVDOAdSize.SMART_BANNER;

		} else if ("IAB_MRECT".equals(adSize)) {
			adSizeObj = LVDOAdSize.IAB_MRECT;

		} else if ("IAB_BANNER".equals(adSize)) {
			adSizeObj = LVDOAdSize.IAB_BANNER;

		} else if ("IAB_LEADERBOARD".equals(adSize)) {
			adSizeObj = LVDOAdSize.IAB_LEADERBOARD;
		} else if ("EXPANDABLE_BANNER".equals(adSize)) {
			adSizeObj = LVDOAdSize.EXPANDABLE_BANNER;
		}

		return adSizeObj;
	}

	private Set<String> getDeviceSet(final String attributeName,
			final AttributeSet attrs) {

		final String testDeviceStr = getString(attributeName, attrs);
		LVDOAdUtil.log(LOG_TAG, "testDevices in AttributeSet: "
				+ testDeviceStr);
		final Set<String> testDeviceSet = new HashSet<String>();

		if (testDeviceStr != null) {
			// Example: " a, ,b " splits into " a", " " and "b ", which trim to a, an empty string
			// that is skipped, and b; duplicate entries collapse in the set.
			for (final String testDevice : testDeviceStr.split(",")) {
				final String trimmedTestDevice = testDevice.trim();
				if (trimmedTestDevice.length() != 0) {
					testDeviceSet.add(trimmedTestDevice);
				}
			}
		}
		return testDeviceSet;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void createWebView(final Context context, final LVDOAdSize adSize) {
		// Marks a load in progress so that fetchAd skips timer ticks until this view reports
		// progress 100.
		mIsRefreshing = true;
		if (mAdConfig.isMraid()) {
			// Non-MRECT sizes get an inline MRAID view; IAB_MRECT uses interstitial placement with
			// expansion disabled and an ad-controlled close button.
			if (mAdSize != LVDOAdSize.IAB_MRECT) {
				mAdWebView = new LVDOMraidView(context, true);
			} else {
				mAdWebView = new LVDOMraidView(context,
						LVDOMraidView.ExpansionStyle.DISABLED,
						LVDOMraidView.NativeCloseButtonStyle.AD_CONTROLLED,
						LVDOMraidView.PlacementType.INTERSTITIAL, true);
			}
			setLayoutParams(false);
			final WebSettings webSettings = mAdWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			addView(mAdWebView);
			((LVDOMraidView) mAdWebView)
					.setOnCloseListener(new LVDOMraidView.OnCloseListener() {
						@Override
						public void onClose(final LVDOMraidView view,
								final LVDOMraidView.ViewState newViewState) {
							// Inline sizes restore the banner's centered size through
							// setLayoutParams(true); MRECT closes by hiding the view.
							if (mAdSize != LVDOAdSize.IAB_MRECT) {
								setLayoutParams(true);
								mAdWebView.invalidate();
								mAdWebView.requestLayout();
								LVDOAdUtil.log(LOG_TAG,
										"Mraid onclose called: newViewState=>"
												+ newViewState);
							} else {
								mAdWebView.setVisibility(View.GONE);
							}

						}
					});
		} else {
			mAdWebView = new LVDOAdWebView(context, adSize, true);
			LVDOAdUtil.log(LOG_TAG, "mAdWebView: " + mAdWebView);
			// A freshly built LVDOAdWebView has no layout params yet, so setLayoutParams takes its
			// centered RelativeLayout branch.
			setLayoutParams(false);
			addView(mAdWebView);
		}

		// Kept hidden until the chrome client reports full progress, so the previous ad stays on
		// screen meanwhile.
		mAdWebView.setVisibility(View.GONE);
		mAdWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view,
					final int newProgress) {
				if (newProgress == 100) {
					// WebView has finished loading.
					LVDOAdUtil.log(LOG_TAG, "banner loaded");
					mIsRefreshing = false;
					mAdWebView.setVisibility(View.VISIBLE);
					// Example: ad A loads, so mOldAdWebView becomes A; then ad B loads, A is
					// removed and destroyed, and mOldAdWebView becomes B. The identity check stops
					// a view from destroying itself if progress 100 fires twice.
					if (mOldAdWebView != null && mOldAdWebView != mAdWebView) {
						removeView(mOldAdWebView);
						mOldAdWebView.destroy();
					}
					mOldAdWebView = mAdWebView;
				}
			}
		});
	}

	@Override
	public boolean isReady() {
		return mIsReady;
	}

	@Override
	public void loadAd(final LVDOAdRequest adRequest) {
		// Start of the timing that doAfterFetchAd logs.
		requestStartTime = System.currentTimeMillis();
		// A null adURL means the app configuration is not resolved yet, so a resolver task runs
		// first and starts the timer when it completes.
		final String adURL = LVDOAppResolverData
				.getConfiguration("adURL");
		if (testDevices != null && adRequest != null) {
			for (final String testDevice : testDevices) {
				adRequest.addTestDevice(testDevice);
			}
		}
		// Computed before either path, because startTimerTask reads targetParams when it builds
		// the fetch URL.
		targetParams = LVDOAdUtil.getFinalTargetParams(adRequest, mActivity);
		if (adURL == null) {
			final LVDOAppResolverTask adInitTask = new LVDOAppResolverTask(
					mActivity, this, mAdlistener);
			// A later loadAd overwrites this field as well, so only the newest resolver's
			// completion starts the timer.
			mAdInitTask = adInitTask;
			// The listener is set before the resolver thread starts, which may finish first.
			adInitTask
					.setInitCompleteListener(new LVDOAppResolverTask.AdInitCompleteListener() {
						@Override
						public void onInitComplete() {
							// stopLoading drops the task, so its completion starts no timer.
							if (mAdInitTask == adInitTask) {
								startTimerTask();
							}
						}
					});
			adInitTask.execute(mAdUnitId);
		} else {
			LVDOAdUtil.log(LOG_TAG, "AdInitTask already called");
			startTimerTask();
		}
	}

	/**
	 * Sizes the ad WebView as ad size in dp times screen density and centers it. Example: 320 dp
	 * wide at density 2 on a 1080 px screen gives 640 px and, under a FrameLayout parent, a left
	 * margin of (1080-640)/2=220 px. With isClose set, or with no params yet, the height comes
	 * from the ad size. Any exception is printed and swallowed.
	 */
	private void setLayoutParams(final boolean isClose) {
		try {
			final DisplayMetrics metrics = getContext().getResources()
					.getDisplayMetrics();
			final float density = metrics.density;
			final float deviceWidth = metrics.widthPixels;
			LVDOAdUtil.log(LOG_TAG, "deviceWidth: " + deviceWidth);
			final float left = (deviceWidth - (mAdSize.getWidth() * density)) / 2;
			int height = 0;

			ViewGroup.LayoutParams params = mAdWebView.getLayoutParams();
			height = (int) (mAdSize.getHeight() * density);

			if (params != null && !isClose) {
				// Keeps the height the WebView already has instead of resetting it to the ad
				// size's height.
				height = mAdWebView.getLayoutParams().height;
				params.height = height;
				final ViewParent parent = mAdWebView.getParent();
				if (parent instanceof FrameLayout) {
					final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							(int) (mAdSize.getWidth() * density), height);

					if (left > 0) {
						layoutParams.setMargins((int) left, 0, 0, 0);
					}
					mAdWebView.setLayoutParams(layoutParams);

				} else {

					final android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							(int) (mAdSize.getWidth() * density), height);

					layoutParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);

					mAdWebView.setLayoutParams(layoutParams);
				}

			} else {
				params = new RelativeLayout.LayoutParams(
						(int) (mAdSize.getWidth() * density), height);

				((LayoutParams) params).addRule(CENTER_IN_PARENT,
						RelativeLayout.TRUE);

				mAdWebView.setLayoutParams(params);
			}

			// Inside a RelativeLayout, this view spans the parent's width and takes the WebView's
			// height.
			if (getParent() instanceof RelativeLayout) {
				params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, height);
				setLayoutParams(params);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults used until a parent assigns params: full width, wrapped height, and a black
	 * backdrop behind the ad.
	 */
	private void setViewLayoutParams() {
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setBackgroundColor(Color.BLACK);
	}

	private void startTimerTask() {
		try {
			final String adFetchUrl = LVDOUrlBuilder.getAdFetchURL(mAdUnitId,
					mActivity, mAdSize, targetParams);
			try {
				// If the lookup throws, adRefreshTime keeps its previous value, which is 0 on
				// first use and so leaves auto refresh off.
				adRefreshTime = LVDOAppResolverData
						.getConfigurationInteger("refreshRate");
			} catch (final Exception e) {
				LVDOAdUtil.log(LOG_TAG,
						"error fetching adRefershTime from AppResolver Data");
			}

			// Example: refreshRate 45 with BANNER schedules a fetch every 45000 ms; a rate of 20,
			// or any other size, fetches once.
			if (adRefreshTime >= 30 && mAdSize == LVDOAdSize.BANNER) {
				mIsAutoRefresh = true;
			}

			if (invocationType == LVDOConstants.LVDOInvocationType.LVDOInvocationDFPMediation) {
				Log.i(LOG_TAG, "LVDOInvocationDFPMediation");
				mIsAutoRefresh = false;
			}

			if (mIsAutoRefresh) {
				// An existing timer is kept, so a repeated loadAd adds no second schedule and its
				// new fetch URL is not used by the ticks.
				if (null == timer) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the timer thread, so each fetch is posted to
							// the UI thread; the initial delay of 0 makes the first fetch
							// immediate.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LVDOAdUtil.log(LOG_TAG,
											"Refresh ad called");
									fetchAd(adFetchUrl);
								}
							});
						}
					}, 0, adRefreshTime * 1000);
				}
			} else {
				fetchAd(adFetchUrl);
			}
		} catch (final Exception e) {
			LVDOAdUtil.log(LOG_TAG, "Error in startTimerTask");
			e.printStackTrace();
		}
	}

	private void fetchAd(final String adFetchUrl) {
		// Skips the fetch while an earlier ad is still loading. The flag is set only once an ad
		// arrives (createWebView), so a failed fetch does not block later ones.
		if (!mIsRefreshing) {
			// A new fetcher is built for each fetch and gets the listener set at that moment; the
			// last one is kept so that detaching can cancel it.
			mAdFetcher = new LVDOAdFetcherTask(mActivity, this, mAdlistener,
					mAdSize);
			mAdFetcher.execute(adFetchUrl);
		}
	}

	/**
	 * Marks the view ready, then replaces the WebView and loads the ad HTML into it; the new view
	 * appears only when loading completes.
	 */
	protected void doAfterFetchAd(final LVDOAdConfig adConfig) {
		LVDOAdUtil.log(LOG_TAG, "doAfterFetchAd called in AdView, adConfig is: "
				+ adConfig);
		mIsReady = true;
		mAdConfig = adConfig;

		createWebView(mActivity, mAdSize);

		if (mAdConfig.isMraid()) {
			LVDOAdUtil.log(LOG_TAG, "Loading ad in mraid webView");
			((LVDOMraidView) mAdWebView).loadHtmlData(mAdConfig.getAdHtml());
		} else {
			LVDOAdUtil.log(LOG_TAG, "Loading ad in simple webView");
			// With null base and history URLs, the ad markup is loaded from the string rather than
			// fetched.
			mAdWebView.loadDataWithBaseURL(null, mAdConfig.getAdHtml(),
					"text/html", "UTF-8", null);
		}
		requestCompleteTime = System.currentTimeMillis();
		// Example: a start of 1000 ms and completion at 3500 ms give diff 2500 and seconds 2, by
		// integer division.
		final long diff = requestCompleteTime - requestStartTime;
		final long seconds = diff / 1000;
		Log.i(LOG_TAG, "Total execution time to load ad is: " + seconds
				+ " sec" + " (" + diff + " ms )");
		requestCompleteTime = 0;
		requestStartTime = 0;
	}

	@Override
	public void setAdListener(final LVDOAdListener listener) {
		mAdlistener = listener;
	}

	public void setAdClickListener(final LVDOAdClickListener listener) {
		mAdClickListener = listener;
	}


	@Override
	public void stopLoading() {
		// Dropping the cancelled timer lets a later loadAd schedule a new one.
		mAdInitTask = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		LVDOAdUtil.log(LOG_TAG, "AdView detached from window");
		// Removes the views and destroys the current WebView, then cancels the refresh timer and
		// the last fetcher so no further refresh ticks run.
		removeAllViews();
		if (mAdWebView != null) {
			mAdWebView.destroy();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (mAdFetcher != null) {
			mAdFetcher.cancel(true);
		}
		super.onDetachedFromWindow();
	}

	/** All dismissal functions */
	public class DismissListener {

		public void leaveApp() {
			if (mAdlistener != null) {
				mAdlistener.onLeaveApplication(LVDOAdView.this);
			}
		}

		public void dismiss() {
			if (mAdlistener != null) {
				mAdlistener.onDismissScreen(LVDOAdView.this);
			}
		}

		public void presentScreen() {
			if (mAdlistener != null) {
				// The flag is set only when a listener exists; onWindowFocusChanged uses it to
				// report a dismissal once focus returns.
				isPresentScreenCall = true;
				mAdlistener.onPresentScreen(LVDOAdView.this);
			}
		}

		public void onClick() {
			if (mAdClickListener != null) {
				mAdClickListener.onClick(LVDOAdView.this);
			}
		}
	}

	public static void leaveApp() {
		if (dismissListener != null) {
			dismissListener.leaveApp();
		}
	}

	public static void close() {

		if (dismissListener != null) {
			dismissListener.dismiss();
		}
	}

	public static void present() {

		if (dismissListener != null) {
			dismissListener.presentScreen();
		}
	}

	public static void click() {

		if (dismissListener != null) {
			dismissListener.onClick();
		}
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		// Recenters the WebView for the new screen width; before any ad exists mAdWebView is null,
		// and the resulting exception is caught inside setLayoutParams.
		setLayoutParams(false);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		// When focus returns after a presented screen, a dismissal is reported once.
		if (hasWindowFocus && isPresentScreenCall) {
			dismiss();
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	private synchronized void dismiss() {

		isPresentScreenCall = false;
		// The flag is cleared before notifying, so later focus changes do not report again.
		LVDOAdUtil.dismissListener();
	}

	protected LVDOConstants.LVDOInvocationType getSDKInvocationType() {
		return invocationType;
	}

	/**
	 * Setting LVDOInvocationDFPMediation before loadAd turns auto refresh off in startTimerTask.
	 */
	public void setSDKInvocationType(final LVDOConstants.LVDOInvocationType sdkInvocationTypeObj) {
		invocationType = sdkInvocationTypeObj;
	}
}

/*
 * A WebView sized to an LVDOAdSize. The main constructor enables JavaScript, turns off caching and
 * scrollbars, and routes link clicks to LVDOAdWebViewClient. onMeasure ignores the parent's
 * measure specs and uses the ad's pixel size, and setAdSize swaps the size and requests a new
 * layout.
 */
package com.elmelia.ads.lw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * This class is used to create WebView
 * 
 *
 */
public class LVDOAdWebView extends WebView {

	private LVDOAdSize mAdSize;
	private static String LOG_TAG = LVDOAdWebView.class.getSimpleName();

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public LVDOAdWebView(final Context context, final LVDOAdSize adSize,
			final boolean isFromBanner) {
		super(context);
		mAdSize = adSize;

		final String deviceName = Build.MODEL;
		final String deviceMan = Build.MANUFACTURER;
		LVDOAdUtil.log(LOG_TAG, "deviceName: " + deviceName);
		LVDOAdUtil.log(LOG_TAG, "deviceMan: " + deviceMan);

		setBackgroundColor(Color.BLACK);

		final WebSettings settings = getSettings();

		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setSupportMultipleWindows(false);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);

		// Software layer rendering on API 11 and above, except on devices whose manufacturer is
		// asus, which keep the default layer.
		if (!deviceMan.equalsIgnoreCase("asus") && Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The context is cast to Activity, so this constructor needs an Activity context;
		// isFromBanner lets the client notify banner listeners.
		setWebViewClient(new LVDOAdWebViewClient((Activity) context,
				isFromBanner));
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(final WebView view,
					final int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	/**
	 * Leaves mAdSize null, so onMeasure falls back to default measuring, and no client or settings
	 * are applied.
	 */
	public LVDOAdWebView(final Context context) {
		super(context);
	}

	/**
	 * Set ad size of the web view
	 * 
	 * @param adSize
	 *            ad size of the ad to be requested
	 */
	public synchronized void setAdSize(final LVDOAdSize adSize) {
		mAdSize = adSize;
		requestLayout();
	}

	/**
	 * @see android.view.View#measure(int, int)
	 */
	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// Layout editors get default measuring.
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// No ad size set: fall back to default measuring.
		if (mAdSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		final DisplayMetrics displaymetrics = getContext().getResources()
				.getDisplayMetrics();
		final float density = displaymetrics.density;

		int measuredWidth;
		int measuredHeight;
		// Example: a 300x250 dp size at density 1.5 measures 450x375 px. Full-width sizes take the
		// whole screen width, and auto-height sizes take the full screen height.
		if (mAdSize.isFullWidth()) {
			measuredWidth = displaymetrics.widthPixels;

		} else {
			measuredWidth = (int) (mAdSize.getWidth() * density);
		}

		if (mAdSize.isAutoHeight()) {
			measuredHeight = displaymetrics.heightPixels;
		} else {
			measuredHeight = (int) (mAdSize.getHeight() * density);
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
}

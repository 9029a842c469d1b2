/*
 * Intercepts every link an ad page follows and returns true from each branch, so the page itself
 * never navigates. For banners, each launch that succeeds reports a presented screen through
 * LVDOAdUtil. Launches that leave the app also call the leave-app hook with the banner flag.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;

public class LVDOAdWebViewClient extends WebViewClient {

	private static String LOG_TAG = LVDOAdWebViewClient.class.getSimpleName();
	private Activity mActivity;
	private boolean mIsFromBanner;

	public LVDOAdWebViewClient(final Activity activity,
			final boolean isFromBanner) {
		mActivity = activity;
		mIsFromBanner = isFromBanner;
	}

	// Special schemes go to the system; other URLs open in the in-app browser.
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

		LVDOAdUtil.log(LOG_TAG, "WebViewClient: url=>" + url);

		if (url.startsWith("tel:") || url.startsWith("voicemail:")
				|| url.startsWith("sms:") || url.startsWith("mailto:")
				|| url.startsWith("geo:")
				|| url.startsWith("google.streetview:")) {
			final Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			// NEW_TASK lets the external app start in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				mActivity.startActivity(intent);
				// The notifications run only if startActivity succeeds; on
				// ActivityNotFoundException only a warning is logged, and the link is still
				// consumed.
				if (mIsFromBanner) {
					LVDOAdUtil.presentListener();
				}
				LVDOAdUtil.leaveAppListener(mIsFromBanner);
			} catch (final ActivityNotFoundException ex) {
				Log.w(LOG_TAG,
						"Could not handle intent with URI: " + url
								+ ". Is this intent unsupported on your phone?");
			}
			return true;
		}

		// All other URLs open in VDOBrowserActivity via "extra_url". If it is not declared, a
		// system ACTION_VIEW is used instead and also counts as leaving the app.
		final Uri uri = Uri.parse(url);
		try {
			final Intent intent = new Intent(mActivity,
					VDOBrowserActivity.class);
			// The in-app browser gets the full URL under the LVDOConstants.URL_EXTRA key.
			intent.putExtra(LVDOConstants.URL_EXTRA, url);
			mActivity.startActivity(intent);
			if (mIsFromBanner) {
				LVDOAdUtil.presentListener();
				LVDOAdUtil.clickListener();
			}
		} catch (final ActivityNotFoundException e) {
			Log.e(LOG_TAG,
					"MraidBrowserActivity must be define in Manifest file");
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(intent);
			// Banner clicks are reported on both paths, while leave-app is reported only on this
			// fallback.
			if (mIsFromBanner) {
				LVDOAdUtil.presentListener();
				LVDOAdUtil.clickListener();
			}
			LVDOAdUtil.leaveAppListener(mIsFromBanner);
		}
		return true;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		LVDOAdUtil.log(LOG_TAG, "page finished call");
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		// Page errors are only logged, and the default handling still runs afterwards.
		Log.e(LOG_TAG, "Error in Web View: " + description);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

}

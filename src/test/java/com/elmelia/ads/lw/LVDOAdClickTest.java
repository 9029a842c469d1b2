/*
 * Loads a banner from LwStubTest's server and then triggers navigations through its WebViewClient,
 * as a page would. It checks that an http click opens VDOBrowserActivity and notifies the click
 * listener. It also checks that focus returning to the ad after the browser finishes reports a
 * dismiss, and that a tel: link starts an ACTION_VIEW intent and reports "leave".
 */
package com.elmelia.ads.lw;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** W4: a click in the banner opens the in-app browser; other schemes leave the app. */
@RunWith(RobolectricTestRunner.class)
public class LVDOAdClickTest extends LwStubTest {

    @Test
    public void clickOpensBrowserWithPresentClickDismissAndTelLeavesApp() throws Exception {
        LVDOAdView adView = new LVDOAdView(activity, LVDOAdSize.IAB_MRECT, "lwclick");
        activity.setContentView(adView);
        adView.setAdListener(listener);
        final List<LVDOAdView> clicks = new ArrayList<LVDOAdView>();
        adView.setAdClickListener(new LVDOAdClickListener() {
            public void onClick(LVDOAdView view) {
                clicks.add(view);
            }
        });
        adView.loadAd(null);
        awaitEvents(1);

        WebView webView = (WebView) adView.getChildAt(0);
        String url = server.httpsBase() + "/click?k=lwclick";
        // Calling the client directly stands for the ad page following its click link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VDOBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the browser is built from that intent to
        // inspect its layout.
        VDOBrowserActivity browser = Robolectric.buildActivity(VDOBrowserActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The browser's layout holds an "Ad" label first and then a WebView that loads the click
        // URL.
        assertEquals("Ad", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals(url, shadowOf((WebView) content.getChildAt(1)).getLastLoadedUrl());
        assertEquals(asList(adView), clicks);

        browser.finish();
        // The dismiss is reported when the banner's window regains focus after the browser
        // finishes.
        adView.dispatchWindowFocusChanged(true);
        assertEquals(asList("receive", "present", "dismiss"), events);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A tel: link reports "present" and then "leave", and never "dismiss", because the app is
        // left.
        assertEquals(asList("receive", "present", "dismiss", "present", "leave"), events);
    }
}

package com.elmelia.ads.lw;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elmelia.ads.lw.mraid.LVDOMraidView;
import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** W3 and W6: the interstitial, shown in LVDOAdActivity, plain HTML and MRAID. */
@RunWith(RobolectricTestRunner.class)
public class LVDOInterstitialAdTest extends LwStubTest {

    /** Loads and shows the interstitial of the given ad unit; returns the content of the started LVDOAdActivity. */
    private ViewGroup loadAndShow(String adUnitId) {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, adUnitId);
        ad.setAdListener(listener);
        ad.loadAd(new LVDOAdRequest());
        awaitEvents(1);
        // isReady turns true once "receive" is reported, and show needs that before it starts the
        // activity.
        assertTrue(ad.isReady());
        ad.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LVDOAdActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent, so the activity is built from it here and its first
        // content child is returned.
        LVDOAdActivity adActivity = Robolectric.buildActivity(LVDOAdActivity.class, intent).setup().get();
        return (ViewGroup) ((ViewGroup) adActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void interstitialShowsInAdActivityAndClosesWithItsButton() throws Exception {
        ViewGroup layout = loadAndShow("lwinter");
        StubAdServer.Request request = server.await("/ad/lwinter", 0);
        assertEquals("inster", param(request, "adFormat"));
        assertEquals("insert", param(request, "adtype"));
        // Interstitial requests use their own format, ad type and 320x480 size, unlike the banner
        // values.
        assertEquals("320x480", param(request, "adSize"));

        WebView webView = (WebView) layout.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Stub ad lwinter"));
        ImageView close = (ImageView) layout.getChildAt(1);
        // A StateListDrawable lets the close image change with its pressed state.
        assertTrue(close.getDrawable() instanceof StateListDrawable);
        // An interstitial created while this one is shown does not take its close.
        new LVDOInterstitialAd(activity, "lwinter");
        close.performClick();
        // The close button finishes the ad activity, which reports "dismiss".
        assertTrue(((android.app.Activity) layout.getContext()).isFinishing());
        assertEquals(asList("receive", "present", "dismiss"), events);
    }

    @Test
    public void stopLoadingWhileResolvingOrFetchingLoadsNothing() throws Exception {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "lwinter");
        ad.setAdListener(listener);
        ad.loadAd(new LVDOAdRequest());
        // stopLoading is called before the resolver answers, so no ad fetch is made.
        ad.stopLoading();
        Loopers.awaitRequest(server, "/adserver/appResolver.php");
        Thread.sleep(1000);
        Loopers.advance(100);
        assertEquals(0, server.count("/ad/lwinter"));

        // The configuration is resolved now, so this load goes straight to the ad fetch.
        ad.loadAd(new LVDOAdRequest());
        ad.stopLoading();
        // The fetch was sent, but stopLoading makes the SDK drop its response, so the ad never
        // becomes ready.
        Loopers.awaitRequest(server, "/ad/lwinter");
        Thread.sleep(1000);
        Loopers.advance(100);
        assertFalse(ad.isReady());
        assertTrue(events.isEmpty());
    }

    @Test
    public void mraidAdRendersThroughMraidViewAndClosesOnMraidClose() throws Exception {
        ViewGroup layout = loadAndShow("mraid");
        LVDOMraidView mraidView = (LVDOMraidView) layout.getChildAt(0);
        // An MRAID ad has no separate close view; closing comes only from the page.
        assertEquals(1, layout.getChildCount());
        String html = shadowOf(mraidView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("window.mraid=") && html.contains("Stub MRAID ad mraid"));

        // What the page's bridge does once loaded, and on mraid.close().
        shadowOf(mraidView).getWebViewClient().onPageFinished(mraidView, "about:blank");
        assertEquals(LVDOMraidView.ViewState.DEFAULT, mraidView.getViewState());
        assertTrue(shadowOf(mraidView).getWebViewClient().shouldOverrideUrlLoading(mraidView, "mraid://close"));
        assertEquals(LVDOMraidView.ViewState.HIDDEN, mraidView.getViewState());
        assertTrue(((android.app.Activity) layout.getContext()).isFinishing());
        assertEquals(asList("receive", "present", "dismiss"), events);
    }
}

/*
 * Checks LVDOAdView against LwStubTest's server. It covers the resolver request and then the ad
 * fetch with targeting, the hidden WebView that is shown at full progress, and the refresh after
 * the resolver's rate. It also covers stopLoading while resolving, banners inflated from XML,
 * no-fill passbacks, and error codes. The events list collects listener callbacks, and the
 * server's await and count show which requests were sent.
 */
package com.elmelia.ads.lw;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.elmelia.ads.mediation.R;
import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.Callable;

/** W1, W2, W5, W7: the banner against the stub ad server. */
@RunWith(RobolectricTestRunner.class)
public class LVDOAdViewTest extends LwStubTest {

    @Test
    public void bannerInCodeResolvesFetchesWithTargetingShowsAdAndReloadsAfterStop() throws Exception {
        LVDOAdView adView = new LVDOAdView(activity, LVDOAdSize.BANNER, "lwbanner");
        activity.setContentView(adView);
        adView.setAdListener(listener);
        Location location = new Location("test");
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        // The deprecated Date constructor counts years from 1900 and months from zero, so Date(90,
        // 2, 5) is 1990-03-05, which the target JSON must show as "birthday".
        LVDOAdRequest request = new LVDOAdRequest().setGender(LVDOAdRequest.LVDOGender.FEMALE)
                .setBirthday(new Date(90, 2, 5)).setLocation(location).addKeyword("sport").addTestDevice("dev1");
        // The age is set apart from the chained builder calls and must still reach the target JSON
        // as "30".
        request.setAge("30");
        adView.loadAd(request);
        awaitEvents(1);
        assertEquals(asList("receive"), events);

        StubAdServer.Request resolver = server.await("/adserver/appResolver.php", 0);
        assertEquals("lwbanner", param(resolver, "ak"));
        assertEquals("lw1.5", param(resolver, "ver"));
        // The t parameter is checked only by length: it must be 32 characters.
        assertEquals(32, param(resolver, "t").length());
        StubAdServer.Request ad = server.await("/ad/lwbanner", 0);
        assertEquals("vdosdk", param(ad, "caller"));
        assertEquals("iabbanner", param(ad, "adFormat"));
        assertEquals("banner", param(ad, "adtype"));
        assertEquals("320x50", param(ad, "adSize"));
        JSONObject target = new JSONObject(param(ad, "target"));
        assertEquals("FEMALE", target.getString("sex"));
        assertEquals("1990-03-05", target.getString("birthday"));
        assertEquals("12.5/77.25", target.getString("latlong"));
        assertEquals("sport", target.getJSONArray("keywords").getString(0));
        assertEquals("dev1", target.getString("test_devices"));
        assertEquals("30", target.getString("age"));

        // The ad HTML goes into a hidden WebView, shown once the page reports full progress.
        WebView webView = (WebView) adView.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Stub ad lwbanner"));
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // A second full progress of the shown page, as after a reload, keeps it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(webView, adView.getChildAt(0));

        // The resolver's refreshRate is 30 s: the banner fetches again after it.
        awaitEvents(2);
        assertEquals(2, server.count("/ad/lwbanner"));

        // After stopLoading, a new loadAd fetches again.
        WebView refreshed = (WebView) adView.getChildAt(1);
        shadowOf(refreshed).getWebChromeClient().onProgressChanged(refreshed, 100);
        // The progress report has to come first so the refreshed ad is shown. After stopLoading,
        // the next loadAd makes the third fetch.
        adView.stopLoading();
        adView.loadAd(null);
        awaitEvents(3);
        assertEquals(3, server.count("/ad/lwbanner"));
        // This stops the refresh timer so it does not fire after the test ends.
        adView.stopLoading();
    }

    @Test
    public void stopLoadingWhileResolvingFetchesNothing() throws Exception {
        LVDOAdView adView = new LVDOAdView(activity, LVDOAdSize.BANNER, "lwbanner");
        adView.setAdListener(listener);
        adView.loadAd(null);
        // stopLoading is called while the resolver request is still in flight.
        adView.stopLoading();
        Loopers.awaitRequest(server, "/adserver/appResolver.php");
        // Two real one-second sleeps give the resolver response time to arrive, and each advance
        // runs what it posted. Any ad fetch would show up in the count.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            Loopers.advance(100);
        }
        assertEquals(0, server.count("/ad/lwbanner"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void bannerDeclaredInLayoutXmlLoadsOnCreateWithTestDevices() throws Exception {
        // The layout's attributes are enough for the banner to load without a loadAd call, so
        // waiting alone gets "receive".
        LVDOAdView adView = (LVDOAdView) LayoutInflater.from(activity).inflate(R.layout.lw_example_banner, null);
        adView.setAdListener(listener);
        awaitEvents(1);
        assertEquals(asList("receive"), events);
        String devices = new JSONObject(param(server.await("/ad/lwxml", 0), "target")).getString("test_devices");
        // The message argument prints the device list if the check fails.
        assertTrue(devices, devices.contains("emulator") && devices.contains("dev2"));
        adView.stopLoading();
    }

    @Test
    public void noFillReportsOnceSendsTrackerAndShowsPassback() throws Exception {
        final LVDOAdView adView = new LVDOAdView(activity, LVDOAdSize.BANNER, "nofill");
        adView.setAdListener(listener);
        adView.loadAd(null);
        awaitEvents(1);
        StubAdServer.Request tracker = Loopers.awaitRequest(server, "/trk/lw?at=banner&m=cui");
        assertEquals(32, param(tracker, "t").length());
        Loopers.awaitRequest(server, "/passback/banner");
        // The passback page is added asynchronously after its request, so the test polls for the
        // first child for up to 10000 ms.
        Loopers.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return adView.getChildCount() > 0;
            }
        }, 10000);
        WebView webView = (WebView) adView.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Stub passback banner"));
        // The no-fill is reported once, even though the tracker and the passback both follow it.
        assertEquals(asList("failed NO_FILL"), events);
        adView.stopLoading();
    }

    @Test
    public void failedFetchReportsOnceAndLaterLoadFetchesAgain() throws Exception {
        LVDOAdView adView = new LVDOAdView(activity, LVDOAdSize.IAB_MRECT, "fail500");
        adView.setAdListener(listener);
        adView.loadAd(null);
        awaitEvents(1);
        // The extra advance lets any second failure post run, so the assertion shows the failure
        // is reported only once.
        Loopers.advance(100);
        assertEquals(asList("failed INTERNAL_ERROR"), events);
        adView.loadAd(null);
        awaitEvents(2);
        // The "fail500" unit fetches from /ad/error500, and the second loadAd makes a new fetch
        // instead of reusing the failure.
        assertEquals(2, server.count("/ad/error500"));
        assertEquals(asList("failed INTERNAL_ERROR", "failed INTERNAL_ERROR"), events);
    }

    @Test
    public void serverErrorsReachListenerWithTheirCodes() throws Exception {
        LVDOAdView adView = new LVDOAdView(activity, LVDOAdSize.IAB_MRECT, "fail201");
        adView.setAdListener(listener);
        adView.loadAd(null);
        awaitEvents(1);
        // Clearing mPlistHashMap drops the resolver data kept from the first unit, so the
        // "invalid" key is resolved anew.
        LVDOAppResolverData.mPlistHashMap = null;
        LVDOAdView invalidKey = new LVDOAdView(activity, LVDOAdSize.IAB_MRECT, "invalid");
        invalidKey.setAdListener(listener);
        invalidKey.loadAd(null);
        awaitEvents(2);
        assertEquals(asList("failed INVALID_REQUEST", "failed INVALID_REQUEST"), events);
        // An invalid key fails at the resolver, so no ad request is made for it.
        assertEquals(0, server.count("/ad/invalid?ak=invalid"));
    }
}

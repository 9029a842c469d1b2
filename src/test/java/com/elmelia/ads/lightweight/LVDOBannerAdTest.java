/*
 * Robolectric tests of banner loading against StubAdServer. Each test clears the prefetch cache,
 * loads through LVDOBannerAd or ElmeliaBanner, and waits for the first listener event while
 * pumping loopers. The tests check the loaded view type, the tracker requests and the single m=vi
 * request, the server error codes, and that a prefetched banner serves a load without a new config
 * request.
 */
package com.elmelia.ads.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.elmelia.ads.lw.mraid.ELMELIAMraidView;
import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Lightweight banners (LVDOBannerAd, ElmeliaBanner) against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LVDOBannerAdTest {

    private StubAdServer server;
    private Activity activity;
    /**
     * Holds listener events in order: the loaded view, an error code, or the strings "clicked" and
     * "closed".
     */
    private final List<Object> events = new ArrayList<Object>();

    private final LVDOBannerAdListener listener = new LVDOBannerAdListener() {
        @Override public void onBannerAdLoaded(View view) { events.add(view); }
        @Override public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) { events.add(errorCode); }
        @Override public void onBannerAdClicked(View view) { events.add("clicked"); }
        @Override public void onBannerAdClosed(View view) { events.add("closed"); }
    };

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LVDOConstants.setConfigUrl(activity, server.httpsBase());
        // The cache outlives a single test, so without clearing it a banner from an earlier test
        // could answer a load.
        LVDOBannerAd.clearPrefetchCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitFor(final Callable<Boolean> done) {
        Loopers.runUntil(done, 20000);
    }

    /**
     * Clears old events, loads one banner and returns the first event: a View on success or an
     * LVDOErrorCode on failure.
     */
    private Object loadBanner(String adUnitId) {
        events.clear();
        new LVDOBannerAd(activity, LVDOAdSize.IAB_MRECT, adUnitId, listener).loadAd(new LVDOAdRequest(activity));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        return events.get(0);
    }

    @Test
    public void bannerIsFilledByTheStubAndSendsItsTrackersAndOneImpression() {
        View banner = (View) loadBanner("lwkey");
        assertTrue(banner instanceof ElmeliaBanner);
        server.await("/adserver/ssp/getconfig/lwkey/inviewp/320x250/2.5.5.1", 0);
        Loopers.awaitRequest(server, "/trk/auction?p=1&s=1012&m=si");
        Loopers.awaitRequest(server, "/trk/auction?p=1&s=1001&m=ssp_win");

        FrameLayout slot = new FrameLayout(activity);
        activity.setContentView(slot);
        // Attaching the banner to the activity's content is what triggers the m=vi event request.
        slot.addView(banner, new FrameLayout.LayoutParams(300, 250));
        Loopers.awaitRequest(server, "/trk/event?p=1&m=vi");
        // A new layout pass after the impression must not send a second one; 100 ms of looper time
        // lets any duplicate through before counting.
        banner.requestLayout();
        Loopers.advance(100);
        assertEquals(1, server.count("m=vi"));
    }

    @Test
    public void serverErrorCodesReachTheApp() {
        // The ad unit id selects the server's response, and each error reaches onBannerAdFailed as
        // the matching code.
        assertEquals(LVDOConstants.LVDOErrorCode.NO_FILL, loadBanner("nofill"));
        assertEquals(LVDOConstants.LVDOErrorCode.INVALID_REQUEST, loadBanner("invalid"));
    }

    @Test
    public void prefetchedBannerIsHandedToTheNextLoad() {
        LVDOBannerAd.prefetch(activity, LVDOAdSize.IAB_MRECT, "lwkey", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The prefetch for this unit fills three banners before the test goes on.
                return LVDOBannerAd.getNumPrefetchedAds() == 3;
            }
        });
        int configRequests = server.count("/getconfig/");

        assertTrue(loadBanner("lwkey") instanceof ElmeliaBanner);
        // An unchanged config count shows the load was served from the cache, which drops from 3
        // to 2.
        assertEquals(configRequests, server.count("/getconfig/"));
        assertEquals(2, LVDOBannerAd.getNumPrefetchedAds());
    }

    @Test
    public void elmeliaBannerRendersTheAdInAnMraidView() {
        final ElmeliaBanner banner = new ElmeliaBanner(activity, LVDOAdSize.IAB_MRECT);
        // Only the success callback is overridden and recorded.
        banner.setAdListener(new ElmeliaBannerAdListener(null, null, null) {
            @Override
            public void onBannerLoadAdSuccess(ElmeliaBanner elmeliaBanner) {
                events.add("loaded");
            }
        });
        banner.loadAd(server.httpsBase() + "/ad/lwkey");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.isReady();
            }
        });
        assertEquals("loaded", events.get(0));
        // The banner's first child is the MRAID view that renders the ad.
        assertTrue(banner.getChildAt(0) instanceof ELMELIAMraidView);
    }
}

/*
 * Robolectric tests of LVDOInterstitialAd against StubAdServer. They cover loading, then showing
 * through LVDOAdActivity, clicking and dismissing, along with the trackers each step sends. They
 * also cover a prefetch issued while an ad is on screen, which must not reload the partner showing
 * it, and the refusal of an ad past its expiry time. Events are kept as strings so whole sequences
 * can be compared.
 */
package com.elmelia.ads.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elmelia.ads.lw.LightweightTestMediator;
import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Lightweight interstitial through LVDOAdActivity, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LVDOInterstitialAdTest {

    private StubAdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    private final LVDOInterstitialListener listener = new LVDOInterstitialListener() {
        @Override public void onInterstitialLoaded(LVDOInterstitialAd ad) { events.add("loaded"); }
        @Override public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode code) { events.add("failed " + code); }
        @Override public void onInterstitialShown(LVDOInterstitialAd ad) { events.add("shown"); }
        @Override public void onInterstitialClicked(LVDOInterstitialAd ad) { events.add("clicked"); }
        @Override public void onInterstitialDismissed(LVDOInterstitialAd ad) { events.add("dismissed"); }
    };

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LVDOConstants.setConfigUrl(activity, server.httpsBase());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitFor(Callable<Boolean> done) {
        Loopers.runUntil(done, 20000);
    }

    private void waitForEvents(final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() >= count;
            }
        });
    }

    /**
     * Loads on the lwkey unit and fails the test unless the first event is "loaded".
     */
    private LVDOInterstitialAd load() {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "lwkey", listener);
        ad.loadAd(new LVDOAdRequest(activity));
        waitForEvents(1);
        assertEquals("loaded", events.get(0));
        return ad;
    }

    @Test
    public void interstitialIsShownClickedAndDismissedThroughLVDOAdActivity() throws Exception {
        LVDOInterstitialAd ad = load();
        ad.show();
        // Robolectric records the intent that show started instead of launching it; the test then
        // builds the activity from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LVDOAdActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LVDOAdActivity> adActivity = Robolectric.buildActivity(LVDOAdActivity.class, started).setup();
        // Setting up LVDOAdActivity makes the ad report shown.
        waitForEvents(2);

        // The ad WebView sits as the first child of the first view in the activity's content
        // frame.
        ViewGroup container = (ViewGroup) ((ViewGroup) adActivity.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView adView = (WebView) container.getChildAt(0);
        // Simulates the user following a link in the ad; the client is expected to report it as a
        // click.
        adView.getWebViewClient().shouldOverrideUrlLoading(adView, server.httpsBase() + "/click?k=lwkey");
        waitForEvents(3);
        // The back press closes the activity and must produce the dismissed event.
        adActivity.get().onBackPressed();
        waitForEvents(4);

        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), events);
        // After the flow, both the m=vi and m=cl event requests must reach the server.
        Loopers.awaitRequest(server, "/trk/event?p=1&m=vi");
        Loopers.awaitRequest(server, "/trk/event?p=1&m=cl");
    }

    @Test
    public void aPrefetchWhileAnAdIsShownSkipsThePartnerShowingIt() throws Exception {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "lwtest", listener);
        ad.loadAd(new LVDOAdRequest(activity));
        waitForEvents(1);
        assertEquals(Arrays.asList("loaded"), events);
        // Interstitial loads seen by LightweightTestMediator before the ad is shown.
        final int loads = LightweightTestMediator.interstitialLoads;
        ad.show();

        LVDOInterstitialAd.prefetch(activity, "lwtest", new LVDOAdRequest(activity));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A second config request for lwtest shows the prefetch got as far as the
                // mediation step.
                return server.count("/adserver/ssp/getconfig/lwtest/") == 2;
            }
        });
        // A further second of wall-clock time then passes, so any partner load the prefetch would
        // start can happen before counting.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        // No new partner load means the partner with the ad on screen was skipped.
        assertEquals(loads, LightweightTestMediator.interstitialLoads);
    }

    @Test
    public void anAdOlderThanAnHourIsRefused() throws Exception {
        LVDOInterstitialAd ad = load();
        // The expiry is wall-clock time (not the looper's): move the loaded ad's hour into the past.
        Field expiry = LVDOInterstitialAd.class.getDeclaredField("expiryTimeMillis");
        expiry.setAccessible(true);
        // One millisecond in the past is already expired.
        expiry.setLong(ad, System.currentTimeMillis() - 1);
        try {
            ad.show();
            fail("expired ad shown");
        } catch (ChocolateAdExpired expected) {
            Loopers.awaitRequest(server, "/trk/event?p=1&m=attempt_to_start_expired_ad");
        }
    }
}

/*
 * Runs the interstitial ad from end to end inside Robolectric against a stub ad server. Each test
 * loads an ad through LVDOInterstitialAd and then drives the ad activity, the video and the
 * browser by hand. It checks two things: the event strings the listener recorded, and the requests
 * the server captured. Every test gets a new server and a new host activity, and AdTests.reset
 * points the SDK at that server. Each unit id is a scenario that the server answers in its own
 * way, and nofill, cap1, wrapper and insecure are examples.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;
import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private StubAdServer server;
    private Activity activity;
    private final AdEvents listener = new AdEvents();
    /**
     * This is the same list object as listener.events, so it grows as the ad callbacks fire. A
     * test that needs a separate record creates its own AdEvents.
     */
    private final List<String> events = listener.events;

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reset runs after the activity exists and before any ad is built, so every load in
        // the test goes to this test's server.
        AdTests.reset(activity, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fillIsShownClickedAndDismissedWithItsTrackers() throws Exception {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "unit1", listener);
        ad.loadAd(new LVDOAdRequest(activity));
        AdTests.await(events, "loaded");
        assertTrue(ad.isReady());
        assertEquals("chocolate", ad.getWinningPartnerName());
        // Index 0 picks the first request captured on the config path. Its body is JSON, and the
        // ad_unit field must name the ad format.
        JSONObject config = new JSONObject(server.await("/adserver/ssp/getconfig", 0).body);
        assertEquals("interstitial", config.getString("ad_unit"));
        assertTrue(server.await("/vast/unit1", 0).query.contains("at=interstitial"));

        ad.show();
        // show() only starts the ad activity. startAdActivity builds that activity from the
        // started intent, so its VideoView exists and can be played.
        Activity adActivity = AdTests.startAdActivity(activity);
        VideoView video = AdTests.videoOf(adActivity);
        AdTests.play(video);
        AdTests.await(events, "shown");
        // After shown, isReady turns false, so the same ad cannot be shown twice without a new
        // load.
        assertFalse(ad.isReady());

        // M15: a click opens the in-app browser on the click-through URL.
        video.performClick();
        AdTests.await(events, "clicked");
        // The browser intent is read from the ad activity, not from the host activity, because the
        // click happens on the ad's own screen.
        Intent browse = shadowOf(adActivity).getNextStartedActivity();
        assertEquals(VDOBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // The browser is built from the recorded intent, so its WebView loads whatever URL the
        // click put into that intent.
        VDOBrowserActivity browser = Robolectric.buildActivity(VDOBrowserActivity.class, browse).setup().get();
        WebView page = Loopers.find(browser.getWindow().getDecorView(), WebView.class);
        assertEquals(server.httpsBase() + "/click?k=unit1", shadowOf(page).getLastLoadedUrl());

        AdTests.finish(video);
        AdTests.await(events, "dismissed");
        assertTrue(adActivity.isFinishing());
        // The whole callback order is compared as one string, so a missing, extra or repeated
        // event fails here.
        assertEquals("[loaded, shown, clicked, dismissed]", events.toString());

        // VAST trackers, then the auction events posted to tracker_endpoint.
        for (String e : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "click"}) {
            // Each VAST tracker is awaited by its exact path and query, and every one must carry
            // the unit key k=unit1.
            Loopers.awaitRequest(server, "/trk/vast?e=" + e + "&k=unit1");
        }
        AdTests.awaitPosted(server, "vi");
        // The cl post must hold the auction rows: both the si and the ssp_win measures, plus the
        // auction id auction-unit1.
        String posted = AdTests.awaitPosted(server, "cl");
        assertTrue(posted, posted.contains("\"measure\":\"si\""));
        assertTrue(posted, posted.contains("\"measure\":\"ssp_win\""));
        assertTrue(posted, posted.contains("auction-unit1"));
    }

    @Test
    public void vastRequestCarriesTheLiteralAppLabelAndTheEmailHash() {
        // A label declared as a literal string in the manifest, and an account named by an email address.
        activity.getApplicationInfo().nonLocalizedLabel = "StubApp";
        // The permission is granted before the account is added, so the SDK is allowed to read the
        // account list during the load.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.com", "com.example"));
        // The "target" config's ad URL carries the target parameters as tp.
        new LVDOInterstitialAd(activity, "target", listener).loadAd(new LVDOAdRequest(activity));
        AdTests.await(events, "loaded");
        String query = server.await("/vast/target", 0).query;
        // The ampersands on both sides make appName match as a whole middle parameter, not as a
        // prefix of some longer value.
        assertTrue(query, query.contains("&appName=StubApp&"));
        // %3D is the URL-encoded '=', so tp carries the whole string emailhash=... as a single
        // encoded parameter value.
        assertTrue(query, query.contains("&tp=emailhash%3D"));
    }

    @Test
    public void noFillAndARefusedConfigReachFailureWithTheirCodes() {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "nofill", listener);
        // A null request is accepted, and the failure still arrives through the listener with its
        // error code.
        ad.loadAd(null);
        AdTests.await(events, "failed NO_FILL");
        assertFalse(ad.isReady());
        // Even a no-fill auction leaves a ui row in local storage.
        AdTests.awaitStored(activity, "ui");

        // The state is reset between the two scenarios, so the insecure unit loads against a new
        // SDK.
        AdTests.reset(activity, server);
        new LVDOInterstitialAd(activity, "insecure", listener).loadAd(null);
        AdTests.await(events, "failed SECURITY_ERROR");
    }

    @Test
    public void capOfOneBlocksTheLoadAfterAShownAd() {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "cap1", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        ad.show();
        AdTests.playToEnd(activity, events);

        // This second load follows a shown ad on a unit with a cap of one. It must fail without
        // another VAST request, so the count at the end stays 1.
        ad.loadAd(null);
        AdTests.await(events, "failed NO_FILL");
        AdTests.awaitPosted(server, "blked_cap");
        assertEquals(1, server.count("/vast/cap1"));
    }

    @Test
    public void wrapperAdKeepsItsTrackersAndPlaysTheWrappedMedia() {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "wrapper", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        ad.show();
        VideoView video = AdTests.playToEnd(activity, events);
        // The video plays the media of the wrapped ad, while the wrapper's own impression and
        // complete trackers still fire.
        assertEquals(server.httpsBase() + "/media/default.mp4", shadowOf(video).getVideoURIString());
        Loopers.awaitRequest(server, "e=wrapperImpression&k=wrapper");
        Loopers.awaitRequest(server, "e=wrapperComplete&k=wrapper");
    }

    @Test
    public void testModePlaysTheRawVast() {
        // In test-ad mode the ad comes from a raw VAST document, so no request reaches the
        // server's /vast/ path.
        Chocolate.enableChocolateTestAds(true);
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "unit3", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        ad.show();
        VideoView video = AdTests.playToEnd(activity, events);
        assertEquals("https://ads.example/test/video.mp4", shadowOf(video).getVideoURIString());
        assertEquals(0, server.count("/vast/"));
    }

    @Test
    public void everyLoadInsideTheTenSecondsIsRefused() {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "unit1", listener);
        ad.loadAd(null);
        // The second and third loads come within the throttle window. They fail at once, before
        // the first load's loaded event can run on the looper.
        ad.loadAd(null);
        ad.loadAd(null);
        assertEquals("[failed TOO_MANY_MEDIATION_REQUESTS, failed TOO_MANY_MEDIATION_REQUESTS]", events.toString());
        AdTests.await(events, "loaded");
        // Only the first load reached the auction, so exactly one config request was sent.
        assertEquals(1, server.count("/adserver/ssp/getconfig"));
    }

    @Test
    public void anAdLoadedByOneInstanceIsNotHandedToAnother() {
        LVDOInterstitialAd first = new LVDOInterstitialAd(activity, "unit1", listener);
        first.loadAd(null);
        AdTests.await(events, "loaded");
        // Ten seconds later, the throttle lets the next load through.
        ReflectionHelpers.setStaticField(LVDOInterstitialAd.class, "sRequestTimestamp", 0L);

        final AdEvents secondListener = new AdEvents();
        LVDOInterstitialAd second = new LVDOInterstitialAd(activity, "unit1", secondListener);
        second.loadAd(null);
        // The test waits up to 20000 ms for the second listener to hear any event at all, then
        // checks that this event did not make the ad ready.
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !secondListener.events.isEmpty();
            }
        }, 20000);
        assertFalse(secondListener.events.toString(), second.isReady());
        // The first instance still holds its own ad after the second load.
        assertTrue(first.isReady());
    }

    @Test
    public void aPartnerListedTwiceWithoutAdapterIsSkipped() {
        // In the noadapter config a partner is listed twice but has no adapter, and the auction
        // still ends with chocolate as the winner.
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "noadapter", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        assertEquals("chocolate", ad.getWinningPartnerName());
    }

    @Test
    public void aPrefetchWhileAnAdIsShownSkipsItsPartner() throws Exception {
        // Google outbids the chocolate partner; while its ad is on screen, a second show() fails and starts a prefetch.
        PartnerRun app = new PartnerRun();
        LVDOInterstitialAd first = new LVDOInterstitialAd(app.activity, "googlefirst", app);
        first.loadAd(null);
        app.await("loaded");
        assertEquals("google", first.getWinningPartnerName());
        first.show();
        // This second show() arrives while the first ad is still on screen. It fails with
        // AD_ALREADY_SHOWN and starts a prefetch.
        first.show();
        app.await("failed AD_ALREADY_SHOWN");
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The prefetch is finished once the static prefetched-ad slot is no longer null.
                return ReflectionHelpers.getStaticField(LVDOInterstitialAd.class, "sPrefetchedInterstitialAd") != null;
            }
        }, 20000);

        LVDOInterstitialAd next = new LVDOInterstitialAd(app.activity, "googlefirst", listener);
        next.loadAd(null);
        // loaded is already in the list right after loadAd, with no looper run in between, so the
        // ad must come from the prefetch slot. The winner is chocolate because the google ad is
        // still showing.
        assertEquals("[loaded]", events.toString());
        assertEquals("chocolate", next.getWinningPartnerName());
    }
}

/*
 * Checks that VPAID ads in interstitials, banners and pre-rolls end up in a VpaidPlayerView that
 * loads the player page from the stub server. The tests stand in for the page: they call the
 * view's JavaScript bridge by reflection, read its ad data and report session states. Then they
 * check the state the view recorded and the listener events that follow. The tests also cover an
 * MP4 fallback when the VPAID media file has no type, multi-byte text inside the ad data, and
 * destroying the WebView when the banner is detached.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

/** A VPAID ad reaches VpaidPlayerView, which loads the player page and reports the page's session states. */
@RunWith(RobolectricTestRunner.class)
public class VpaidTest {

    private StubAdServer server;
    private Activity activity;
    private final AdEvents listener = new AdEvents();
    private final List<String> events = listener.events;

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTests.reset(activity, server);
    }

    @After
    public void tearDown() {
        // prerollInTestMode switches test ads on through a static call, so tearDown switches them
        // off again.
        Chocolate.enableChocolateTestAds(false);
        server.stop();
    }

    /** A loaded IAB_MRECT banner of the scenario, shown in a 300x250 slot; returns the slot's parent. */
    private FrameLayout showBanner(String key) {
        new LVDOBannerAd(activity, LVDOAdSize.IAB_MRECT, key, listener).loadAd(null);
        AdTests.await(events, "loaded");
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // listener.view is the banner view the listener received. The 300x250 slot matches
        // IAB_MRECT.
        root.addView(listener.view, new FrameLayout.LayoutParams(300, 250));
        // advance(0) runs the tasks posted when the view was attached, so the player exists before
        // the test looks for it.
        Loopers.advance(0);
        return root;
    }

    /** The ad data that the player page reads through its bridge. */
    private static String adData(WebView web) throws Exception {
        // The bridge is registered on the WebView under the name VpaidBridge, and its methods are
        // found on its runtime class by reflection.
        Object bridge = shadowOf(web).getJavascriptInterface("VpaidBridge");
        Method getAdData = bridge.getClass().getMethod("getAdData");
        getAdData.setAccessible(true);
        return (String) getAdData.invoke(bridge);
    }

    /** The player page in the view's WebView, and the page reporting a session state. */
    private void playerPageReports(View playerParent, String state) throws Exception {
        VpaidPlayerView player = Loopers.find(playerParent, VpaidPlayerView.class);
        assertNotNull(player);
        WebView web = Loopers.find(player, WebView.class);
        // The page must come from the server's https base. The ad data must contain a media file
        // marked as VPAID.
        assertEquals(server.httpsBase() + "/vpaid_player.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(adData(web).contains("apiFramework=\"VPAID\""));
        Object bridge = shadowOf(web).getJavascriptInterface("VpaidBridge");
        Method onStateChanged = bridge.getClass().getMethod("onStateChanged", String.class);
        onStateChanged.setAccessible(true);
        // This calls onStateChanged the way the page would. advance(0) then lets the state reach
        // the main looper before the view is read.
        onStateChanged.invoke(bridge, state);
        Loopers.advance(0);
        // valueOf requires the state string to be the exact name of a SessionState constant.
        assertEquals(SessionStateHolder.SessionState.valueOf(state), player.getSessionState());
    }

    @Test
    public void interstitial() throws Exception {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "vpaid", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        ad.show();
        Activity adActivity = AdTests.startAdActivity(activity);
        playerPageReports(adActivity.getWindow().getDecorView(), "ad_session_in_progress");
        // shown is awaited only after the page has reported that the session is in progress.
        AdTests.await(events, "shown");
    }

    @Test
    public void banner() throws Exception {
        showBanner("vpaid");
        playerPageReports(activity.getWindow().getDecorView(), "completed");
        // When the banner's page reports completed, the listener hears closed.
        assertTrue(events.contains("closed"));
    }

    @Test
    public void prerollInTestMode() throws Exception {
        Chocolate.enableChocolateTestAds(true);
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        activity.setContentView(preroll);
        preroll.loadAd(null, "preroll2", LVDOAdSize.IAB_MRECT, listener, false);
        AdTests.await(events, "loaded");
        preroll.showAd();
        playerPageReports(preroll, "ad_session_in_progress");
        assertEquals("[loaded, shown]", events.toString());
        // In test mode the pre-roll's VPAID ad needs no request to the server's /vast/ path.
        assertEquals(0, server.count("/vast/"));
    }

    @Test
    public void vpaidMediaFileWithoutTypeLeavesTheMp4Playable() {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "vpaidnotype", listener);
        ad.loadAd(null);
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for the first event of any kind, then requires that it was loaded
                // and not a failure.
                return !events.isEmpty();
            }
        }, 20000);
        assertEquals("[loaded]", events.toString());
        ad.show();
        VideoView video = AdTests.videoOf(AdTests.startAdActivity(activity));
        // The VPAID file has no type, so the MP4 media file is the one the interstitial plays.
        assertEquals(server.httpsBase() + "/media/vpaidnotype.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void multiByteTextAcrossReadChunksReachesThePlayerWhole() throws Exception {
        showBanner("vpaidutf8");
        String adData = adData(Loopers.find(listener.view, WebView.class));
        StringBuilder text = new StringBuilder();
        // The text is four 3-byte UTF-8 characters repeated 2300 times: 9200 characters, or 27600
        // bytes. It crosses many read chunks, so a character split at a chunk edge would break the
        // match.
        for (int i = 0; i < 2300; i++) {
            text.append("\u52d5\u753b\u5e83\u544a");
        }
        assertTrue(adData.contains("<Description>" + text + "</Description>"));
    }

    @Test
    public void bannerRemovedFromTheWindowDestroysItsVpaidPlayer() {
        FrameLayout root = showBanner("vpaid");
        WebView web = Loopers.find(listener.view, WebView.class);
        // Removing the banner from its parent detaches it from the window, and that must call
        // destroy on the player's WebView.
        root.removeView(listener.view);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}

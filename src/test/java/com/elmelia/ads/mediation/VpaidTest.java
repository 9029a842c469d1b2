package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A VPAID ad reaches VpaidPlayerView, which loads the player page and reports the page's session states. */
@RunWith(RobolectricTestRunner.class)
public class VpaidTest {

    private StubAdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTests.reset(activity, server);
        ReflectionHelpers.setStaticField(PreRollVideoAd.class, "sRequestTimestamp", 0L);
        PreRollVideoAd.sPrefetchedPrerollVideoAd = null;
    }

    @After
    public void tearDown() {
        Chocolate.enableChocolateTestAds(false);
        server.stop();
    }

    private void awaitEvent(final String event) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        }, 20000);
    }

    /** The player page in the view's WebView, and the page reporting a session state. */
    private void playerPageReports(View playerParent, String state) throws Exception {
        VpaidPlayerView player = find(playerParent, VpaidPlayerView.class);
        assertNotNull(player);
        WebView web = find(player, WebView.class);
        assertEquals(server.httpsBase() + "/vpaid_player.html", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("VpaidBridge");
        Method getAdData = bridge.getClass().getMethod("getAdData");
        getAdData.setAccessible(true);
        assertTrue(((String) getAdData.invoke(bridge)).contains("apiFramework=\"VPAID\""));
        Method onStateChanged = bridge.getClass().getMethod("onStateChanged", String.class);
        onStateChanged.setAccessible(true);
        onStateChanged.invoke(bridge, state);
        Loopers.advance(0);
        assertEquals(SessionStateHolder.SessionState.valueOf(state), player.getSessionState());
    }

    @Test
    public void interstitial() throws Exception {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "vpaid", new LVDOInterstitialListener() {
            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd) {
                events.add("loaded");
            }

            @Override
            public void onInterstitialFailed(LVDOInterstitialAd interstitialAd, LVDOConstants.LVDOErrorCode errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd interstitialAd) {
                events.add("shown");
            }

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd interstitialAd) {
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd interstitialAd) {
            }
        });
        ad.loadAd(null);
        awaitEvent("loaded");
        ad.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChocolateAdActivity.class.getName(), intent.getComponent().getClassName());
        Activity adActivity = Robolectric.buildActivity(ChocolateAdActivity.class, intent).setup().get();
        playerPageReports(adActivity.getWindow().getDecorView(), "ad_session_in_progress");
        awaitEvent("shown");
    }

    @Test
    public void banner() throws Exception {
        LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.IAB_MRECT, "vpaid", new LVDOBannerAdListener() {
            @Override
            public void onBannerAdLoaded(View view) {
                events.add("loaded");
                FrameLayout root = new FrameLayout(activity);
                activity.setContentView(root);
                root.addView(view, new FrameLayout.LayoutParams(300, 250));
            }

            @Override
            public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onBannerAdClicked(View view) {
            }

            @Override
            public void onBannerAdClosed(View view) {
                events.add("closed");
            }
        });
        banner.loadAd(null);
        awaitEvent("loaded");
        Loopers.advance(0);
        playerPageReports(activity.getWindow().getDecorView(), "completed");
        assertTrue(events.contains("closed"));
    }

    @Test
    public void prerollInTestMode() throws Exception {
        Chocolate.enableChocolateTestAds(true);
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        activity.setContentView(preroll);
        preroll.loadAd(null, "preroll2", LVDOAdSize.IAB_MRECT, new PrerollAdListener() {
            @Override
            public void onPrerollAdLoaded(View view) {
                events.add("loaded");
            }

            @Override
            public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode e) {
                events.add("failed " + e);
            }

            @Override
            public void onPrerollAdShown(View view) {
                events.add("shown");
            }

            @Override
            public void onPrerollAdClicked(View view) {
            }

            @Override
            public void onPrerollAdCompleted(View view) {
                events.add("completed");
            }

            @Override
            public void onPrepareMainContent(MediaPlayer mediaPlayer) {
            }

            @Override
            public void onErrorMainContent(MediaPlayer mediaPlayer, int i) {
            }

            @Override
            public void onCompleteMainContent(MediaPlayer mediaPlayer) {
            }
        }, false);
        awaitEvent("loaded");
        preroll.showAd();
        playerPageReports(preroll, "ad_session_in_progress");
        assertEquals("[loaded, shown]", events.toString());
        assertEquals(0, server.count("/vast/"));
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

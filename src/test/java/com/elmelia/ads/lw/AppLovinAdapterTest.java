/*
 * Runs the AppLovin adapter's native, interstitial and rewarded ads through the mediation SDK's ad
 * classes. PartnerRun supplies the activity, a listener that records events, and await helpers.
 * The failure tests set static fields on AppLovinSdk and AppLovinNativeAd, and the @After method
 * restores them so that later tests in the same JVM load and render normally.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertTrue;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.elmelia.ads.mediation.LVDOAdSize;
import com.elmelia.ads.mediation.LVDOBannerAd;
import com.elmelia.ads.mediation.LVDOInterstitialAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.elmelia.ads.lw.applovin.R;
import com.elmelia.ads.testing.Loopers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A1: AppLovin native (in a banner slot), interstitial and rewarded ads through the mediation SDK. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        // PartnerRun drives the load, show, click and dismiss steps; this Runnable is the way it
        // makes the click on the shown interstitial.
        new PartnerRun().interstitialShownClickedAndDismissed("applovin", new Runnable() {
            @Override
            public void run() {
                AppLovinInterstitialAdDialog.clickShowing();
            }
        });
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        new PartnerRun().rewardedShownCompletedAndDismissed("applovin");
    }

    @Test
    public void nativeAdFillsTheBannerSlotAndTakesClicks() throws Exception {
        PartnerRun run = new PartnerRun();
        // The "applovin" unit in an INVIEW_LEADERBOARD slot gets a native ad that the adapter
        // renders into the banner view; loadAd(null) sends no targeting.
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "applovin", run).loadAd(null);
        run.await("loaded");
        // performClick returns true only if a click listener is set, so this checks that the
        // rendered icon is wired to clicks.
        assertTrue(run.view.findViewById(R.id.adIcon).performClick());
        run.await("clicked");
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        AppLovinSdk.failLoads = true;
        new LVDOInterstitialAd(run.activity, "applovin", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @Test
    public void nativeAdThatCannotBeRenderedReachesTheAppAsFailed() throws Exception {
        // No star drawable matches a 4.2 rating.
        AppLovinNativeAd.starRating = 4.2f;
        final PartnerRun run = new PartnerRun();
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "applovin", run).loadAd(null);
        // The failure comes at once, not when the auction times out after 6 s.
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The 4000 ms limit is below the 6 s auction timeout, so the test fails if the
                // failure only arrives when the timeout fires.
                return run.events.contains("failed NO_FILL");
            }
        }, 4000);
    }

    @After
    public void loadsSucceedAgain() {
        // A rating of 4.5 is the value the native tests render with.
        AppLovinSdk.failLoads = false;
        AppLovinNativeAd.starRating = 4.5f;
    }
}

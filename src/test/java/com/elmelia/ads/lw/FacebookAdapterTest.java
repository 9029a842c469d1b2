/*
 * Runs Facebook native, interstitial and rewarded ads through the mediation SDK with PartnerRun
 * recording the listener events. The native ad is loaded into a banner slot and clicked through
 * its rendered view. A load failure is forced with the static AdSettings.failLoads flag and must
 * reach the app as NO_FILL, and the @After method clears that flag.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.elmelia.ads.mediation.LVDOAdSize;
import com.elmelia.ads.mediation.LVDOBannerAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A3: Facebook native (in a banner slot), interstitial and rewarded ads through the mediation SDK. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        new PartnerRun().interstitialShownClickedAndDismissed("facebook", new Runnable() {
            @Override
            public void run() {
                InterstitialAd.clickShowing();
            }
        });
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        new PartnerRun().rewardedShownCompletedAndDismissed("facebook");
    }

    @Test
    public void nativeAdFillsTheBannerSlotAndTakesClicks() throws Exception {
        PartnerRun run = new PartnerRun();
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "facebook", run).loadAd(null);
        run.await("loaded");
        // The native ad's clickable view is the first child of the banner view; performClick
        // returns true only when a click listener is attached.
        assertTrue(((ViewGroup) run.view).getChildAt(0).performClick());
        run.await("clicked");
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        AdSettings.failLoads = true;
        // The failure is checked through the banner slot, the same path the native test loads
        // through.
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "facebook", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        AdSettings.failLoads = false;
    }
}

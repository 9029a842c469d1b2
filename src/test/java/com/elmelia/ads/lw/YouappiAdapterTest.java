/*
 * Drives YouAppi through PartnerRun: the interstitial show, click and dismiss flow and the
 * rewarded show, complete and dismiss flow. The failure test sets the static YouAPPi.failLoads and
 * loads a rewarded ad, expecting NO_FILL. loadsSucceedAgain clears the flag after each test.
 */
package com.elmelia.ads.lw;

import com.elmelia.ads.mediation.LVDORewardedAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.youappi.sdk.YouAPPi;
import com.youappi.sdk.ads.YAInterstitialVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A7: YouAppi interstitial and rewarded video through the mediation SDK (config names YouappiMediator). */
@RunWith(RobolectricTestRunner.class)
public class YouappiAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        new PartnerRun().interstitialShownClickedAndDismissed("youappi", new Runnable() {
            @Override
            public void run() {
                // This is the click step that interstitialShownClickedAndDismissed runs while the
                // YouAppi video ad is showing.
                YAInterstitialVideoAd.clickShowing();
            }
        });
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        new PartnerRun().rewardedShownCompletedAndDismissed("youappi");
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        YouAPPi.failLoads = true;
        // The failure is checked on a rewarded ad; it must reach the app as a "failed NO_FILL"
        // event.
        new LVDORewardedAd(run.activity, "youappi", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        YouAPPi.failLoads = false;
    }
}

/*
 * Runs Chartboost interstitial and rewarded ads through the mediation SDK's shared PartnerRun
 * flows. It also checks that a load failure forced with the static Chartboost.failLoads flag
 * reaches the app's listener as NO_FILL. The @After method clears that flag so it cannot affect
 * other tests.
 */
package com.elmelia.ads.lw;

import com.chartboost.sdk.Chartboost;
import com.elmelia.ads.mediation.LVDORewardedAd;
import com.elmelia.ads.mediation.PartnerRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A2: Chartboost interstitial and rewarded ads through the mediation SDK (config names ChartboostMediator). */
@RunWith(RobolectricTestRunner.class)
public class ChartboostAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        new PartnerRun().interstitialShownClickedAndDismissed("chartboost", new Runnable() {
            @Override
            public void run() {
                // PartnerRun decides when to run this; it clicks the interstitial that is
                // currently showing.
                Chartboost.clickShowing();
            }
        });
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        new PartnerRun().rewardedShownCompletedAndDismissed("chartboost");
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        Chartboost.failLoads = true;
        // The rewarded ad class is used here, so this failure goes through the rewarded path.
        new LVDORewardedAd(run.activity, "chartboost", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        Chartboost.failLoads = false;
    }
}

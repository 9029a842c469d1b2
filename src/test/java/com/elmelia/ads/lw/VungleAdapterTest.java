/*
 * Runs Vungle interstitial and rewarded ads through PartnerRun's shared show, click, complete and
 * dismiss flows. A third test sets the static Vungle.failLoads and expects the app to hear
 * NO_FILL. loadsSucceedAgain clears that flag after every test, so the static setting does not
 * leak into later tests.
 */
package com.elmelia.ads.lw;

import com.elmelia.ads.mediation.LVDOInterstitialAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A5: Vungle interstitial and rewarded ads through the mediation SDK, which initialises Vungle. */
@RunWith(RobolectricTestRunner.class)
public class VungleAdapterTest {

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        new PartnerRun().interstitialShownClickedAndDismissed("vungle", new Runnable() {
            @Override
            public void run() {
                // This is the click step passed to interstitialShownClickedAndDismissed; it makes
                // the showing Vungle ad report a click.
                Vungle.clickShowing();
            }
        });
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        new PartnerRun().rewardedShownCompletedAndDismissed("vungle");
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        Vungle.failLoads = true;
        // loadAd(null) loads without a request object. run serves as both the activity holder and
        // the listener whose events await checks.
        new LVDOInterstitialAd(run.activity, "vungle", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @After
    public void loadsSucceedAgain() {
        Vungle.failLoads = false;
    }
}

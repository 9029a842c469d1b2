/*
 * Loads Yahoo native ads into an INVIEW_LEADERBOARD banner through LVDOBannerAd, with a PartnerRun
 * as the listener. The tests check that the headline text arrives and that a click is reported,
 * that a failure reaches the app as NO_FILL, and that an ad with no branding logo still loads.
 * FlurryAdNative.failLoads and FlurryAdNative.withoutLogo are static, so loadsSucceedAgain resets
 * both after every test.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.elmelia.ads.lw.yahoo.R;
import com.elmelia.ads.mediation.LVDOAdSize;
import com.elmelia.ads.mediation.LVDOBannerAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.flurry.android.ads.FlurryAdNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A6: Yahoo (Flurry) native ads in a banner slot through the mediation SDK. */
@RunWith(RobolectricTestRunner.class)
public class YahooAdapterTest {

    @Test
    public void nativeAdFillsTheBannerSlotAndTakesClicks() throws Exception {
        PartnerRun run = new PartnerRun();
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "yahoo", run).loadAd(null);
        run.await("loaded");
        // The headline is looked up by the yahoo module's R.id.ad_headline inside the view that
        // run recorded for the loaded banner.
        TextView headline = (TextView) run.view.findViewById(R.id.ad_headline);
        assertEquals("Yahoo native ad", headline.getText().toString());
        // Clicks the headline's parent. performClick returns true only when that view has a click
        // listener, so this assertion also proves the adapter wired one up.
        assertTrue(((View) headline.getParent()).performClick());
        run.await("clicked");
    }

    @Test
    public void failedLoadReachesTheApp() throws Exception {
        PartnerRun run = new PartnerRun();
        FlurryAdNative.failLoads = true;
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "yahoo", run).loadAd(null);
        run.await("failed NO_FILL");
    }

    @Test
    public void nativeAdWithoutABrandingLogoLoads() throws Exception {
        PartnerRun run = new PartnerRun();
        // With no branding logo, the ad must still be reported as "loaded" and not as a failure.
        FlurryAdNative.withoutLogo = true;
        new LVDOBannerAd(run.activity, LVDOAdSize.INVIEW_LEADERBOARD, "yahoo", run).loadAd(null);
        run.await("loaded");
    }

    @After
    public void loadsSucceedAgain() {
        // Both flags must be cleared here, because any test that sets one could otherwise leave it
        // set for the next test.
        FlurryAdNative.failLoads = false;
        FlurryAdNative.withoutLogo = false;
    }
}

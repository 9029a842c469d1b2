/*
 * Runs the rewarded video ad against the stub server: loading, playing to the end, the reward
 * callback and its signature, plus the load throttle. showAndComplete shows the ad with fixed
 * user, name and amount values, plays it to the end and returns the reward callback URL. The tests
 * then read that URL's query parameters. The shared-partner test uses PartnerRun so that a real
 * adapter holds the ad.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.Uri;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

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
        server.stop();
    }

    /**
     * The secret key is the only argument that changes between tests. user-1, gold and 5 are
     * fixed, and the assertions below check for them.
     */
    private Uri showAndComplete(LVDORewardedAd ad, String secretKey) {
        ad.showRewardAd(secretKey, "user-1", "gold", "5");
        AdTests.playToEnd(activity, events);
        // The returned URI is parsed from the first captured request whose URL contains /reward?.
        return Uri.parse(Loopers.awaitRequest(server, "/reward?").url());
    }

    @Test
    public void fillIsShownCompletedAndRewarded() {
        LVDORewardedAd ad = new LVDORewardedAd(activity, "unit2", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        assertTrue(ad.isReady());
        assertTrue(server.await("/vast/unit2", 0).query.contains("at=rewardvideo"));

        // unit2 accepts an empty secret key, so the ad still shows and the reward is still sent.
        Uri reward = showAndComplete(ad, "");
        assertEquals("[loaded, shown, completed, dismissed]", events.toString());
        assertEquals("1", reward.getQueryParameter("p"));
        // u, n and a carry the user id, the name and the amount exactly as they were passed to
        // showRewardAd.
        assertEquals("user-1", reward.getQueryParameter("u"));
        assertEquals("gold", reward.getQueryParameter("n"));
        assertEquals("5", reward.getQueryParameter("a"));
        // ts must parse as a positive long. The test does not check its exact value.
        assertTrue(Long.parseLong(reward.getQueryParameter("ts")) > 0);
        Loopers.awaitRequest(server, "/trk/vast?e=complete&k=unit2");
        AdTests.awaitPosted(server, "vi");
    }

    @Test
    public void serverToServerNeedsTheSecretAndSignsTheCallback() throws Exception {
        LVDORewardedAd ad = new LVDORewardedAd(activity, "s2s", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        try {
            // For the s2s unit, an empty secret is refused with IllegalArgumentException before
            // anything is shown.
            ad.showRewardAd("", "user-1", "gold", "5");
            fail("a server-to-server ad needs the secret key");
        } catch (IllegalArgumentException expected) {
        }

        Uri reward = showAndComplete(ad, "key-1");
        String ts = reward.getQueryParameter("ts");
        // d must be SHA-256 applied twice to key, auction id, user, amount, name and ts joined in
        // that order. Note that amount comes before name, the reverse of the argument order. The
        // input here is "key-1auction-s2suser-15gold" followed by ts.
        assertEquals(sha256(sha256("key-1" + "auction-s2s" + "user-1" + "5" + "gold" + ts)),
                reward.getQueryParameter("d"));
    }

    @Test
    public void noFillReachesFailure() {
        LVDORewardedAd ad = new LVDORewardedAd(activity, "nofill", listener);
        ad.loadAd(null);
        AdTests.await(events, "failed NO_FILL");
        assertFalse(ad.isReady());
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte hash gives a 64-character
     * string.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void showingAnAdThePartnerNoLongerHoldsReportsAShowError() throws Exception {
        // Google keeps one rewarded ad for the whole app: two loaded ads share it, and the first show uses it up.
        PartnerRun app = new PartnerRun();
        LVDORewardedAd first = new LVDORewardedAd(app.activity, "google", app);
        first.loadAd(null);
        app.await("loaded");
        // Ten seconds later, the throttle lets the next load through.
        ReflectionHelpers.setStaticField(LVDORewardedAd.class, "sRequestTimestamp", 0L);
        AdEvents second = new AdEvents();
        LVDORewardedAd secondAd = new LVDORewardedAd(app.activity, "google", second);
        secondAd.loadAd(null);
        AdTests.await(second.events, "loaded");

        first.showRewardAd("secret", "user", "coins", "1");
        secondAd.showRewardAd("secret", "user", "coins", "1");
        // The second ad reports a show error with INTERNAL_ERROR and never reports shown, because
        // the first show has used up the partner's single ad.
        assertEquals("[loaded, shown error INTERNAL_ERROR]", second.events.toString());
    }

    @Test
    public void everyLoadInsideTheTenSecondsIsRefused() {
        LVDORewardedAd ad = new LVDORewardedAd(activity, "unit2", listener);
        ad.loadAd(null);
        // The two loads inside the window fail at once, and only the first one goes on to load and
        // send a config request.
        ad.loadAd(null);
        ad.loadAd(null);
        assertEquals("[failed TOO_MANY_MEDIATION_REQUESTS, failed TOO_MANY_MEDIATION_REQUESTS]", events.toString());
        AdTests.await(events, "loaded");
        assertEquals(1, server.count("/adserver/ssp/getconfig"));
    }
}

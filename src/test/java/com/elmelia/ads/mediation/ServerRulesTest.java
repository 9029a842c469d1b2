/*
 * Each test loads ads against the stub server and inspects the config request bodies, the tracking
 * posts and the local auction store. load resets the SDK before every ad but keeps the server, so
 * one test can chain several units and look back over every request it made. Values that persist
 * between loads, such as the A/B group and the session count, show up when those bodies are
 * compared in sequence.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elmelia.stub.server.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the auction config sets (ad_enabled, pacing, A/B test), the session count, and auction tracking: stored, posted, retried. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    private StubAdServer server;
    private Activity activity;
    private final AdEvents listener = new AdEvents();
    private final List<String> events = listener.events;

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads a fresh interstitial for the unit and returns the auction config request it sent. */
    private JSONObject load(String unit, String outcome) throws Exception {
        AdTests.reset(activity, server);
        events.clear();
        new LVDOInterstitialAd(activity, unit, listener).loadAd(null);
        AdTests.await(events, outcome);
        JSONObject body = null;
        for (StubAdServer.Request r : server.requests()) {
            if (r.path.equals("/adserver/ssp/getconfig") && r.body.contains("\"" + unit + "\"")) {
                body = new JSONObject(r.body);
            }
        }
        return body;
    }

    @Test
    public void disabledAdsAreBlocked() throws Exception {
        load("disabled", "failed NO_FILL");
        AdTests.awaitPosted(server, "blked_ad_control");
        // When ads are disabled, no VAST request is sent at all.
        assertEquals(0, server.count("/vast/"));
    }

    @Test
    public void pacingBlocksTheLoadRightAfterAShownAd() throws Exception {
        AdTests.reset(activity, server);
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, "pace", listener);
        ad.loadAd(null);
        AdTests.await(events, "loaded");
        ad.show();
        AdTests.playToEnd(activity, events);

        // This load comes right after the first ad was shown, so pacing refuses it with NO_FILL
        // and posts blked_pacing.
        ad.loadAd(null);
        AdTests.await(events, "failed NO_FILL");
        AdTests.awaitPosted(server, "blked_pacing");
    }

    @Test
    public void abTestIsStoredSentBackAndCleared() throws Exception {
        // The order matters. The abtest load sends no group, and its answer stores one. The unit1
        // load sends group b back. The abclear load still sends the group, and its answer clears
        // it, so the unit2 load sends none. The stored group survives AdTests.reset.
        assertFalse(load("abtest", "loaded").has("ab_test"));
        assertEquals("b", load("unit1", "loaded").getJSONObject("ab_test").getString("group"));
        assertTrue(load("abclear", "loaded").has("ab_test"));
        assertFalse(load("unit2", "loaded").has("ab_test"));
    }

    @Test
    public void sessionCountGrowsAfterHalfAnHourAway() throws Exception {
        assertEquals(1, load("unit1", "loaded").getInt("active_sessions"));
        assertEquals(1, load("unit2", "loaded").getInt("active_sessions"));
        // The last session time is moved back 31 minutes (1,860,000 ms), past the half-hour gap,
        // so the next load counts a new session.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("com.elmelia.ads.lw.LAST_SESSION", System.currentTimeMillis() - 31 * 60 * 1000L).apply();
        assertEquals(2, load("unit3", "loaded").getInt("active_sessions"));
    }

    @Test
    public void trackingJobPostsStoredEventsAndKeepsThemWhenThePostFails() throws Exception {
        load("trackfail", "loaded");
        // A won auction posts nothing at once: its si and ssp_win rows wait in the database.
        AdTests.awaitStored(activity, "ssp_win");
        assertEquals(0, server.count("/track/"));

        TrackingManager job = Robolectric.buildService(TrackingManager.class).create().get();
        // onHandleWork is called directly to run one pass of the job.
        job.onHandleWork(new Intent());
        String posted = server.await("/track/error500", 0).body;
        assertTrue(posted, posted.contains("\"measure\":\"si\"") && posted.contains("\"measure\":\"ssp_win\""));
        // The post got an error, so the auction row stays in the database.
        assertEquals(1, TrackingDatabase.getInstance(activity).getAllAuctions().size());
        // The job runs at most once per half hour.
        job.onHandleWork(new Intent());
        assertEquals(1, server.count("/track/"));
    }

    @Test
    public void trackingJobClearsWhatTheEndpointAccepted() throws Exception {
        load("unit1", "loaded");
        AdTests.awaitStored(activity, "ssp_win");
        Robolectric.buildService(TrackingManager.class).create().get().onHandleWork(new Intent());
        assertTrue(server.await("/track", 0).body.contains("\"measure\":\"ssp_win\""));
        // The endpoint accepted the post, so the job deletes the stored auctions.
        assertEquals(0, TrackingDatabase.getInstance(activity).getAllAuctions().size());
    }

    @Test
    public void losingPartnerIsPostedAtOnce() throws Exception {
        load("duo", "loaded");
        String posted = AdTests.awaitPosted(server, "ssp_lost");
        // In the duo scenario, the losing partner's ssp_lost event is posted right away with
        // partner_id 2.
        assertTrue(posted, posted.contains("\"partner_id\":\"2\""));
    }
}

/*
 * Tests Chocolate's public API: init success and failure against stub server keys, the segment
 * values sent with a rewarded prefetch, and the GDPR, user id and segment setters read back. It
 * also checks the logging switch. The initializer is a singleton, so setUp sets it to
 * not_initialized. callback writes "success" or "error" into outcome, and awaitOutcome runs the
 * main looper until one of them has been written.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChocolateTest {

    private StubAdServer server;
    private Activity activity;
    /**
     * A one-element array so that the anonymous callback can write the result the wait loop reads.
     */
    private final String[] outcome = new String[1];

    private final InitCallback callback = new InitCallback() {
        @Override
        public void onSuccess() {
            outcome[0] = "success";
        }

        @Override
        public void onError(String message) {
            outcome[0] = "error";
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LVDOConstants.setConfigUrl(activity, server.httpsBase());
        // The initializer is a process-wide singleton; each test starts from a fresh state.
        ChocolateInitializer.getInstance().state = ChocolateInitializer.InitState.not_initialized;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void awaitOutcome() {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        }, 20000);
    }

    @Test
    public void initLoadsPartnersAndPrefetchSendsSegments() throws Exception {
        // The segment values are set before init, so the prefetch that init starts already carries
        // them.
        Chocolate.setTotalInAppPurchases(activity, 12.5f);
        Chocolate.setCustomSegmentProperty(activity, "level", "7");
        Chocolate.init(activity, "seg", new LVDOAdRequest(activity), callback);
        awaitOutcome();

        assertEquals("success", outcome[0]);
        assertTrue(Chocolate.isInitialized());
        // The init config is fetched under the api key "seg" and the version in the path.
        assertNotNull(server.await("/getinitconfig/seg/2.8.5", 1000));
        // The rewarded partner of the init config starts a rewarded prefetch: its auction request
        // carries the segment values.
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.count("/getconfig") > 0;
            }
        }, 20000);
        JSONObject body = new JSONObject(server.await("/getconfig", 1000).body);
        assertEquals("seg", body.getString("apikey"));
        assertEquals("rewardvideo", body.getString("ad_unit"));
        // The float 12.5 is sent as the JSON string "12.5", and the custom property as a string
        // under custom.
        assertEquals("12.5", body.getString("in_app_purchase_amount"));
        assertEquals("7", body.getJSONObject("custom").getString("level"));
    }

    @Test
    public void initFailsOnServerError() {
        // The two-argument init is used here. With the stub's error500 key, init must call onError
        // and leave the SDK uninitialized.
        Chocolate.init(activity, "error500", callback);
        awaitOutcome();

        assertEquals("error", outcome[0]);
        assertFalse(Chocolate.isInitialized());
    }

    @Test
    public void initWithOnlyTheChocolateEntryReportsSuccess() {
        // A config that holds only the chocolate entry still counts as a successful init.
        Chocolate.init(activity, "onlychocolate", callback);
        awaitOutcome();

        assertEquals("success", outcome[0]);
        assertTrue(Chocolate.isInitialized());
    }

    @Test
    public void gdprAndSegmentValuesReadBack() {
        Chocolate.setGDPR(activity, true, "consent-1");
        assertTrue(Chocolate.isSubjectToGDPR(activity));
        assertTrue(Chocolate.isGDPRConsentAvailable(activity));
        assertEquals("consent-1", Chocolate.getGDPRConsentString(activity));
        // Clearing the flag with a null consent string reads back as not subject to GDPR.
        Chocolate.setGDPR(activity, false, null);
        assertFalse(Chocolate.isSubjectToGDPR(activity));

        Chocolate.setUserId(activity, "user-9");
        assertEquals("user-9", Chocolate.getUserId(activity));
        Chocolate.setTotalInAppPurchases(activity, 3.5f);
        assertEquals(3.5f, Chocolate.getTotalInAppPurchases(activity), 0.001f);
        Chocolate.setCustomSegmentProperty(activity, "a", "1");
        Chocolate.setCustomSegmentProperty(activity, "b", "2");
        assertEquals("1", Chocolate.getCustomSegmentProperty(activity, "a"));
        Chocolate.deleteCustomSegmentProperty(activity, "a");
        assertNull(Chocolate.getCustomSegmentProperty(activity, "a"));
        // After "a" is deleted only "b" remains, so the property object has a length of 1.
        assertEquals(1, Chocolate.getAllCustomSegmentProperties(activity).length());
        Chocolate.deleteAllCustomSegmentProperties(activity);
        // After everything is deleted the getter returns null, not an empty object.
        assertNull(Chocolate.getAllCustomSegmentProperties(activity));
    }

    @Test
    public void loggingSwitch() {
        // Logging is off by default, according to the enable_elmelia_logs resource.
        assertFalse(activity.getResources().getBoolean(R.bool.enable_elmelia_logs));
        ElmeliaLogger.enable(true);
        ElmeliaLogger.d("switch", "on");
        ElmeliaLogger.enable(false);
        ElmeliaLogger.d("switch", "off");
        // The log tag is TAG followed by the caller's tag. Only the call made while logging was
        // enabled produces an entry, so there is exactly one and its message is "on".
        assertEquals(1, ShadowLog.getLogsForTag(ElmeliaLogger.TAG + "switch").size());
        assertEquals("on", ShadowLog.getLogsForTag(ElmeliaLogger.TAG + "switch").get(0).msg);
    }
}

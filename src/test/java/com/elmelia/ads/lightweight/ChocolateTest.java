/*
 * Robolectric tests of Chocolate. Each test starts StubAdServer, points the config URL at it and
 * drives the SDK, pumping loopers until callbacks arrive. The tests cover init failing and then
 * succeeding, a boot broadcast reaching the job service prefetch along with its throttle, and GDPR
 * and user values being stored and sent on an ad request.
 */
package com.elmelia.ads.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elmelia.ads.lw.LightweightTestMediator;
import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.elmelia.ads.mediation.InitCallback;

/** Lightweight SDK from its Chocolate entry, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChocolateTest {

    private StubAdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must run before any SDK call, so that init and ad requests go to the test server.
        LVDOConstants.setConfigUrl(activity, server.httpsBase());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs init and loops until either callback fires or 10000 ms pass; returns "success",
     * "error", or null on timeout.
     */
    private String init(String apiKey) {
        final String[] result = new String[1];
        Chocolate.init(activity, apiKey, new InitCallback() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onError(String message) {
                result[0] = "error";
            }
        });
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        }, 10000);
        return result[0];
    }

    @Test
    public void initFailsWithoutPartnersAndSucceedsOnRetry() {
        // The config served for this key has no partners, so init reports an error and the SDK is
        // not marked initialised.
        assertEquals("error", init("onlychocolate"));
        assertFalse(Chocolate.isInitialized(activity));

        assertEquals("success", init("lwkey"));
        assertTrue(Chocolate.isInitialized(activity));
        // Checks that the server received the init config request for the second key.
        server.await("/adserver/ssp/getinitconfig/lwkey/", 0);
    }

    @Test
    public void bootCompletedReachesTheJobServicePrefetch() {
        assertEquals("success", init("lwprefetch"));
        // Counter kept by LightweightTestMediator; this baseline excludes prefetches done during
        // init.
        int prefetchesAfterInit = LightweightTestMediator.prefetches;

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to BootCompleteReceiver, which enqueues
        // the job.
        shadowOf(Looper.getMainLooper()).idle();
        // Job id 1000 is the one the enqueue is expected to schedule, with
        // ChocolateJobIntentService as its service.
        JobInfo job = shadowOf((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000);
        assertEquals(ChocolateJobIntentService.class.getName(), job.getService().getClassName());

        // The host runs the job: the scheduler stand-in keeps the JobInfo, so the work intent is handed over here.
        ChocolateJobIntentService service = Robolectric.buildService(ChocolateJobIntentService.class).create().get();
        // The boot intent skips the interval wait, so exactly one prefetch follows.
        service.onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(prefetchesAfterInit + 1, LightweightTestMediator.prefetches);

        // A screen-on event right after is inside the 30-minute throttle.
        service.onHandleWork(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(prefetchesAfterInit + 1, LightweightTestMediator.prefetches);
    }

    @Test
    public void gdprAndUserValuesReadBackAndGdprGoesOnTheAdRequest() throws Exception {
        // Each setter's value is read back through its getter before any ad is requested.
        Chocolate.setGDPR(activity, true, "CONSENT-1");
        Chocolate.setTotalInAppPurchases(activity, 3);
        Chocolate.setUserId(activity, "user-7");
        assertTrue(Chocolate.isSubjectToGDPR(activity));
        assertTrue(Chocolate.isGDPRConsentAvailable(activity));
        assertEquals("CONSENT-1", Chocolate.getGDPRConsentString(activity));
        assertEquals(3, Chocolate.getTotalInAppPurchases(activity));
        assertEquals("user-7", Chocolate.getUserId(activity));

        final View[] banner = new View[1];
        new LVDOBannerAd(activity, LVDOAdSize.IAB_MRECT, "lwkey", new LVDOBannerAdListener() {
            @Override public void onBannerAdLoaded(View view) { banner[0] = view; }
            @Override public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) { }
            @Override public void onBannerAdClicked(View view) { }
            @Override public void onBannerAdClosed(View view) { }
        }).loadAd(new LVDOAdRequest(activity));
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner[0] != null;
            }
        }, 15000);
        // The first request for the ad must carry the GDPR flag as 1 and the consent string given
        // above.
        assertTrue(server.await("/ad/lwkey", 0).query.contains("&gdpr=1&consent=CONSENT-1"));
    }
}

/*
 * Checks the background prefetch job. A screen-on broadcast after init, or a boot-completed
 * broadcast, enqueues ChocolateJobIntentService under its own JobScheduler id. runJob then calls
 * onHandleWork directly, standing in for the scheduler. Success is judged by whether the MobileAds
 * shared rewarded ad got loaded and by the BG_TIMESTAMP preference the job writes. setUp undoes
 * the process-wide state that reset leaves behind: the init state, the screen receiver flag, the
 * InitManager singleton and JobIntentService's cached enqueuers.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

/** SCREEN_ON (after init) and BOOT_COMPLETED enqueue the background job, whose work prefetches through the partners. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPrefetchTest {

    /**
     * This is the SharedPreferences key under which the job stores the time of its last run, in
     * milliseconds.
     */
    private static final String BG_TIMESTAMP = "com.elmelia.ads.lw.BG_TIMESTAMP";

    private StubAdServer server;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTests.reset(activity, server);
        // Set back to not_initialized because these tests run Chocolate.init or the boot init
        // themselves.
        ChocolateInitializer.getInstance().state = ChocolateInitializer.InitState.not_initialized;
        // With the flag false, the next init registers the screen-on receiver again for this
        // test's activity.
        ReflectionHelpers.setStaticField(ChocolateInitializer.class, "screenReceiverRegistered", false);
        // Replaces the singleton with a newly constructed InitManager, so isInitialized starts out
        // false.
        ReflectionHelpers.setStaticField(InitManager.class, "instance",
                ReflectionHelpers.callConstructor(InitManager.class));
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of the app that made it.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // MobileAds.failLoads is static, so it is set explicitly, making the prefetch load succeed
        // in every test.
        MobileAds.failLoads = false;
        newGoogleRewardedInstance();
    }

    /** The Google stand-in's shared rewarded ad, which the Google adapter's nativePrefetch loads, starts unloaded. */
    private static void newGoogleRewardedInstance() {
        ReflectionHelpers.setStaticField(MobileAds.class, "sRewardedVideoAd", null);
    }

    private boolean googlePrefetched() {
        // Reads the shared instance that the job's prefetch loads; after newGoogleRewardedInstance
        // it starts out unloaded.
        return MobileAds.getRewardedVideoAdInstance(activity).isLoaded();
    }

    @After
    public void tearDown() {
        newGoogleRewardedInstance();
        server.stop();
    }

    private JobScheduler jobs() {
        return (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The job {@code id} is pending, for {@code service}: two services under one id would replace each other's work. */
    private void assertPending(int id, Class<?> service) {
        // getPendingJob returns null when nothing was scheduled under that id.
        JobInfo job = jobs().getPendingJob(id);
        assertNotNull("no job " + id, job);
        assertEquals(service.getName(), job.getService().getClassName());
    }

    /** The host runs the enqueued job's work, as JobScheduler would. */
    private void runJob(String action) {
        // Runs the work synchronously on this thread, skipping the scheduler. advance(0) then runs
        // whatever the work posted to the main looper.
        Robolectric.setupService(ChocolateJobIntentService.class).onHandleWork(new Intent(action));
        Loopers.advance(0);
    }

    @Test
    public void screenOnAfterInitPrefetches() {
        // A one-element array so that the anonymous callback can set the flag the wait loop reads.
        final boolean[] done = new boolean[1];
        Chocolate.init(activity, "google", null, new InitCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
            }
        });
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for both the init callback and the prefetched rewarded ad.
                return done[0] && LVDORewardedAd.sPrefetchedRewardedAd != null;
            }
        }, 20000);
        // The init's own rewarded prefetch auction has loaded the shared ad and ended (a Google request still in
        // progress would make the job's prefetch skip Google); the job's prefetch is watched on a new shared ad.
        newGoogleRewardedInstance();
        // 31 minutes ago is just over the 30-minute gap, so the first screen-on job has to do its
        // work.
        long lastRun = System.currentTimeMillis() - 31 * 60 * 1000;
        // commit() writes synchronously, so the value is stored before the broadcast's job reads
        // it.
        prefs.edit().putLong(BG_TIMESTAMP, lastRun).commit();

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Loopers.advance(0);
        // A screen-on after init enqueues both the prefetch job (1002) and the TrackingManager job
        // (1001).
        assertPending(1002, ChocolateJobIntentService.class);
        assertPending(1001, TrackingManager.class);

        runJob(Intent.ACTION_SCREEN_ON);
        assertTrue(googlePrefetched());
        long marked = prefs.getLong(BG_TIMESTAMP, 0);
        // The job moves the timestamp forward, e.g. from now minus 31 minutes to now.
        assertTrue(marked > lastRun);

        // A second screen-on within 30 minutes does no work.
        SystemClock.sleep(5);
        newGoogleRewardedInstance();
        runJob(Intent.ACTION_SCREEN_ON);
        assertFalse(googlePrefetched());
        assertEquals(marked, prefs.getLong(BG_TIMESTAMP, 0));
    }

    @Test
    public void bootCompletedPrefetches() {
        // No init runs in this test, so the boot job depends on this saved key to know which
        // config to init with.
        LVDOAdUtil.saveLastApiKey(activity, "google");
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Loopers.advance(0);
        // Both SDKs' boot receivers enqueue their own job service, each under its own id.
        assertPending(1002, ChocolateJobIntentService.class);
        assertPending(1000, com.elmelia.ads.lightweight.ChocolateJobIntentService.class);
        // Boot does not enqueue the TrackingManager job under 1001.
        assertNull(jobs().getPendingJob(1001));

        runJob(Intent.ACTION_BOOT_COMPLETED);
        // The job inits through InitManager, then prefetches at once (no 30-minute wait on boot).
        assertEquals(1, server.count("/getinitconfig/google/2.8.5"));
        assertTrue(googlePrefetched());
    }

    @Test
    public void bootCompletedWithNoPartnersDoesNotWaitOutTheInit() {
        // This key's config holds only the chocolate entry, so there is no partner to prefetch
        // through.
        LVDOAdUtil.saveLastApiKey(activity, "onlychocolate");
        long start = System.currentTimeMillis();
        runJob(Intent.ACTION_BOOT_COMPLETED);
        // The job waits up to 45 s for the init's callback; a config without partners still answers it.
        assertTrue(System.currentTimeMillis() - start < 20000);
        // The job's init through InitManager must still have completed.
        assertTrue(InitManager.getInstance().isInitialized());
    }
}

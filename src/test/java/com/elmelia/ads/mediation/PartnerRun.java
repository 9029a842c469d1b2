/*
 * Gives the adapter tests an app whose mediation SDK is initialised anew against a single stub
 * server that lasts the whole JVM. The constructor waits for the previous test's traffic to stop,
 * resets the SDK state and forces the initializer back to not_initialized. It then runs init until
 * one of its two callbacks fires. The ad listener callbacks append to the inherited AdEvents list.
 * await polls that list, and each walk compares it with the full expected order.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Test helper for the adapter tests: an app that initialises the mediation SDK afresh against the stub ad server
 * (init config "adapters": every adapter partner, banner entries only, so init prefetches nothing) and records what
 * its ad listeners hear. An ad unit id names the partner whose auction config the server answers.
 */
public final class PartnerRun extends AdEvents {

    /**
     * The server is started once and never stopped here. Its captured requests therefore pile up
     * across tests, which is why awaitQuiet waits for the count to stop changing rather than for
     * it to reach zero.
     */
    private static StubAdServer sServer;

    public final Activity activity;

    public PartnerRun() throws Exception {
        if (sServer == null) {
            sServer = StubAdServer.start();
        }
        // This must run before the reset, so that prefetch auctions still running from an earlier
        // app cannot land in this app's state.
        awaitQuiet();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTests.reset(activity, sServer);
        // The initializer state is forced back to not_initialized so that init sets the SDK up
        // again for this app.
        ChocolateInitializer.getInstance().state = ChocolateInitializer.InitState.not_initialized;
        // A one-element array lets the anonymous callback set a flag that the polling Callable can
        // read. An error also counts as done, so the constructor never waits the full 10000 ms
        // just because init failed.
        final boolean[] done = new boolean[1];
        Chocolate.init(activity, "adapters", null, new InitCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
                done[0] = true;
            }
        });
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }, 10000);
    }

    /** Lets what the previous test left running (its apps' prefetch auctions) finish first. */
    private static void awaitQuiet() {
        // last[0] holds the request count seen most recently. It starts at -1 so the first poll
        // always counts as a change. last[1] holds the time of that change. For example, if the
        // count is 12 at t=0 and still 12 at t=501, the poll returns true.
        final long[] last = {-1, 0};
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                long now = System.currentTimeMillis();
                int count = sServer.requests().size();
                if (count != last[0]) {
                    last[0] = count;
                    last[1] = now;
                }
                return now - last[1] > 500;
            }
        }, 10000);
    }

    /** Runs the main looper until the listeners heard {@code event}. */
    public void await(final String event) {
        try {
            Loopers.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.contains(event);
                }
            }, 10000);
        } catch (AssertionError e) {
            // The error is thrown again with the events that did arrive, so a failure shows what
            // the listeners heard instead of only a timeout.
            throw new AssertionError("no \"" + event + "\" in " + events);
        }
    }

    /** The interstitial walk of the adapter tests: the partner wins the auction, is shown, {@code click} taps it, it closes. */
    public void interstitialShownClickedAndDismissed(String partner, Runnable click) throws Exception {
        LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, partner, this);
        ad.loadAd(null);
        await("loaded");
        // The unit id is the partner's name, so the partner named by the test must win its own
        // auction.
        assertEquals(partner, ad.getWinningPartnerName());
        ad.show();
        await("shown");
        // The caller passes in the tap, because each partner's full-screen ad is clicked in its
        // own way.
        click.run();
        watch("dismissed");
        // Comparing against the whole list also catches extra or repeated callbacks.
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), events);
    }

    /** The rewarded walk of the adapter tests: loaded, shown, completed, then dismissed. */
    public void rewardedShownCompletedAndDismissed(String partner) throws Exception {
        LVDORewardedAd ad = new LVDORewardedAd(activity, partner, this);
        ad.loadAd(null);
        await("loaded");
        ad.showRewardAd("secret", "user", "coins", "1");
        await("shown");
        watch("dismissed");
        assertEquals(Arrays.asList("loaded", "shown", "completed", "dismissed"), events);
    }

    /** Lets the partner's full-screen ad stay on screen until it closes by itself. */
    public void watch(String closedEvent) {
        // One second of main-looper time passes before the close event is awaited.
        Loopers.advance(1000);
        await(closedEvent);
    }
}

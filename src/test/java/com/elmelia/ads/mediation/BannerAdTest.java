/*
 * Tests LVDOBannerAd against the stub server, with one AdEvents instance as the listener. The
 * banner runs the init itself because setUp undoes the initialized state that reset sets. One test
 * follows a fill through placement in a layout, the visibility rule, the inline video, the
 * impression pixel and the vi tracking post. Another checks that no fill reaches onBannerAdFailed.
 * The third checks that a second load in the same banner is recorded again once its new view is
 * shown.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    private StubAdServer server;
    private Activity activity;
    /**
     * A single recorder for the whole test, so a second load adds to the same events list.
     */
    private final AdEvents listener = new AdEvents();

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTests.reset(activity, server);
        // The banner starts the init itself.
        ChocolateInitializer.getInstance().state = ChocolateInitializer.InitState.not_initialized;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the banner answered the load, with a fill or a failure. */
    private void awaitAnswer() {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops at the first event of any kind, fill or failure, so the following
                // assertion decides which one it was.
                return !listener.events.isEmpty();
            }
        }, 20000);
    }

    @Test
    public void bannerLoadsAttachesAndRecordsImpression() throws Exception {
        LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.IAB_MRECT, "onlychocolate", listener);
        // The first test passes a request object; the other tests pass null.
        banner.loadAd(new LVDOAdRequest(activity));
        awaitAnswer();
        // The list must hold exactly one "loaded", with no failure and no duplicate.
        assertEquals("[loaded]", listener.events.toString());
        final View view = listener.view;
        assertTrue(banner.isReady());
        assertEquals("chocolate", banner.getWinningPartnerName());
        // The winning auction id is expected to be auction-onlychocolate for the onlychocolate
        // key.
        assertEquals("auction-onlychocolate", banner.getWinningAuctionId());

        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Attached but less than half visible in the window: no impression yet.
        root.addView(view, new FrameLayout.LayoutParams(2000, 250));
        Loopers.advance(100);
        // A real-time pause, so that any tracking request sent off the main thread would have had
        // time to reach the server.
        Thread.sleep(500);
        assertEquals(0, server.count("/track"));
        // Fully visible: the impression; the player plays inline; drive the video past its first half second.
        view.setLayoutParams(new FrameLayout.LayoutParams(300, 250));
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Loopers.find(view, VideoView.class) != null;
            }
        }, 5000);
        VideoView video = Loopers.find(view, VideoView.class);
        // The VideoView appears only once the view is visible, which is why the test waits for it.
        // Robolectric never prepares it, so the prepared listener is called by hand.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        video.seekTo(1000);

        // The pixel request must match this exact path and query start.
        Loopers.awaitRequest(server, "/trk/vast?e=impression&k=onlychocolate");
        AdTests.awaitPosted(server, "vi");
        // The config request's body names the unit as inview for an IAB_MRECT banner.
        assertEquals("inview", new JSONObject(server.await("/getconfig", 0).body).getString("ad_unit"));
        banner.destroyView();
        Loopers.advance(100);
        // Even after destroyView and one more looper run, the impression pixel was sent only once.
        assertEquals(1, server.count("e=impression"));
    }

    @Test
    public void noFillReachesOnBannerAdFailed() {
        LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.INVIEW_LEADERBOARD, "nofill", listener);
        banner.loadAd(null);
        awaitAnswer();
        assertEquals("[failed NO_FILL]", listener.events.toString());
        assertFalse(banner.isReady());
    }

    private int postsWith(String measure) {
        int n = 0;
        for (StubAdServer.Request r : server.requests()) {
            // The match is on the body text, so "measure":"vi" counts once per post however many
            // items that post carries.
            if (r.method.equals("POST") && r.path.startsWith("/track") && r.body.contains("\"measure\":\"" + measure + "\"")) {
                n++;
            }
        }
        return n;
    }

    private void awaitLoads(final int count) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Failures count too, so a failed second load would also end this wait; the events
                // assertion afterwards tells a fill from a failure.
                return listener.events.size() >= count;
            }
        }, 20000);
    }

    private void awaitViPosts(final int count) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return postsWith("vi") >= count;
            }
        }, 20000);
    }

    @Test
    public void reloadedBannerRecordsTheNewWinnersImpression() throws Exception {
        LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.IAB_MRECT, "onlychocolate", listener);
        banner.loadAd(null);
        awaitLoads(1);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View first = listener.view;
        root.addView(first, new FrameLayout.LayoutParams(300, 250));
        // The first banner's vi post must arrive before reloading, so the count of 2 below can
        // come only from the new view.
        awaitViPosts(1);

        // Reloads on the same banner object, while its first view is still attached.
        banner.loadAd(null);
        // The app takes the old banner down while the new one loads.
        root.removeView(first);
        awaitLoads(2);
        assertEquals("[loaded, loaded]", listener.events.toString());
        root.addView(listener.view, new FrameLayout.LayoutParams(300, 250));
        // Waits for a second vi post, which can only follow from the new view being attached and
        // visible.
        awaitViPosts(2);
    }
}

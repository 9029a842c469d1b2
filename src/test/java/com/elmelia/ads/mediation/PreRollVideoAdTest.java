/*
 * Runs the pre-roll view, which plays an ad in front of the app's own video. Each test adds a
 * PreRollVideoAd to an activity, loads it or takes over a prefetched one, and then fires the
 * VideoView's prepared and completion listeners by hand. Along the way it checks which VideoView
 * plays which URI and what the listener recorded. Ad events and content events both land in the
 * same listener list, so one string shows the order of the whole run.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PreRollVideoAdTest {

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

    @Test
    public void prerollPlaysThenMainContent() {
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(preroll);
        // The last argument is false here. The prefetch test passes true, and there the content
        // ends up in a dialog.
        preroll.loadAd(new LVDOAdRequest(activity), "preroll1", LVDOAdSize.IAB_MRECT, listener, false);
        // The content path is set after loadAd. It is used only once the ad has finished.
        preroll.setVideoPath("https://content.example/movie.mp4");
        AdTests.await(events, "loaded");
        assertEquals("[loaded]", events.toString());

        preroll.showAd();
        VideoView ad = Loopers.find(preroll, VideoView.class);
        // Robolectric plays no media, so the captured shadow listeners are called directly to
        // stand in for the player.
        shadowOf(ad).getOnPreparedListener().onPrepared(null);
        ad.seekTo(1000);
        AdTests.await(events, "shown");
        shadowOf(ad).getOnCompletionListener().onCompletion(null);
        // Advancing 200 ms lets the view switch to the content player. The VideoView found after
        // that is the one holding the content URI.
        Loopers.advance(200);
        VideoView content = Loopers.find(preroll, VideoView.class);
        assertEquals("https://content.example/movie.mp4", shadowOf(content).getVideoURIString());
        shadowOf(content).getOnPreparedListener().onPrepared(null);
        shadowOf(content).getOnCompletionListener().onCompletion(null);
        // The content's prepared and completed callbacks reach the same listener and come after
        // the ad's completed event.
        assertEquals("[loaded, shown, completed, content prepared, content completed]", events.toString());
    }

    @Test
    public void prefetchedAdIsTakenOverAndContentPlaysFullscreen() {
        PreRollVideoAd.prefetch(activity, "preroll3", null, LVDOAdSize.IAB_MRECT, false);
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test polls the static prefetch slot for up to 20000 ms until the prefetch
                // auction has filled it.
                return PreRollVideoAd.sPrefetchedPrerollVideoAd != null;
            }
        }, 20000);
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        activity.setContentView(preroll);
        preroll.setVideoPath("https://content.example/movie.mp4");
        // loaded is recorded right away, and the server saw only one /getconfig request, so this
        // load took over the prefetched ad instead of running a new auction.
        preroll.loadAd(null, "preroll3", LVDOAdSize.IAB_MRECT, listener, true);
        assertEquals("[loaded]", events.toString());
        assertEquals(1, server.count("/getconfig"));

        preroll.showAd();
        VideoView ad = Loopers.find(preroll, VideoView.class);
        shadowOf(ad).getOnPreparedListener().onPrepared(null);
        shadowOf(ad).getOnCompletionListener().onCompletion(null);
        Loopers.advance(200);
        // In this mode the content plays in a dialog, so its VideoView is searched for in the
        // dialog's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        VideoView content = Loopers.find(dialog.getWindow().getDecorView(), VideoView.class);
        assertEquals("https://content.example/movie.mp4", shadowOf(content).getVideoURIString());
        dialog.dismiss();
        // advance(0) runs the tasks the dismissal posted, so content completed gets recorded.
        Loopers.advance(0);
        assertEquals("[loaded, completed, content completed]", events.toString());
    }

    @Test
    public void notReadyShowAdPlaysContentStraightAway() {
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        preroll.setVideoPath("https://content.example/movie.mp4");
        // showAd on a pre-roll that was never loaded goes straight to the content and sends no
        // request to the server.
        preroll.showAd();
        Loopers.advance(0);
        assertEquals("https://content.example/movie.mp4", shadowOf(Loopers.find(preroll, VideoView.class)).getVideoURIString());
        assertEquals(0, server.requests().size());
    }
}

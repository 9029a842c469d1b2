package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PreRollVideoAdTest {

    private StubAdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    private final PrerollAdListener listener = new PrerollAdListener() {
        @Override
        public void onPrerollAdLoaded(View view) {
            events.add("loaded");
        }

        @Override
        public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode e) {
            events.add("failed " + e);
        }

        @Override
        public void onPrerollAdShown(View view) {
            events.add("shown");
        }

        @Override
        public void onPrerollAdClicked(View view) {
            events.add("clicked");
        }

        @Override
        public void onPrerollAdCompleted(View view) {
            events.add("completed");
        }

        @Override
        public void onPrepareMainContent(MediaPlayer mediaPlayer) {
            events.add("content prepared");
        }

        @Override
        public void onErrorMainContent(MediaPlayer mediaPlayer, int i) {
            events.add("content error");
        }

        @Override
        public void onCompleteMainContent(MediaPlayer mediaPlayer) {
            events.add("content completed");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTests.reset(activity, server);
        ReflectionHelpers.setStaticField(PreRollVideoAd.class, "sRequestTimestamp", 0L);
        PreRollVideoAd.sPrefetchedPrerollVideoAd = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void awaitEvents(final int count) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() >= count;
            }
        }, 20000);
    }

    @Test
    public void prerollPlaysThenMainContent() {
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(preroll);
        preroll.loadAd(new LVDOAdRequest(activity), "preroll1", LVDOAdSize.IAB_MRECT, listener, false);
        preroll.setVideoPath("https://content.example/movie.mp4");
        awaitEvents(1);
        assertEquals("[loaded]", events.toString());

        preroll.showAd();
        VideoView ad = VpaidTest.find(preroll, VideoView.class);
        shadowOf(ad).getOnPreparedListener().onPrepared(null);
        ad.seekTo(1000);
        awaitEvents(2);
        shadowOf(ad).getOnCompletionListener().onCompletion(null);
        Loopers.advance(200);
        VideoView content = VpaidTest.find(preroll, VideoView.class);
        assertEquals("https://content.example/movie.mp4", shadowOf(content).getVideoURIString());
        shadowOf(content).getOnPreparedListener().onPrepared(null);
        shadowOf(content).getOnCompletionListener().onCompletion(null);
        assertEquals("[loaded, shown, completed, content prepared, content completed]", events.toString());
    }

    @Test
    public void prefetchedAdIsTakenOverAndContentPlaysFullscreen() {
        PreRollVideoAd.prefetch(activity, "preroll3", null, LVDOAdSize.IAB_MRECT, false);
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreRollVideoAd.sPrefetchedPrerollVideoAd != null;
            }
        }, 20000);
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        activity.setContentView(preroll);
        preroll.setVideoPath("https://content.example/movie.mp4");
        preroll.loadAd(null, "preroll3", LVDOAdSize.IAB_MRECT, listener, true);
        assertEquals("[loaded]", events.toString());
        assertEquals(1, server.count("/getconfig"));

        preroll.showAd();
        VideoView ad = VpaidTest.find(preroll, VideoView.class);
        shadowOf(ad).getOnPreparedListener().onPrepared(null);
        shadowOf(ad).getOnCompletionListener().onCompletion(null);
        Loopers.advance(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        VideoView content = VpaidTest.find(dialog.getWindow().getDecorView(), VideoView.class);
        assertEquals("https://content.example/movie.mp4", shadowOf(content).getVideoURIString());
        dialog.dismiss();
        Loopers.advance(0);
        assertEquals("[loaded, completed, content completed]", events.toString());
    }

    @Test
    public void notReadyShowAdPlaysContentStraightAway() {
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        preroll.setVideoPath("https://content.example/movie.mp4");
        preroll.showAd();
        Loopers.advance(0);
        assertEquals("https://content.example/movie.mp4", shadowOf(VpaidTest.find(preroll, VideoView.class)).getVideoURIString());
        assertEquals(0, server.requests().size());
    }
}

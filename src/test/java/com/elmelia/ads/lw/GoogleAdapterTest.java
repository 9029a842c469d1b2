/*
 * Runs Google banner, interstitial, rewarded and VAST preroll ads through the mediation SDK, with
 * PartnerRun recording the listener events in order. The preroll test plays the player's part by
 * hand. It fires the prepared listener, seeks into the video and fires completion, and waits at
 * each step for the matching event.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.elmelia.ads.mediation.LVDOAdSize;
import com.elmelia.ads.mediation.LVDOBannerAd;
import com.elmelia.ads.mediation.PartnerRun;
import com.elmelia.ads.mediation.PreRollVideoAd;
import com.elmelia.ads.testing.Loopers;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;

/** A4: Google banner, interstitial, rewarded and preroll (VAST) ads through the mediation SDK. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAdapterTest {

    @Test
    public void bannerLoadsAndTakesClicks() throws Exception {
        PartnerRun run = new PartnerRun();
        // Every banner size asks the partners for "inview": Google fills a 300x250 banner too.
        new LVDOBannerAd(run.activity, LVDOAdSize.IAB_MRECT, "google", run).loadAd(null);
        run.await("loaded");
        // The view handed to the listener is the partner's AdView itself, so a click on it reaches
        // that partner view directly.
        assertTrue(run.view instanceof AdView);
        assertTrue(run.view.performClick());
        run.await("clicked");
    }

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissed() throws Exception {
        new PartnerRun().interstitialShownClickedAndDismissed("google", new Runnable() {
            @Override
            public void run() {
                InterstitialAd.clickShowing();
            }
        });
    }

    @Test
    public void rewardedLoadsShowsCompletesAndDismisses() throws Exception {
        new PartnerRun().rewardedShownCompletedAndDismissed("google");
    }

    @Test
    public void prerollPlaysTheVastAdTag() throws Exception {
        PartnerRun run = new PartnerRun();
        PreRollVideoAd preroll = new PreRollVideoAd(run.activity);
        run.activity.setContentView(preroll);
        // The preroll is attached to the activity before loading so that showAd has a window to
        // play in.
        preroll.loadAd(null, "google", LVDOAdSize.IAB_MRECT, run, false);
        run.await("loaded");
        preroll.showAd();
        // Robolectric's VideoView plays nothing: the test plays the platform's part (prepared, half a second in, end).
        VideoView video = Loopers.find(preroll, VideoView.class);
        ShadowVideoView playback = shadowOf(video);
        playback.getOnPreparedListener().onPrepared(new MediaPlayer());
        video.seekTo(1000);
        // run.await keeps polling, so the player's progress posts can run after the seek and
        // report "shown".
        run.await("shown");
        assertTrue(video.performClick());
        run.await("clicked");
        playback.getOnCompletionListener().onCompletion(null);
        run.await("completed");
        // The order shows each event was reported once, with the click falling between "shown" and
        // completion.
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "completed"), run.events);
    }
}

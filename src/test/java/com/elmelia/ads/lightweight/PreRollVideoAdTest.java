/*
 * Drives PreRollVideoAd and CordovaPrerollAd against a StubAdServer that is started for each test,
 * and records every listener callback as a string in the shared events list so each test can
 * assert the exact order of callbacks. setUp points the LVDOConstants config URL at the server's
 * HTTPS base before any ad is built, so config, media and tracker requests all go to that server.
 * Robolectric's VideoView plays nothing, so the tests fire the shadow's prepared and completion
 * listeners themselves. They move the main looper forward with Loopers.advance so that the
 * player's delayed posts run.
 */
package com.elmelia.ads.lightweight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Lightweight preroll (PreRollVideoAd, then the main content) and Cordova preroll against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreRollVideoAdTest {

    private StubAdServer server;
    private Activity activity;
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time; both the
     * preroll listener and the Cordova listener append to it.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This must run before any loadAd, because the SDK reads the config URL from the activity
        // when it fetches the ad config.
        LVDOConstants.setConfigUrl(activity, server.httpsBase());
    }

    @After
    public void tearDown() {
        // This runs even when a test fails, so the next test can start its own server.
        server.stop();
    }

    /**
     * The count is cumulative over the whole test, so calling waitForEvents(2) after
     * waitForEvents(1) waits for one more callback; the wait gives up after 20000 ms.
     */
    private void waitForEvents(final int count) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Loopers.advance(20); // the player's delayed posts: the main looper's clock keeps pace
                return events.size() >= count;
            }
        }, 20000);
    }

    /**
     * Each callback appends a fixed label, and a failure appends its error code as well, so a
     * whole run can be compared with a single list.
     */
    private final PrerollAdListener listener = new PrerollAdListener() {
        @Override public void onPrerollAdLoaded(View view) { events.add("loaded"); }
        @Override public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode e) { events.add("failed " + e); }
        @Override public void onPrerollAdShown(View view) { events.add("shown"); }
        @Override public void onPrerollAdClicked(View view) { events.add("clicked"); }
        @Override public void onPrerollAdCompleted(View view) { events.add("completed"); }
        @Override public void onPrepareMainContent(MediaPlayer mediaPlayer) { events.add("content prepared"); }
        @Override public void onErrorMainContent(MediaPlayer mediaPlayer, int i) { events.add("content error"); }
        @Override public void onCompleteMainContent(MediaPlayer mediaPlayer) { events.add("content completed"); }
    };

    /**
     * The preroll is attached to the activity before loading so that it has a window, and the main
     * content path is set before loadAd so that playback has something to switch to after the ad.
     * The helper waits for the first callback but does not check whether it was "loaded" or a
     * failure.
     */
    private PreRollVideoAd loadPreroll(String adUnitId) {
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        activity.setContentView(preroll);
        preroll.setVideoPath(server.httpsBase() + "/media/content.mp4");
        preroll.loadAd(new LVDOAdRequest(activity), adUnitId, LVDOAdSize.IAB_MRECT, listener, false);
        waitForEvents(1);
        return preroll;
    }

    @Test
    public void prerollPlaysWithItsVastTrackersThenTheMainContent() {
        PreRollVideoAd preroll = loadPreroll("lwkey");
        // The config request path carries the ad unit key and the size segment that the SDK builds
        // from IAB_MRECT.
        server.await("/adserver/ssp/getconfig/lwkey/preroll/320x250/2.5.5.1", 0);

        preroll.showAd();
        VideoView adVideo = Loopers.find(preroll, VideoView.class);
        ShadowVideoView ad = shadowOf(adVideo);
        // With a duration of 10000 ms, seeking to 8000 puts playback at 80%, past the 25%, 50% and
        // 75% marks. The 600 ms advance lets the progress tick post firstQuartile, midpoint and
        // thirdQuartile, and the completion then adds complete.
        ad.setDuration(10000);
        ad.getOnPreparedListener().onPrepared(null);
        adVideo.seekTo(8000);
        Loopers.advance(600);
        ad.getOnCompletionListener().onCompletion(null);

        // After the ad completes, the player puts in another VideoView for the main content, so a
        // fresh find returns that view and not adVideo.
        ShadowVideoView content = shadowOf(Loopers.find(preroll, VideoView.class));
        assertEquals(server.httpsBase() + "/media/content.mp4", content.getVideoURIString());
        content.getOnPreparedListener().onPrepared(null);
        content.getOnCompletionListener().onCompletion(null);

        // No "clicked" event appears because nothing was clicked, and the content events come only
        // after the ad's "completed".
        assertEquals(Arrays.asList("loaded", "shown", "completed", "content prepared", "content completed"), events);
        for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            // Each tracker is matched by its "e=<event>&" prefix and awaited one at a time, so the
            // order in which they arrive does not matter.
            Loopers.awaitRequest(server, "/trk/vast?e=" + event + "&");
        }
    }

    @Test
    public void aClickOpensTheClickThroughAndSkipLeadsToTheMainContent() {
        PreRollVideoAd preroll = loadPreroll("lwkey");
        preroll.showAd();
        VideoView adVideo = Loopers.find(preroll, VideoView.class);
        shadowOf(adVideo).setDuration(10000);
        shadowOf(adVideo).getOnPreparedListener().onPrepared(null);

        ((View) adVideo.getParent()).performClick();
        assertEquals(server.httpsBase() + "/click?k=lwkey", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_url"));
        Loopers.awaitRequest(server, "/trk/vast?e=click&");

        // At 5000 ms of 10000 the skip offset is reached, and the 600 ms advance lets the tick add
        // the skip button as the container's second child.
        adVideo.seekTo(5000);
        Loopers.advance(600);
        Button skip = (Button) ((ViewGroup) adVideo.getParent()).getChildAt(1);
        skip.performClick();
        // Skipping still reports "completed". No content events appear because this test never
        // fires the content VideoView's listeners.
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "completed"), events);
        assertEquals(server.httpsBase() + "/media/content.mp4", shadowOf(Loopers.find(preroll, VideoView.class)).getVideoURIString());
    }

    @Test
    public void unknownVastElementsAreSkippedAndAMillisecondSkipOffsetWaitsForItsSecond() {
        // The "clockskip" unit's VAST contains unknown elements and a skip offset with a
        // millisecond part, and the ad still loads with only a "loaded" callback.
        PreRollVideoAd preroll = loadPreroll("clockskip");
        assertEquals(Arrays.asList("loaded"), events);
        preroll.showAd();
        VideoView adVideo = Loopers.find(preroll, VideoView.class);
        shadowOf(adVideo).setDuration(10000);
        shadowOf(adVideo).getOnPreparedListener().onPrepared(null);
        Loopers.advance(600);
        ViewGroup player = (ViewGroup) adVideo.getParent();
        // At 0 ms, even after the tick has run, the container holds only the VideoView.
        assertEquals("no skip button before 5 s", 1, player.getChildCount());

        adVideo.seekTo(5000);
        Loopers.advance(600);
        ((Button) player.getChildAt(1)).performClick();
        assertEquals(Arrays.asList("loaded", "shown", "completed"), events);
    }

    @Test
    public void withoutAnAdTheMainContentPlaysAndItsFullScreenButtonSwitchesIcons() {
        // No loadAd is called, so showAd goes straight to the main content path.
        PreRollVideoAd preroll = new PreRollVideoAd(activity);
        activity.setContentView(preroll);
        preroll.setVideoPath(server.httpsBase() + "/media/content.mp4");
        preroll.showAd();
        assertEquals(server.httpsBase() + "/media/content.mp4", shadowOf(Loopers.find(preroll, VideoView.class)).getVideoURIString());

        ImageButton fullScreen = (ImageButton) preroll.findViewById(R.id.exomedia_controls_full_screen_btn);
        fullScreen.performClick();
        // The 700 ms advance lets the full-screen switch run. The first click requests landscape
        // and shows the exit icon, and the second click shows the enter icon again.
        Loopers.advance(700);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.elmelia_ic_exit_fullscreen_white, shadowOf(fullScreen.getDrawable()).getCreatedFromResId());
        fullScreen.performClick();
        Loopers.advance(700);
        assertEquals(R.drawable.elmelia_ic_fullscreen_white, shadowOf(fullScreen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cordovaPrerollListsThePartnersThenNamesTheWinner() {
        // loadAd reports the partner names. The test then calls onAdLoaded with one of those names
        // itself, which makes the ad report that name as the winner.
        CordovaPrerollAd cordova = new CordovaPrerollAd(activity, LVDOAdSize.IAB_MRECT, "lwkey", new CordovaPrerollAdListener() {
            @Override public void onPrerollAdLoaded(List<String> partnerNames) { events.add("partners " + partnerNames); }
            @Override public void onPrerollAdFailed(LVDOConstants.LVDOErrorCode code) { events.add("failed " + code); }
            @Override public void onPrerollAdWinnerSelected(String partnerName) { events.add("winner " + partnerName); }
        });
        cordova.loadAd(new LVDOAdRequest(activity));
        waitForEvents(1);
        cordova.onAdLoaded("chocolate");
        waitForEvents(2);

        assertEquals(Arrays.asList("partners [chocolate]", "winner chocolate"), events);
        // This is the event tracker sent once the winner is named.
        Loopers.awaitRequest(server, "/trk/event?p=1&m=vi");
    }
}

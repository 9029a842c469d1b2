/*
 * Static helpers shared by the mediation tests. reset puts the SDK's process-wide static state
 * back to an initialized state with an empty cache. The video helpers take an ad that show()
 * launched through Robolectric: startAdActivity starts the activity, play prepares the video,
 * finish completes it and playToEnd chains them while waiting for listener events. awaitPosted and
 * awaitStored watch the tracking output, in stub server requests and in TrackingDatabase
 * respectively.
 */
package com.elmelia.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper for the full-screen ad tests: SDK state reset, event waits and the video player drive. */
final class AdTests {

    private AdTests() {
    }

    /** The SDK keeps process-wide state; each test starts from an initialized SDK with nothing cached. */
    static void reset(Activity activity, StubAdServer server) {
        // Points the config URL at this test's stub server before anything else in the SDK makes a
        // request.
        LVDOConstants.setConfigUrl(activity, server.httpsBase());
        // The context field is nulled first so that captureContext records this test's activity
        // and not one left over from an earlier test.
        ReflectionHelpers.setStaticField(Chocolate.class, "applicationContext", null);
        Chocolate.captureContext(activity);
        // Marks the SDK as initialized without running an init. Tests that need a real init set
        // the state back to not_initialized after calling reset.
        ChocolateInitializer.getInstance().state = ChocolateInitializer.InitState.initialized;
        Chocolate.enableChocolateTestAds(false);
        // Zeroes the request timestamps and drops the prefetched ads, so a load in this test
        // neither reuses an ad nor is timed against a request from another test.
        ReflectionHelpers.setStaticField(LVDOInterstitialAd.class, "sRequestTimestamp", 0L);
        ReflectionHelpers.setStaticField(LVDOInterstitialAd.class, "sPrefetchedInterstitialAd", null);
        ReflectionHelpers.setStaticField(LVDORewardedAd.class, "sRequestTimestamp", 0L);
        LVDORewardedAd.sPrefetchedRewardedAd = null;
        ReflectionHelpers.setStaticField(PreRollVideoAd.class, "sRequestTimestamp", 0L);
        PreRollVideoAd.sPrefetchedPrerollVideoAd = null;
        // A new empty map, so requests recorded by earlier tests are not seen by
        // MediationStateManager.
        ReflectionHelpers.setStaticField(MediationStateManager.class, "sRequests", new HashMap<String, Long>());
        // Nulls the singleton, so the next getInstance call builds the tracking database again for
        // this test's context.
        ReflectionHelpers.setStaticField(TrackingDatabase.class, "instance", null);
    }

    static void await(final List<String> events, final String event) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The event must match one recorded entry exactly, e.g. "failed NO_FILL", and it
                // may appear anywhere in the list.
                return events.contains(event);
            }
        }, 20000);
    }

    /** Starts the ad activity that show() asked for. */
    static Activity startAdActivity(Activity origin) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the next launch or null.
        Intent intent = shadowOf(origin).getNextStartedActivity();
        assertNotNull("show() started no activity", intent);
        assertEquals(ChocolateAdActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when
        // videoOf searches them.
        return Robolectric.buildActivity(ChocolateAdActivity.class, intent).setup().get();
    }

    static VideoView videoOf(Activity adActivity) {
        // Searches the ad activity's whole window for a VideoView; the search is done by
        // Loopers.find.
        return Loopers.find(adActivity.getWindow().getDecorView(), VideoView.class);
    }

    /** The video is 10 s long; it is prepared and plays past the point where the impression fires. */
    static void play(VideoView video) {
        ShadowVideoView shadow = shadowOf(video);
        // The duration is set before the seek, so the 1000 ms position is 10% of a known 10000 ms
        // length.
        shadow.setDuration(10000);
        video.seekTo(1000);
        // Calls the prepared listener directly with a null player, because Robolectric's VideoView
        // never prepares a real player.
        shadow.getOnPreparedListener().onPrepared(null);
    }

    /** Moves the video near its end, waits for the player's quartile check, then completes it. */
    static void finish(VideoView video) {
        // 9000 of 10000 ms is 90%, past the 75% third quartile, so the player's check can fire
        // thirdQuartileFired before completion.
        video.seekTo(9000);
        // The cast requires the VideoView's direct parent to be an MVDOMediaPlayer; the flag is
        // then read from that player by reflection.
        final MVDOMediaPlayer player = (MVDOMediaPlayer) video.getParent();
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.<Boolean>getField(player, "thirdQuartileFired");
            }
        }, 10000);
        // Completion is fired only after the quartile flag is true, so the quartile event is
        // recorded before the ad ends.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /** Plays the ad that show() started from its start to its end. */
    static VideoView playToEnd(Activity origin, List<String> events) {
        // The order matters. Waiting for "shown" before finish lets the impression settle, and
        // waiting for "dismissed" confirms the ad activity closed after completion.
        VideoView video = videoOf(startAdActivity(origin));
        play(video);
        await(events, "shown");
        finish(video);
        await(events, "dismissed");
        return video;
    }

    /** Waits until a tracking post to tracker_endpoint has carried the given measure; returns all posted bodies. */
    static String awaitPosted(final StubAdServer server, final String measure) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is a plain substring match on all POST bodies joined together, e.g.
                // "measure":"vi" matches in any of them.
                return trackingPosts(server).contains("\"measure\":\"" + measure + "\"");
            }
        }, 20000);
        // Returns the joined bodies again, so the caller can inspect every tracking post made up
        // to this point.
        return trackingPosts(server);
    }

    /** Waits until the tracking database holds an item with the given measure. */
    static void awaitStored(final Context context, final String measure) {
        Loopers.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every item of every stored auction; TrackingDatabase.getInstance builds
                // the database when reset has nulled it.
                for (TrackingDatabase.Auction auction : TrackingDatabase.getInstance(context).getAllAuctions()) {
                    for (TrackingDatabase.AuctionItem item : auction.items) {
                        if (measure.equals(item.measure)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 20000);
    }

    private static String trackingPosts(StubAdServer server) {
        StringBuilder posted = new StringBuilder();
        for (StubAdServer.Request r : server.requests()) {
            // Only POST requests whose path starts with /track count; GET pixel requests such as
            // /trk/vast are left out.
            if (r.method.equals("POST") && r.path.startsWith("/track")) {
                posted.append(r.body);
            }
        }
        return posted.toString();
    }
}

/*
 * Drives the example activity from one JUnit test by polling. Each pass idles the main looper,
 * takes the next activity the example started and plays that screen, and taps the lw banner once
 * its page appears. The loop ends when the in-app browser has been closed or after 120 s; then the
 * activity is torn down and the server stopped. main runs the test directly and maps its result to
 * the exit status.
 */
package com.elmelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elmelia.ads.lightweight.LVDOAdActivity;
import com.elmelia.ads.lw.LVDOAdView;
import com.elmelia.ads.lw.mraid.VDOBrowserActivity;
import com.elmelia.ads.mediation.ChocolateAdActivity;
import com.elmelia.stub.server.StubAdServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Runs {@link ExampleActivity} under Robolectric (the Android host here) against the ad-server
 * stand-in, and plays the user's part: it watches each full-screen video ad to its end, leaves the
 * lightweight interstitial with Back, and taps the lw banner's link, then closes the in-app browser.
 * Not a test: it asserts nothing. JUnit only gives it Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    public static void main(String[] args) {
        // The exit status is 0 only when the test passes; a thrown exception is printed as a trace
        // and gives status 1.
        Result result = new JUnitCore().run(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Started before the activity so that its base URL can go into the launch intent.
        StubAdServer server = StubAdServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_HTTPS_BASE, server.httpsBase());
        // setup drives create, start, resume and visible, so onCreate, and with it the ad chain,
        // begins here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        Activity activity = controller.get();
        boolean tapped = false;
        boolean browserClosed = false;
        long end = System.currentTimeMillis() + 120000;
        while (!browserClosed && System.currentTimeMillis() < end) {
            runFor(20);
            // Takes one started intent per pass. A null becomes an empty name that matches none of
            // the three screens, and intents for other activities are dropped.
            Intent started = shadowOf(activity).getNextStartedActivity();
            String name = started == null ? "" : started.getComponent().getClassName();
            if (name.equals(ChocolateAdActivity.class.getName())) {
                // The mediation full-screen ad: its video is played through to the end.
                watchVideoToEnd(Robolectric.buildActivity(ChocolateAdActivity.class, started).setup().get());
            } else if (name.equals(LVDOAdActivity.class.getName())) {
                Activity ad = Robolectric.buildActivity(LVDOAdActivity.class, started).setup().get();
                runFor(500);
                // Back, after half a second, leaves the lightweight interstitial.
                ad.onBackPressed();
            } else if (name.equals(VDOBrowserActivity.class.getName())) {
                Activity browser = Robolectric.buildActivity(VDOBrowserActivity.class, started).setup().get();
                runFor(500);
                browser.finish();
                // Gives window focus back to the example, as returning from the browser would,
                // before the loop ends.
                activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
                browserClosed = true;
            }
            LVDOAdView adView = find(activity.getWindow().getDecorView(), LVDOAdView.class);
            // tapped limits this to one tap. The view must hold a WebView as its first child, so
            // passes before the ad content arrives skip it.
            if (!tapped && adView != null && adView.getChildCount() > 0 && adView.getChildAt(0) instanceof WebView) {
                // The page finishes loading, then the user taps the ad's link.
                WebView page = (WebView) adView.getChildAt(0);
                // Reports 100 percent progress straight to the page's chrome client, because no
                // real page load happens under Robolectric.
                shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
                runFor(500);
                // Hands the WebView client a link to the server's /click path, as a tap on the
                // link would.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.httpsBase() + "/click");
                tapped = true;
            }
        }
        // Lets callbacks from closing the browser run before teardown.
        runFor(200);
        if (!browserClosed) {
            System.out.println("example: not finished within 120 s");
        }
        // Full teardown runs the example's onDestroy, which releases the banners; the server stops
        // only after that.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The 10 s video is prepared and plays; the user watches it to its end. */
    private static void watchVideoToEnd(Activity ad) {
        VideoView video = find(ad.getWindow().getDecorView(), VideoView.class);
        ShadowVideoView shadow = shadowOf(video);
        // No media is decoded, so the shadow supplies the 10000 ms duration.
        shadow.setDuration(10000);
        video.seekTo(1000);
        // Starts at 1 s, then fires prepared by hand with a null MediaPlayer, so the ad's listener
        // must not use its argument.
        shadow.getOnPreparedListener().onPrepared(null);
        runFor(500);
        // Jumps to the 10 s end and lets the ad see that position before completion fires.
        video.seekTo(10000);
        runFor(1500);
        shadow.getOnCompletionListener().onCompletion(null);
    }

    /** Runs the main looper for about the given real time, while the SDKs' threads do their work. */
    private static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so there is at least one idle pass even for 0 ms; runFor(20) makes about two
        // passes of idle plus a 10 ms sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt status and ends the wait early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search, checking the root before its children in index order; returns the
        // first match, or null if none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

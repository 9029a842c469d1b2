/*
 * An abstract JUnit base for the lightweight SDK tests. Before each test it starts a StubAdServer,
 * points the static LVDOConstants.URL_APP_RESOLVER at that server, clears the resolver cache and
 * builds a Robolectric activity. Subclasses hand listener to the SDK and then call awaitEvents,
 * which runs the main looper until enough callbacks have been recorded in events. param reads
 * values out of the requests the stub captured.
 */
package com.elmelia.ads.lw;

import android.app.Activity;

import com.elmelia.ads.testing.Loopers;
import com.elmelia.stub.server.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: an activity, the stub ad server as the app resolver, and a listener that records callbacks. */
public abstract class LwStubTest {

    protected StubAdServer server;
    protected Activity activity;
    /**
     * Callbacks are appended in arrival order. Failures are recorded with the error code's name,
     * e.g. "failed NO_FILL".
     */
    protected final List<String> events = new ArrayList<String>();
    protected final LVDOAdListener listener = new LVDOAdListener() {
        public void onReceiveAd(LVDOAd ad) { events.add("receive"); }
        public void onFailedToReceiveAd(LVDOAd ad, LVDOAdRequest.LVDOErrorCode code) { events.add("failed " + code.name()); }
        public void onPresentScreen(LVDOAd ad) { events.add("present"); }
        public void onDismissScreen(LVDOAd ad) { events.add("dismiss"); }
        public void onLeaveApplication(LVDOAd ad) { events.add("leave"); }
    };

    @Before
    public void startServer() throws Exception {
        server = StubAdServer.start();
        LVDOConstants.URL_APP_RESOLVER = LVDOConstants.URL_APP_RESOLVER.replaceFirst("^https://[^/]+", server.httpsBase());
        // Nulls the static mPlistHashMap so that no resolver data from an earlier test carries
        // over into this one.
        LVDOAppResolverData.mPlistHashMap = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the recorded callbacks number at least n. */
    protected void awaitEvents(final int n) {
        Loopers.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() >= n;
            }
        }, 40000);
    }

    /** The decoded query parameter of a stub request. */
    protected static String param(StubAdServer.Request request, String name) throws Exception {
        // Each &-separated pair must start with the name followed by '=', so the name "k" does not
        // match "key=1". The first match wins.
        for (String pair : request.query.split("&")) {
            if (pair.startsWith(name + "=")) {
                // Decodes the value as UTF-8, so "a%20b" or "a+b" both become "a b".
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        // Returns null when no pair has the name, including a pair that holds the bare name with
        // no '='.
        return null;
    }
}

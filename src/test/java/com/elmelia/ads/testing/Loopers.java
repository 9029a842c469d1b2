/*
 * Drives Robolectric's main looper by hand for tests whose SDK code hands results from worker
 * threads back to the main thread. runUntil is the core loop: it checks the condition, idles the
 * looper, sleeps briefly and repeats until a wall-clock deadline passes. awaitRequest wraps that
 * loop around a StubAdServer count. advance moves looper time instead of waiting, and find
 * searches a view tree depth-first.
 */
package com.elmelia.ads.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elmelia.stub.server.StubAdServer;

import java.util.concurrent.Callable;

/**
 * Test helper: runs the main looper until a condition holds (or the stub has received a request), while the SDK's
 * worker threads do their work; finds a view in a tree.
 */
public final class Loopers {

    private Loopers() {
    }

    /** Idles the main looper (and runs its due delayed tasks) until {@code done} is true; fails after {@code timeoutMs}. */
    public static void runUntil(Callable<Boolean> done, long timeoutMs) {
        // The deadline is wall-clock time, so the 20 ms sleeps and the time spent idling both
        // count toward timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!done.call()) {
                // The condition is checked before the deadline, so one that already holds returns
                // at once, even with a timeoutMs of 0.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met within " + timeoutMs + " ms");
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The pause lets worker threads post their results to the main looper before the
                // next check.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Rethrown as it is, so the timeout error is not wrapped again by the catch below.
            throw e;
        } catch (Exception e) {
            // Any exception from done.call(), or an interrupt during the sleep, fails the test as
            // an AssertionError with that cause.
            throw new AssertionError(e);
        }
    }

    /** Moves the main looper's clock forward, running what falls due (timers posted with postDelayed). */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the stub has received a request whose URL contains the text; returns the first. */
    public static StubAdServer.Request awaitRequest(final StubAdServer server, final String urlContains) {
        // Polls the stub's count for up to 20 seconds, and only then fetches the request.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.count(urlContains) > 0;
            }
        }, 20000);
        return server.await(urlContains, 0);
    }

    /** The first view of the given type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, so a matching ViewGroup wins over matching
        // descendants; the search goes depth-first, in child order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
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

/*
 * Keeps up to three prefetched banner ads ready for reuse, behind a lazily created shared
 * instance. prefetch loads the missing number of ads one after another on a background thread. For
 * each load it waits on a latch for the success or failure callback before starting the next, and
 * appends each loaded ad to the list. getCacheCount drops ads that are no longer ready, and
 * getAdFromCache takes out the oldest ready ad. Access to the list from the listener and from
 * readers is synchronized on the instance.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

class BannerAdCache {

    /**
     * Overwritten by each prefetch run with the number of ads still missing; the initial value is
     * never read before that.
     */
    private int cacheLimit = 3; // TODO should not be hardcoded
    /**
     * Set by prefetch before the background run starts and cleared after its last try; while it is
     * true, further prefetch calls return at once.
     */
    private boolean isFetching;

    private LinkedList<LVDOBannerAd> cachedAds = new LinkedList<LVDOBannerAd>();
    private static BannerAdCache instance;

    private BannerAdCache() {
    }

    static BannerAdCache getInstance() {
        if (instance == null) {
            instance = new BannerAdCache();
        }
        return instance;
    }

    void prefetch(final Context context,final LVDOAdSize size, final String adId, final LVDOAdRequest adRequest) {
        // getCacheCount also prunes stale ads, so only ready ads count. For example, with one
        // ready ad the count is 1 and the run makes 2 tries.
        final int count = getCacheCount();
        if (count == 3 || isFetching) {
            ElmeliaLogger.d("LVDOBannerAdHelper", "prefetch() isAlreadyFetching: " + isFetching
                    + " Current cache count: " + count + " max: " + 3);
            return;
        } else {
            isFetching = true;
        }

        LVDOAdUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A number of tries, not of successes: failed loads are not retried, so a run can
                // leave the cache below three.
                cacheLimit = 3 - count;
                int tries = 0;
                while (tries < cacheLimit) {
                    //one try
                    final CountDownLatch latch = new CountDownLatch(1);

                    final LVDOBannerAd ad = new LVDOBannerAd(
                            context,
                            size,
                            adId,null);

                    ad.setListener(new LVDOBannerAdListener() {
                        @Override
                        public void onBannerAdLoaded(View view) {
                            synchronized (BannerAdCache.this) {
                                // Added under the instance lock because getCacheCount and
                                // getAdFromCache change the same list from other threads.
                                cachedAds.add(ad);
                                ElmeliaLogger.d("LVDOBannerAdHelper", "banner prefetch onBannerAdLoaded() count: " + cachedAds.size());
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode lvdoErrorCode) {
                            ElmeliaLogger.d("LVDOBannerAdHelper", "banner prefetch onBannerAdFailed() count: " + cachedAds.size());
                            latch.countDown();
                        }

                        @Override
                        public void onBannerAdClicked(View view) {
                            // Dummy implementation
                        }

                        @Override
                        public void onBannerAdClosed(View view) {
                            // Dummy implementation
                        }
                    });
                    ad.setPrefetched(true);
                    ad.loadFromNetwork(adRequest);
                    try {
                        // If the wait is interrupted, the exception is logged and the try still
                        // counts, so the loop moves on.
                        latch.await();
                        ElmeliaLogger.d("LVDOBannerAdHelper", "banner prefetch complete: " + cacheLimit);
                    } catch (InterruptedException ie) {
                        ElmeliaLogger.w("LVDOBannerAdHelper", "banner prefetch exception: " + ie);
                    }
                    tries++;
                }
                // Cleared only after every try, which lets the next prefetch call start.
                isFetching = false;
            }
        }, 1);

    }

    synchronized int getCacheCount() {
        try {
            if (cachedAds.size() == 0) {
                return 0;
            }
            int count = 0;
            // Walks from the end so that removing index i does not shift the entries still to be
            // visited.
            for (int i = cachedAds.size() - 1; i >= 0; i--) {
                LVDOBannerAd ad = cachedAds.get(i);
                if (!ad.isReady()) {
                    // remove this banner
                    cachedAds.remove(i);
                } else {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            ElmeliaLogger.e("LVDOBannerAdHelper", "getCacheCount failed: " + e);
        }
        return 0;
    }

    synchronized void clearCache() {
        try {
            for (int i = 0; i < cachedAds.size(); i++) {
                // Each cached banner's view is destroyed before the list drops its references.
                cachedAds.get(i).destroyView();
            }
            cachedAds.clear();
        } catch (Exception e) {
            ElmeliaLogger.e("LVDOBannerAdHelper", "clearCache failed: " + e);
        }
    }

    synchronized LVDOBannerAd getAdFromCache() {
        try {
            // Counting first prunes ads that are not ready, so removeFirst returns a ready ad; the
            // nested call reenters the same instance lock.
            if (getCacheCount() <= 0) {
                //cache is empty
                return null;
            }
            return cachedAds.removeFirst();
        } catch (Exception e) {
            ElmeliaLogger.e("LVDOBannerAdHelper", "getAdFromCache failed: " + e);
        }
        return null;
    }
}

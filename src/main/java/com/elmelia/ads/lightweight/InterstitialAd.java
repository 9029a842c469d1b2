/*
 * Fetches an HTML interstitial, then shows it by starting LVDOAdActivity with the stored config
 * and rewarded flag. Between show and close or failure, a receiver turns the activity's broadcasts
 * into listener calls. Call setAdConfig before show, because show only reads the stored field.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The lightweight SDK's own interstitial (plain or rewarded): fetches the HTML ad with
 * AdFetcherTask and shows it in LVDOAdActivity, whose local broadcasts become the listener's
 * shown, clicked, dismissed and failed events.
 */
class InterstitialAd implements MediatorMarker {

    private final Activity activity;
    private final boolean rewarded;
    private AdLoadListener listener;
    private BidderListener bidderListener;
    private LVDOAdConfig adConfig;
    /**
     * Non-null only from show until a Close or Fail message or a destroy call.
     */
    private BroadcastReceiver receiver;

    InterstitialAd(Activity activity, boolean rewarded) {
        this.activity = activity;
        this.rewarded = rewarded;
    }

    void setAdListener(AdLoadListener listener) {
        this.listener = listener;
    }

    void setBidderListener(BidderListener bidderListener) {
        this.bidderListener = bidderListener;
    }

    void loadAd(String url) {
        // The task gets the listener and bidder listener current at this call, so set both before
        // loading.
        new AdFetcherTask(activity, this, listener, bidderListener).fetchAsync(url);
    }

    void setAdConfig(LVDOAdConfig adConfig) {
        this.adConfig = adConfig;
    }

    void show() {
        // Drops any receiver left from an earlier show, so a repeated show never delivers one
        // broadcast twice.
        destroy();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any message other than these four is ignored.
                String message = intent.getStringExtra("Message");
                if ("Load".equals(message)) {
                    listener.onInterstitialAdShown(InterstitialAd.this);
                } else if ("Click".equals(message)) {
                    listener.onInterstitialLoadAdClicked(InterstitialAd.this);
                } else if ("Close".equals(message)) {
                    // Unregisters before notifying, so no later broadcast reaches the listener
                    // after dismissal.
                    destroy();
                    listener.onInterstitialAdDismissed(InterstitialAd.this);
                } else if ("Fail".equals(message)) {
                    destroy();
                    listener.onInterstitialLoadAdFailed(InterstitialAd.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        };
        // Registered before the activity starts, so its first broadcast finds the receiver in
        // place.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("ELMELIA_BROADCAST_NAME"));
        activity.startActivity(new Intent(activity, LVDOAdActivity.class)
                .putExtra("extra_ad_config", adConfig)
                .putExtra("extra_ad_reward", rewarded));
    }

    void destroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}

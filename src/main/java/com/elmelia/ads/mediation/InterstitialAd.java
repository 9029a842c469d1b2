package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A Elmelia interstitial shown in ChocolateAdActivity. Ad events come back as local broadcasts
 * under "ELMELIA_BROADCAST_NAME".
 */
class InterstitialAd implements EmptyMarker {
    Activity activity;
    MediationAdListener listener;
    private LVDOAdConfig adConfig;
    private MVDOVastXmlParser vastParser;
    private boolean rewardEnabled;
    private boolean ready;

    InterstitialAd(Activity origin, boolean rewarded) {
        activity = origin;
        this.rewardEnabled = rewarded;
    }

    private void showVastAd() {
        try {
            ElmeliaLogger.d("ElmeliaInterstitial", "showVastAd() isReady: " + this.isReady());
            if (this.isReady()) {
                ElmeliaLogger.i("ElmeliaInterstitial", "Interstitial Ad is ready to show...");

                // The receiver is registered before the activity starts so that no broadcast from
                // that activity arrives unheard.
                LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                        new IntentFilter("ELMELIA_BROADCAST_NAME"));

                Intent ni = new Intent(activity, ChocolateAdActivity.class);
                // For VPAID ads only the parser's extraText string is passed. Otherwise the parser
                // object itself goes into the intent as the VAST data.
                if (vastParser.hasVpaid) {
                    ni.putExtra("extra_vast_data", vastParser.extraText);
                    ni.putExtra("extra_is_vpaid", true);
                } else {
                    ni.putExtra("extra_vast_data", vastParser);
                    ni.putExtra("extra_is_vpaid", false);
                }
                ni.putExtra("extra_ad_reward", rewardEnabled);
                activity.startActivity(ni);
                // Passing 0 for both animations turns off the transition into the ad activity.
                activity.overridePendingTransition(0, 0);
            } else {
                ElmeliaLogger.i("ElmeliaInterstitial", "Interstitial Ad is not ready to show...");
            }
        } catch (ActivityNotFoundException anf) {
            ElmeliaLogger.e("ElmeliaInterstitial", "ActivityNotFoundException : " + anf);
        }
    }


    final void unregisterReceiver() {
        ElmeliaLogger.d("ElmeliaInterstitial", "unregisterReceiver()");
        if (receiver != null && activity != null) {
            try {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            } catch (Exception exc) {
                ElmeliaLogger.e("ElmeliaInterstitial", "IllegalArgumentException : " + exc);
                // The receiver is set to null only when unregistering throws; after that, later
                // calls skip unregistering.
                receiver = null;
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // If the activity is gone, the event is logged and dropped.
            if (activity != null) {
                ElmeliaLogger.d("ElmeliaInterstitial", "onReceive ");
                // Listener callbacks and unregistering are posted to the UI thread of the host
                // activity.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String message = intent.getStringExtra("Message");
                        ElmeliaLogger.i("ElmeliaInterstitial", "Interstitial Ad message..." + message);
                        callEvent(message);
                        if (message.equals("Close") || message.equals("Fail")) {
                            unregisterReceiver();
                        }
                    }
                });
            } else {
                ElmeliaLogger.d("ElmeliaInterstitial", "Context is null");
            }
        }

        final void callEvent(String event) {
            ElmeliaLogger.d("ElmeliaInterstitial", "callEvent() " + event);
            if (listener != null) {
                // "Load" is reported as shown, not loaded, because loading was already reported by
                // onVastLoaded. Messages not listed here are ignored.
                switch (event) {
                    case "Load":
                        listener.onAdShown(InterstitialAd.this);
                        break;
                    case "Close":
                        listener.onAdClosed(InterstitialAd.this);
                        break;
                    case "Click":
                        listener.onAdClicked(InterstitialAd.this);
                        break;
                    case "Fail":
                        listener.onAdFailed(InterstitialAd.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                        break;
                }
            }
        }
    };


    public boolean isReady() {
        return ready;
    }

    void onVastLoaded(MVDOVastXmlParser parser) {
        adConfig = null;
        vastParser = parser;
        ready = true;
        listener.onAdLoaded(this);
    }

    void setListener(MediationAdListener mediationAdListener) {
        this.listener = mediationAdListener;
    }

    public void show() {
        // Does nothing until a VAST parser has been delivered, and showVastAd also checks the
        // ready flag.
        if (vastParser != null)
            showVastAd();
    }

    public void close() {
        unregisterReceiver();
    }
}

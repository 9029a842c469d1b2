/*
 * Plays one full-screen video ad taken from the launching intent, choosing a VPAID web player or a
 * VAST media player from the extra_is_vpaid flag. Both paths report their outcome through
 * sendBroadCastWithReason, and the closing paths also finish the activity with no exit animation.
 * VAST events arrive through the listener field, and VPAID events arrive through
 * onVPAIDAdStateChanged. Rewarded ads block the back button, and on the VPAID path an
 * eleven-second timer lifts that block.
 */
package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Full-screen activity that plays a VAST or VPAID ad from its intent extras. It reports progress
 * by a local broadcast on "ELMELIA_BROADCAST_NAME" with a "Message" extra of Load, Click, Close or
 * Fail.
 */
public class ChocolateAdActivity extends Activity implements VpaidPlayerView.VpaidStateListener {
    private static final String TAG = "ChocolateAdActivity";
    /**
     * Milliseconds before a rewarded VPAID ad can be left with the back button: 11 * 1000 = 11000.
     */
    public static final int APOCALYPSE_TIMEOUT = 11 * 1000;

    private RelativeLayout mLayout;
    private MVDOMediaPlayer vastPlayer;
    private MVDOVastXmlParser vastData;
    private boolean isRewarded;
    private boolean isVpaid;
    private VpaidPlayerView vpaidPlayer;
    private String vpaidData;
    private CountDownTimer apocalypseTimer;
    /**
     * Set once the timer finishes. It stays false for non-rewarded ads and for every VAST ad,
     * because the timer is only started on the VPAID path.
     */
    private boolean isApocalypse;

    /**
     * Turns the VAST player's callbacks into broadcasts: shown becomes Load and click becomes
     * Click. Both failure and close finish the activity with Close, so a VAST playback failure is
     * broadcast as Close.
     */
    private MediationAdListener listener = new MediationAdListener() {
        @Override
        public void onAdShown(InterstitialAd interstitialAd) {
            sendBroadCastWithReason("Load");
        }

        @Override
        public void onAdFailed(InterstitialAd interstitialAd, LVDOConstants.LVDOErrorCode errorCode) {
            closeAdActivityWithReason("Close");
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
        }

        @Override
        public void onAdClicked(InterstitialAd interstitialAd) {
            sendBroadCastWithReason("Click");
        }

        @Override
        public void onAdClosed(InterstitialAd interstitialAd) {
            closeAdActivityWithReason("Close");
        }
    };

    private void loadVPAIDAd() {
        // Landscape is forced only until the session reports in progress, where
        // onVPAIDAdStateChanged gives orientation back to the user.
        if (SessionStateHolder.forceLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        vpaidPlayer = new VpaidPlayerView(this);

        setContentView(vpaidPlayer);

        vpaidPlayer.setListeners(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadCastWithReason("Click");
            }
        });
        // Rewarded ads cannot be skipped, which matches the back-button block in onBackPressed.
        vpaidPlayer.setSkippable(!isRewarded);
        vpaidPlayer.setShowInformationIcon(false);
        vpaidPlayer.setUseCustomProgressBar(false);

        vpaidPlayer.setAdData(vpaidData);
        vpaidPlayer.start();
    }

    private void loadVASTAd() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In RelativeLayout.addRule, -1 is the value of RelativeLayout.TRUE.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        mLayout = new RelativeLayout(this);
        mLayout.setLayoutParams(params);
        mLayout.setBackgroundColor(Color.BLACK);

        setContentView(mLayout);

        vastPlayer = new MVDOMediaPlayer(this, isRewarded ? "rewardvideo" : "interstitial");
        try {
            vastPlayer.setMediationAdListener(listener);
            vastPlayer.playInline(mLayout, vastData, 0, null);
        } catch (Throwable th) {
            ElmeliaLogger.e(TAG, "loadVASTAd failed", th);
            // Any error while starting playback, including one thrown by the player, ends the
            // activity with a Fail broadcast.
            closeAdActivityOnUiThread("Fail");
        }
    }


    private void closeAdActivityWithReason(String reason) {
        // Broadcasts first and then finishes; overridePendingTransition(0, 0) removes the exit
        // animation.
        sendBroadCastWithReason(reason);
        finish();
        overridePendingTransition(0, 0);
    }

    private void sendBroadCastWithReason(String reason) {
        Intent intent = new Intent("ELMELIA_BROADCAST_NAME");
        intent.putExtra("Message", reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void closeAdActivityOnUiThread(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeAdActivityWithReason(reason);
            }
        });
    }

    private void startApocalypseTimer() {
        // Non-rewarded ads need no timer because back is always allowed for them.
        if (!isRewarded) {
            return;
        }

        apocalypseTimer = new CountDownTimer(APOCALYPSE_TIMEOUT, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                isApocalypse = true;
            }
        };
        apocalypseTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        // extra_vast_data holds a String for VPAID and a Parcelable parsed VAST document
        // otherwise, so the flag must be read before the payload.
        isRewarded = getIntent().getBooleanExtra("extra_ad_reward", false);
        isVpaid = getIntent().getBooleanExtra("extra_is_vpaid", false);
        if (isVpaid) {
            vpaidData = getIntent().getStringExtra("extra_vast_data");
        } else {
            vastData = getIntent().getParcelableExtra("extra_vast_data");
        }

        if (isVpaid) {
            loadVPAIDAd();
            startApocalypseTimer();
        } else {
            loadVASTAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // vpaidPlayer is only created on the VPAID path, so these lifecycle calls are guarded by
        // isVpaid.
        if (isVpaid) {
            vpaidPlayer.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isVpaid) {
            vpaidPlayer.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back works at once for non-rewarded ads, and for rewarded ads only after the timer has
        // set isApocalypse; otherwise the press is ignored.
        if (!isRewarded || isApocalypse) {
            super.onBackPressed();
            closeAdActivityWithReason("Close");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the immersive flags from onCreate after a configuration change;
        // IMMERSIVE_STICKY needs API 19, hence the KitKat check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onVPAIDAdStateChanged(SessionStateHolder.SessionState adState) {
        Log.d(TAG, "onVPAIDAdStateChanged. adState: " + adState.name());
        // In progress means the ad has started, so the landscape lock is released and Load is
        // broadcast. An error state broadcasts Fail, and every other state is treated as the end
        // of the ad and broadcasts Close.
        switch (adState) {
            case ad_session_in_progress:
                if (SessionStateHolder.forceLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                sendBroadCastWithReason("Load");
                break;
            case error:
                closeAdActivityWithReason("Fail");
                break;
            default:
                closeAdActivityWithReason("Close");
                break;
        }
    }
}

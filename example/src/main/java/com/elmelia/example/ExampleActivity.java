/*
 * Chains four ad loads through listener callbacks so that only one ad is active at a time. Each
 * step starts the next from its success or dismissal callback, and any failure, or a show that
 * throws, ends the chain there. Before anything loads, onCreate rewrites all three SDKs' server
 * addresses from the launching intent, so every ad request follows that rewrite. The two banner
 * objects are kept in fields so onDestroy can release whichever of them the chain reached.
 */
package com.elmelia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.elmelia.ads.lw.LVDOAd;
import com.elmelia.ads.lw.LVDOAdListener;
import com.elmelia.ads.lw.LVDOAdView;
import com.elmelia.ads.mediation.Chocolate;
import com.elmelia.ads.mediation.InitCallback;
import com.elmelia.ads.mediation.LVDOAdRequest;
import com.elmelia.ads.mediation.LVDOAdSize;
import com.elmelia.ads.mediation.LVDOBannerAd;
import com.elmelia.ads.mediation.LVDOBannerAdListener;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.LVDOInterstitialAd;
import com.elmelia.ads.mediation.LVDOInterstitialListener;

/**
 * The example app's one screen. It points the three SDKs at the ad server, initialises the
 * mediation SDK with an API key, then, one after the other: a mediation interstitial (shown when
 * loaded), a mediation banner (added to the screen when loaded), an interstitial of the lightweight
 * SDK and an lw SDK banner ({@link LVDOAdView}). Every callback is printed to standard output.
 * The ad server's addresses come in the launching intent.
 */
public class ExampleActivity extends Activity {

    /**
     * Intent extra holding the scheme and host, with any port, that replace the SDKs' server
     * origin. onCreate needs it present, because String.replaceFirst throws NullPointerException
     * on a null replacement.
     */
    public static final String EXTRA_HTTPS_BASE = "https_base";

    private static final String API_KEY = "example-api-key";

    /**
     * Vertical container; the two banners are appended to it in the order they load.
     */
    private LinearLayout mLayout;
    /**
     * Each ad is assigned just before its loadAd call and stays null if the chain never gets that
     * far.
     */
    private LVDOInterstitialAd mInterstitial;
    private LVDOBannerAd mBanner;
    private com.elmelia.ads.lightweight.LVDOInterstitialAd mLightweightInterstitial;
    private LVDOAdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mLayout);

        String httpsBase = getIntent().getStringExtra(EXTRA_HTTPS_BASE);
        // The mediation and lightweight SDKs take the base through setConfigUrl, but the lw SDK's
        // static resolver URL is edited in place.
        LVDOConstants.setConfigUrl(this, httpsBase);
        com.elmelia.ads.lightweight.LVDOConstants.setConfigUrl(this, httpsBase);
        // Only the origin is swapped and the path is kept: a resolver made of an https origin
        // followed by /p/q becomes the base followed by /p/q. The field is static, so the change
        // lasts for the process, and a second run with the same base leaves it unchanged. A dollar
        // sign or backslash in the base would be read as replacement syntax.
        com.elmelia.ads.lw.LVDOConstants.URL_APP_RESOLVER = com.elmelia.ads.lw.LVDOConstants.URL_APP_RESOLVER
                .replaceFirst("^https://[^/]+", httpsBase);

        // Loading starts only from onSuccess; after onError nothing is requested, so no ad of any
        // SDK loads.
        Chocolate.init(this, API_KEY, new LVDOAdRequest(this), new InitCallback() {
            @Override
            public void onSuccess() {
                log("mediation", "init onSuccess, isInitialized " + Chocolate.isInitialized());
                loadInterstitial();
            }

            @Override
            public void onError(String message) {
                log("mediation", "init onError " + message);
            }
        });
    }

    private void loadInterstitial() {
        // The listener drives the next step: it shows the ad as soon as it loads, and starts the
        // banner only after the user dismisses it.
        mInterstitial = new LVDOInterstitialAd(this, "example-interstitial", new LVDOInterstitialListener() {
            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd ad) {
                log("mediation interstitial", "onInterstitialLoaded, winner " + ad.getWinningPartnerName());
                ad.show();
            }

            @Override
            public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode errorCode) {
                log("mediation interstitial", "onInterstitialFailed " + errorCode);
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd ad) {
                log("mediation interstitial", "onInterstitialShown");
            }

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd ad) {
                log("mediation interstitial", "onInterstitialClicked");
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd ad) {
                log("mediation interstitial", "onInterstitialDismissed");
                loadBanner();
            }
        });
        mInterstitial.loadAd(new LVDOAdRequest(this));
    }

    private void loadBanner() {
        // The loaded view is added with a 320 by 250 layout, and LayoutParams sizes are pixels,
        // not density-independent units.
        mBanner = new LVDOBannerAd(this, LVDOAdSize.IAB_MRECT, "example-banner", new LVDOBannerAdListener() {
            @Override
            public void onBannerAdLoaded(View view) {
                // Reads the mBanner field, which is assigned before loadAd is called.
                log("mediation banner", "onBannerAdLoaded, winner " + mBanner.getWinningPartnerName()
                        + ", view " + view.getClass().getSimpleName());
                mLayout.addView(view, new LinearLayout.LayoutParams(320, 250));
                // The lightweight interstitial starts only once a banner view is on screen; a
                // banner failure ends the chain.
                loadLightweightInterstitial();
            }

            @Override
            public void onBannerAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
                log("mediation banner", "onBannerAdFailed " + errorCode);
            }

            @Override
            public void onBannerAdClicked(View view) {
                log("mediation banner", "onBannerAdClicked");
            }

            @Override
            public void onBannerAdClosed(View view) {
                log("mediation banner", "onBannerAdClosed");
            }
        });
        mBanner.loadAd(new LVDOAdRequest(this));
    }

    private void loadLightweightInterstitial() {
        // The lightweight SDK's types are fully qualified because the mediation imports already
        // take the simple names.
        mLightweightInterstitial = new com.elmelia.ads.lightweight.LVDOInterstitialAd(this, "example-lightweight",
                new com.elmelia.ads.lightweight.LVDOInterstitialListener() {
            @Override
            public void onInterstitialLoaded(com.elmelia.ads.lightweight.LVDOInterstitialAd ad) {
                log("lightweight interstitial", "onInterstitialLoaded");
                // show can throw ChocolateAdException, or its subclass ChocolateAdExpired for an
                // ad more than an hour old. The exception is only logged, and the lw banner loads
                // only from onInterstitialDismissed.
                try {
                    ad.show();
                } catch (com.elmelia.ads.lightweight.ChocolateAdException e) {
                    log("lightweight interstitial", "show failed: " + e);
                }
            }

            @Override
            public void onInterstitialFailed(com.elmelia.ads.lightweight.LVDOInterstitialAd ad,
                    com.elmelia.ads.lightweight.LVDOConstants.LVDOErrorCode errorCode) {
                log("lightweight interstitial", "onInterstitialFailed " + errorCode);
            }

            @Override
            public void onInterstitialShown(com.elmelia.ads.lightweight.LVDOInterstitialAd ad) {
                log("lightweight interstitial", "onInterstitialShown");
            }

            @Override
            public void onInterstitialClicked(com.elmelia.ads.lightweight.LVDOInterstitialAd ad) {
                log("lightweight interstitial", "onInterstitialClicked");
            }

            @Override
            public void onInterstitialDismissed(com.elmelia.ads.lightweight.LVDOInterstitialAd ad) {
                log("lightweight interstitial", "onInterstitialDismissed");
                loadLwBanner();
            }
        });
        mLightweightInterstitial.loadAd(new com.elmelia.ads.lightweight.LVDOAdRequest(this));
    }

    private void loadLwBanner() {
        // Last step of the chain: its listener only logs, so nothing follows it.
        mAdView = new LVDOAdView(this, com.elmelia.ads.lw.LVDOAdSize.BANNER, "example-lw-banner");
        mAdView.setAdListener(new LVDOAdListener() {
            @Override
            public void onReceiveAd(LVDOAd ad) {
                log("lw LVDOAdView", "onReceiveAd");
            }

            @Override
            public void onFailedToReceiveAd(LVDOAd ad, com.elmelia.ads.lw.LVDOAdRequest.LVDOErrorCode errorCode) {
                log("lw LVDOAdView", "onFailedToReceiveAd " + errorCode);
            }

            @Override
            public void onPresentScreen(LVDOAd ad) {
                log("lw LVDOAdView", "onPresentScreen");
            }

            @Override
            public void onDismissScreen(LVDOAd ad) {
                log("lw LVDOAdView", "onDismissScreen");
            }

            @Override
            public void onLeaveApplication(LVDOAd ad) {
                log("lw LVDOAdView", "onLeaveApplication");
            }
        });
        // The view is attached and its listener set before loadAd is called.
        mLayout.addView(mAdView);
        mAdView.loadAd(new com.elmelia.ads.lw.LVDOAdRequest());
    }

    @Override
    protected void onDestroy() {
        // Only the two banners are released, and the null checks cover a chain that stopped before
        // reaching them. The interstitials are not touched here.
        if (mAdView != null) {
            mAdView.stopLoading();
        }
        if (mBanner != null) {
            mBanner.destroyView();
        }
        super.onDestroy();
    }

    private static void log(String ad, String callback) {
        // Goes to standard output, so the lines appear in the launcher's console, for example
        // "[mediation banner] onBannerAdClicked".
        System.out.println("[" + ad + "] " + callback);
    }
}

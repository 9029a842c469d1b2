/*
 * Hosts a WebView-based VPAID player. Callers set listeners, options and the VAST text, then call
 * start, which creates the WebView, exposes a Bridge as VpaidBridge and hands the WebView to
 * VpaidWebSetup. The page pulls adData and the options JSON on demand and pushes state names back.
 * Bridge posts each state to the UI thread, where sessionState is updated and the listener told.
 * pauseAd, resumeAd and destroy act only while the WebView exists.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a VPAID ad in a WebView that VpaidWebSetup points at the player page. The page reads the
 * raw VAST and the player options through the "VpaidBridge" JavaScript object, and reports its
 * session state back through onStateChanged with a SessionState name.
 */
class VpaidPlayerView extends FrameLayout {

    interface VpaidStateListener {
        void onVPAIDAdStateChanged(SessionStateHolder.SessionState state);
    }

    private VpaidStateListener stateListener;
    private View.OnClickListener clickListener;
    private WebView webView;
    private String adData;
    /**
     * Filled by the boolean setters below under their option names; for example, setAutoPlay(true)
     * stores "autoPlay": true.
     */
    private final JSONObject options = new JSONObject();
    /**
     * Starts as ad_session_not_started and changes only through the bridge's onStateChanged.
     */
    private SessionStateHolder.SessionState sessionState = SessionStateHolder.SessionState.ad_session_not_started;

    VpaidPlayerView(Context context) {
        super(context);
    }

    /**
     * The click listener is read in start, so it must be set before start to reach the WebView
     * client setup.
     */
    void setListeners(VpaidStateListener stateListener, View.OnClickListener clickListener) {
        this.stateListener = stateListener;
        this.clickListener = clickListener;
    }

    void setSkippable(boolean value) { setOption("skippable", value); }
    void setShowInformationIcon(boolean value) { setOption("showInformationIcon", value); }
    void setUseCustomProgressBar(boolean value) { setOption("useCustomProgressBar", value); }
    void setAutoPlay(boolean value) { setOption("autoPlay", value); }
    void setControlsEnabled(boolean value) { setOption("controlsEnabled", value); }
    void setAudioEnabled(boolean value) { setOption("audioEnabled", value); }
    void setCloseButtonVisible(boolean value) { setOption("closeButtonVisible", value); }
    void setInline(boolean value) { setOption("inline", value); }
    void setFullscreen(boolean value) { setOption("fullscreen", value); }

    private void setOption(String name, boolean value) {
        try {
            options.put(name, value);
        } catch (JSONException e) {
            VpaidWebSetup.logError("setOption failed", e);
        }
    }

    /**
     * The raw VAST document of the ad.
     */
    void setAdData(String vastXml) {
        adData = vastXml;
    }

    /**
     * Builds the WebView and loads the player page, which then starts the ad.
     */
    void start() {
        // A second start is ignored while a WebView exists; after destroy, a new one can be built.
        if (webView != null) {
            return;
        }
        webView = new WebView(getContext());
        // Added before VpaidWebSetup runs, so the bridge already exists when the player page is
        // loaded into the WebView.
        webView.addJavascriptInterface(new Bridge(), "VpaidBridge");
        VpaidWebSetup.setupWebView(webView, clickListener);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    SessionStateHolder.SessionState getSessionState() {
        return sessionState;
    }

    void pauseAd() {
        if (webView != null) webView.onPause();
    }

    void resumeAd() {
        if (webView != null) webView.onResume();
    }

    void resume() {
        resumeAd();
    }

    void destroy() {
        if (webView != null) {
            // Removed from the layout before being destroyed, and the field is nulled so later
            // pause or resume calls do nothing.
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    private void setSessionState(SessionStateHolder.SessionState state) {
        sessionState = state;
        if (stateListener != null) {
            stateListener.onVPAIDAdStateChanged(state);
        }
    }

    /**
     * Called by the player page from the WebView's JavaScript thread; states reach the listener
     * on the UI thread.
     */
    private class Bridge {
        @JavascriptInterface
        public String getAdData() {
            // Null until setAdData is called.
            return adData;
        }

        @JavascriptInterface
        public String getOptions() {
            return options.toString();
        }

        @JavascriptInterface
        public void onStateChanged(final String state) {
            // JavaScript interface methods run off the UI thread, so the update is posted to the
            // main looper; the state listener therefore always runs on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // valueOf needs the exact enum constant name, for example
                        // "ad_session_not_started"; any other text is logged and the current state
                        // is kept.
                        setSessionState(SessionStateHolder.SessionState.valueOf(state));
                    } catch (IllegalArgumentException e) {
                        VpaidWebSetup.logError("unknown state " + state, e);
                    }
                }
            });
        }
    }
}

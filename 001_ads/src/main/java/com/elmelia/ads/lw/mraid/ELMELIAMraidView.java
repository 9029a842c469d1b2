package com.elmelia.ads.lw.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmelia.ads.lightweight.ElmeliaLogger;

/**
 * WebView that shows one MRAID ad: the page gets a small mraid object whose close() and open(url)
 * reach the listener; a followed link counts as a click and opens outside the ad.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor", "AddJavascriptInterface"})
public class ELMELIAMraidView extends WebView {

    private static final String MRAID_BRIDGE = "<script>window.mraid={getVersion:function(){return '2.0';},"
            + "getState:function(){return 'default';},isViewable:function(){return true;},getPlacementType:function(){return '%s';},"
            + "addEventListener:function(e,f){if(e=='ready'){setTimeout(f,0);}},removeEventListener:function(){},"
            + "useCustomClose:function(){},expand:function(){},close:function(){mraidBridge.close();},"
            + "open:function(u){mraidBridge.open(u);}};</script>";

    private final boolean interstitial;
    private final MraidAdListner listener;

    ELMELIAMraidView(Context context, boolean interstitial, MraidAdListner listener) {
        super(context);
        this.interstitial = interstitial;
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new MraidWebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                open(url);
                return true;
            }
        });
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ELMELIAMraidView.this.listener.onAdClosed(ELMELIAMraidView.this);
                    }
                });
            }

            @JavascriptInterface
            public void open(final String url) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ELMELIAMraidView.this.open(url);
                    }
                });
            }
        }, "mraidBridge");
    }

    void loadAd(String html) {
        String bridge = String.format(MRAID_BRIDGE, interstitial ? "interstitial" : "inline");
        loadDataWithBaseURL(null, bridge + html, "text/html", "UTF-8", null);
    }

    /**
     * A click: the listener hears of it and the URL opens in the browser.
     */
    void open(String url) {
        ElmeliaLogger.d("ELMELIAMraidView", "open: " + url);
        listener.onAdClicked(this);
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            ElmeliaLogger.e("ELMELIAMraidView", "open failed: " + e);
        }
    }
}

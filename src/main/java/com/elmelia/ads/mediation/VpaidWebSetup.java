/*
 * Prepares a WebView to host the VPAID player page: black background, the player's view and chrome
 * clients, JavaScript on, cross-origin file URL access off, and app caching in the context's cache
 * directory, then loads the player page from the config base URL. The log helpers tag messages
 * with "VPAIDPlayer".
 */
package com.elmelia.ads.mediation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

class VpaidWebSetup {
  static void setupWebView(WebView vpaidWebView, View.OnClickListener listener) {
    vpaidWebView.setBackgroundColor(Color.BLACK);
    vpaidWebView.setWebViewClient(new VpaidWebViewClient(listener));
    vpaidWebView.setWebChromeClient(new VpaidChromeClient());

    vpaidWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    vpaidWebView.getSettings().setAllowFileAccessFromFileURLs(false);
    vpaidWebView.getSettings().setJavaScriptEnabled(true);
    vpaidWebView.getSettings().setAppCacheEnabled(true);
    vpaidWebView.getSettings().setAppCachePath(vpaidWebView.getContext().getCacheDir().getPath());
    vpaidWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

    vpaidWebView.setHorizontalScrollBarEnabled(false);
    vpaidWebView.setVerticalScrollBarEnabled(false);

    // Settings are applied before loadUrl so they hold for the first page load.
    vpaidWebView.loadUrl(LVDOConstants.getConfigUrl(vpaidWebView.getContext()) + "/vpaid_player.html");
  }
  
  static void logError(String message, Throwable t) {
    ElmeliaLogger.e("VPAIDPlayer", message, t);
  }

  static void logInfo(String message) {
    ElmeliaLogger.i("VPAIDPlayer", message);
  }
  
  
  
  static class VpaidChromeClient extends WebChromeClient {
    /**
     * Returns a blank 10x10 bitmap as the poster WebView shows for a video that has none.
     */
    public Bitmap getDefaultVideoPoster() {
      return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
  }

}

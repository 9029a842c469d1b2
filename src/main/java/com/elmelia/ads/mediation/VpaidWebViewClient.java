/*
 * WebViewClient that blocks every navigation and turns it into a click callback.
 */
package com.elmelia.ads.mediation;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the player page in its WebView: any navigation away from it is a click-through, reported
 * to the listener with the WebView.
 */
class VpaidWebViewClient extends WebViewClient {
  private final View.OnClickListener listener;

  VpaidWebViewClient(View.OnClickListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (listener != null) {
      listener.onClick(view);
    }
    // Returning true means the WebView never loads the new URL, whether or not a listener is set.
    return true;
  }
}

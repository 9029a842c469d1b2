/*
 * Builds its layout in code in onCreate: a centred title TextView above a WebView that fills the
 * rest of the screen, then loads the URL passed in the intent; onDestroy releases the WebView.
 */
package com.elmelia.ads.lw.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelia.ads.lw.LVDOConstants;

/**
 * The in-app browser for ad click-throughs: a title bar (text and colours from the app resolver's
 * embededBrowserSettings) above a WebView showing the "extra_url" extra. Links inside it stay in
 * it; the back key closes it.
 */
public class VDOBrowserActivity extends Activity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is called below; Android rejects a window feature
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(LVDOConstants.titleTxt);
        title.setTextColor(LVDOConstants.txtColor);
        title.setBackgroundColor(LVDOConstants.bgColor);
        title.setGravity(Gravity.CENTER);
        // Eight density-independent pixels converted to pixels and truncated; at density 2.0 the
        // padding is 16 px on every side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        layout.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 gives the WebView all the vertical space the title bar leaves.
        layout.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        mWebView.loadUrl(getIntent().getStringExtra(LVDOConstants.URL_EXTRA));
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView before the activity finishes tearing down.
        mWebView.destroy();
        super.onDestroy();
    }
}

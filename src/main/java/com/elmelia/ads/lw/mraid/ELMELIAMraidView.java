/*
 * Connects an MraidAdListner to LVDOMraidView. The interstitial flag chooses the placement, both
 * click paths report onAdClicked, and every close reports onAdClosed.
 */
package com.elmelia.ads.lw.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

/**
 * The lightweight SDK's MRAID view: the lw SDK's LVDOMraidView (bridge, close, expand, open through the
 * in-app browser) whose close and clicks - mraid.open or a followed link - reach an
 * MraidAdListner.
 */
@SuppressLint("ViewConstructor")
public class ELMELIAMraidView extends LVDOMraidView {

    private final MraidAdListner listener;

    ELMELIAMraidView(Activity activity, boolean interstitial, MraidAdListner adListener) {
        super(activity, ExpansionStyle.ENABLED, NativeCloseButtonStyle.AD_CONTROLLED,
                interstitial ? PlacementType.INTERSTITIAL : PlacementType.INLINE, false);
        this.listener = adListener;
        setWebChromeClient(new MraidWebChromeClient());
        setWebViewClient(new MraidWebViewClient(activity, false) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!MRAID_SCHEME.equals(Uri.parse(url).getScheme())) {
                    listener.onAdClicked(ELMELIAMraidView.this);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose(LVDOMraidView view, ViewState newViewState) {
                // Called for every close, whether it returns an expanded view to default or hides
                // the view.
                listener.onAdClosed(ELMELIAMraidView.this);
            }
        });
    }

    @Override
    protected void open(String url) {
        // super.open goes through the base class's own client to LVDOAdWebViewClient and does not
        // pass through the override above, so each open is reported once.
        listener.onAdClicked(this);
        super.open(url);
    }
}

/*
 * Holds one ad's inputs. requestMraidView is the only action, and it creates a new
 * ELMELIAMraidView on every call.
 */
package com.elmelia.ads.lw.mraid;

import android.app.Activity;
import android.text.TextUtils;

import com.elmelia.ads.lightweight.LVDOAdSize;

/**
 * Builds the MRAID view for one ad's HTML (banner, or interstitial when asked) and reports it to
 * the host through MraidAdListner.
 */
public class MraidDataHandler {

    private final String html;
    private final boolean interstitial;
    private final Activity activity;
    private final MraidAdListner listener;

    public MraidDataHandler(String html, LVDOAdSize adSize, boolean interstitial, Activity activity, MraidAdListner listener) {
        this.html = html;
        this.interstitial = interstitial;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Loads the HTML with the MRAID bridge into a new view; an empty ad fails.
     */
    public void requestMraidView() {
        // TextUtils.isEmpty covers both null and "", so an empty ad fails before any view is
        // created.
        if (TextUtils.isEmpty(html)) {
            listener.onAdFailedToLoad("empty ad");
            return;
        }
        ELMELIAMraidView view = new ELMELIAMraidView(activity, interstitial, listener);
        view.loadHtmlData(html);
        // Reported as soon as loading starts; the page may not have finished, so the view can
        // still be in LOADING.
        listener.onAdLoaded(view);
    }
}

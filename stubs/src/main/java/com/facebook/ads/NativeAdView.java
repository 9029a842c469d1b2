// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_300
    }

    /** A plain template: the ad's headline in a text view of the template's height. */
    public static View render(Context context, NativeAd ad, Type type) {
        // The SDK renders a full template; here, headline text only.
        TextView view = new TextView(context);
        view.setText(ad.getAdHeadline());
        view.setHeight(Math.round(300 * context.getResources().getDisplayMetrics().density));
        return view;
    }
}

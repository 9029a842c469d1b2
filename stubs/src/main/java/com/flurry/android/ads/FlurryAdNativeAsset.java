// Stand-in for the Flurry (Yahoo) SDK (outside code, not served here): only what the Yahoo adapter calls.
package com.flurry.android.ads;

import android.view.View;
import android.widget.TextView;

/** A text asset fills a text view; an image asset has no image to fetch and leaves its view as it is. */
public class FlurryAdNativeAsset {
    private final String mText;

    FlurryAdNativeAsset(String text) {
        mText = text;
    }

    public void loadAssetIntoView(View view) {
        if (mText != null && view instanceof TextView) {
            ((TextView) view).setText(mText);
        }
    }
}

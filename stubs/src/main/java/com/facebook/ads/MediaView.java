// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * A blank View in this stub; the SDK's MediaView displays the ad's image or video.
 */
public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }
}

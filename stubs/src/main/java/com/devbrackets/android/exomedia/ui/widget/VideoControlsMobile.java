// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoControlsMobile (library not served by the registry):
// inflates the app's res/layout/exomedia_default_controls_mobile.xml.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;

public class VideoControlsMobile extends VideoControls {

    /**
     * Only inflates the layout; ExoMedia's version also wires its buttons and seek bar.
     */
    public VideoControlsMobile(Context context) {
        super(context);
        int layout = context.getResources().getIdentifier("exomedia_default_controls_mobile", "layout", context.getPackageName());
        LayoutInflater.from(context).inflate(layout, this, true);
    }
}

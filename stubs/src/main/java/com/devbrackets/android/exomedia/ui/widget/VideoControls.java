// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoControls (library not served by the registry):
// a layout of playback controls laid over the VideoView.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class VideoControls extends RelativeLayout {

    public VideoControls(Context context) {
        super(context);
    }
}

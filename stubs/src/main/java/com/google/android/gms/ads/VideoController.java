// Stand-in for the Google Mobile Ads SDK (outside code, not served here): only what the Google adapter calls.
package com.google.android.gms.ads;

public class VideoController {
    /**
     * Ignored here; Google's controller mutes the video.
     */
    public void mute(boolean muted) {}
}

package com.elmelia.ads.lw;

/**
 * Fixed values for rendering native ads. The icon size goes through dpToPx, so 50 dp becomes 100
 * px at density 2.0.
 */
class ApplovinNativeSettings {

    // Default background color of the video buttons container.
    static final int VIDEO_VIEW_BACKGROUND_COLOR = android.R.color.black;

    /**
     * The background stays black during playback, the same as the idle color.
     */
    static final int VIDEO_VIEW_BACKGROUND_COLOR_WHILE_PLAYING = android.R.color.black;

    // Whether video screenshots should be used when there isn't a main image asset.
    static final boolean USE_VIDEO_SCREENSHOTS_AS_IMAGES = true;

    // Maximum image size (in DiP) for the main image.
    static final int MAIN_IMAGE_MAX_SCALE_SIZE = 350;

    // Maximum image size (in DiP) for the icon image.
    static final int ICON_IMAGE_MAX_SCALE_SIZE = 50;

    // Whether the video should be muted by default.
    static final boolean VIDEO_MUTED_BY_DEFAULT = true;

    // This is only relevant if {@link #VIDEO_MUTED_BY_DEFAULT} is set to true.
    // Whether muting by default should fade the audio or just cut it.
    static final boolean MUTE_FADES_AUDIO = true;


}

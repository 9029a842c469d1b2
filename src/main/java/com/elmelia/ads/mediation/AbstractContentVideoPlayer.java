/*
 * Base view for the main-content player, created through newInstance; subclasses implement play
 * and destroy.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The player of the app's main content after a preroll. The listener gets the main-content
 * prepared, completed and error callbacks.
 */
public abstract class AbstractContentVideoPlayer extends RelativeLayout {

    /**
     * Passes only the context on; the listener and url are left to the subclass.
     */
    public AbstractContentVideoPlayer(Context context, PrerollAdListener listener, String url) {
        super(context);
    }

    static AbstractContentVideoPlayer newInstance(Context context, PrerollAdListener listener, String url) {
        return new MainContentVideoPlayerImpl(context, listener, url);
    }

    public abstract void play();

    public abstract void destroy();
}

/*
 * Abstract video surface for ad playback. newInstance always builds VideoAdsViewImpl. Callers
 * register four callbacks through the package-private setters and drive playback with start,
 * pause, seekTo and stopPlayback. The setters only store listeners in protected fields, which the
 * implementation reads when its player reports an event.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * The video surface of the ad player. It is not a View itself: getView gives the view to show,
 * and the player's events reach the listeners set here.
 */
public abstract class AbstractVideoAdsView {

    /**
     * The four callback types below are the only channel from the player back to the ad logic;
     * each matching field stays null until its setter runs.
     */
    interface AbstractVideoViewPreparedListener {
        void onPrepared();
    }

    interface AbstractVideoViewClickListener {
        void onClick(View view);
    }

    interface AbstractVideoViewCompletionListener {
        void onCompletion();
    }

    interface AbstractVideoViewErrorListener {
        boolean onError(Exception e);
    }

    protected AbstractVideoViewPreparedListener videoViewPreparedListener;
    protected AbstractVideoViewClickListener videoViewClickListener;
    protected AbstractVideoViewCompletionListener videoViewCompletionListener;
    protected AbstractVideoViewErrorListener videoViewErrorListener;

    /**
     * The context is not stored here.
     */
    public AbstractVideoAdsView(Context context) {
    }

    static AbstractVideoAdsView newInstance(Context context) {
        return new VideoAdsViewImpl(context);
    }

    void setOnPreparedListener(AbstractVideoViewPreparedListener listener) {
        videoViewPreparedListener = listener;
    }

    void setOnClickListener(AbstractVideoViewClickListener listener) {
        videoViewClickListener = listener;
    }

    void setOnCompletionListener(AbstractVideoViewCompletionListener listener) {
        videoViewCompletionListener = listener;
    }

    void setOnErrorListener(AbstractVideoViewErrorListener listener) {
        videoViewErrorListener = listener;
    }

    public abstract Bitmap getBitmap();

    public abstract View getView();

    public abstract ImageView getPreviewImageView();

    public abstract void start();

    public abstract void seekTo(long position);

    public abstract void pause();

    public abstract void stopPlayback();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract void setVideoPath(String path);

    public abstract boolean isPlaying();

    /**
     * Four overloads take the preview image as a bitmap, a URI, a resource id or a drawable;
     * getPreviewImageView returns the view that shows it.
     */
    public abstract void setPreviewImage(Bitmap image);

    public abstract void setPreviewImage(Uri imageUri);

    public abstract void setPreviewImage(int imageResourceId);

    public abstract void setPreviewImage(Drawable image);

    public abstract void mute();

    public abstract void unmute();
}

/*
 * setVideoSize stores the video's dimensions and requests a new layout. onMeasure then shrinks one
 * side of the offered space to the video's ratio and passes the measured size to the listener on
 * every pass.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that keeps the video's aspect ratio inside the space it is given, and tells a listener the size it
 * measured so that controls can be placed over the video's corner.
 */
class VideoAspectRatioView extends TextureView {

    interface OnMeasureCompletionListener {
        void onMeasureCompleted(int textureWidth, int textureHeight);
    }

    private int mVideoWidth;
    private int mVideoHeight;
    private OnMeasureCompletionListener mOnMeasureCompletionListener;

    VideoAspectRatioView(Context context) {
        super(context);
    }

    void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    void setOnMeasureCompletionListener(OnMeasureCompletionListener listener) {
        mOnMeasureCompletionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // While the video size is still 0, or the spec offers 0 (as an UNSPECIFIED spec can), the
        // offered sizes are used unchanged.
        if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
            // Fit the video inside width x height: the tighter side decides.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
        // The listener runs on every measure pass, which can happen several times per layout.
        if (mOnMeasureCompletionListener != null) {
            mOnMeasureCompletionListener.onMeasureCompleted(width, height);
        }
    }
}

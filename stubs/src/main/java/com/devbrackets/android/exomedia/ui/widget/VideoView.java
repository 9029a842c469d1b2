// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoView (library not served by the registry):
// hands the playing on to Android's own android.widget.VideoView, whose MediaPlayer callbacks reach the listeners.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends RelativeLayout {

    private final android.widget.VideoView player;

    public VideoView(Context context) {
        super(context);
        player = new android.widget.VideoView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(player, params);
    }

    /**
     * Each call adds another controls view and removes none; ExoMedia's VideoView replaces the
     * previous controls.
     */
    public void setControls(VideoControls controls) {
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoURI(Uri uri) {
        player.setVideoURI(uri);
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // ExoMedia passes the player's own exception; here a new Exception carries only
                // MediaPlayer's what and extra codes.
                return listener.onError(new Exception("MediaPlayer error " + what + "/" + extra));
            }
        });
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void stopPlayback() {
        player.stopPlayback();
    }

    public void release() {
        player.suspend();
    }
}

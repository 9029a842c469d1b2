/*
 * Plays an ad video in a platform VideoView behind the AbstractVideoAdsView interface. The
 * constructor registers this object for the player's completion, error, prepared and click events,
 * and each event goes to the matching listener held by the base class, so those listeners must be
 * set before playback starts. Playback controls delegate to the VideoView, and sources are routed
 * through a proxy URL. The preview-image methods do nothing, and getBitmap and getPreviewImageView
 * return null. mute and unmute change the device's music stream volume.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

public class VideoAdsViewImpl extends
        AbstractVideoAdsView implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;
    /**
     * -999 marks that mute saved no volume, so below Android M unmute leaves the stream alone.
     */
    private int volume = -999;

    public VideoAdsViewImpl(Context context) {
        super(context);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public ImageView getPreviewImageView() {
        return null;
    }

    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void seekTo(long position) {
        // VideoView takes int milliseconds, so the position must fit in an int.
        videoView.seekTo((int) position);
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void stopPlayback() {
        videoView.stopPlayback();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void setVideoPath(String path) {
        // The path is rewritten to the proxy's URL and played from there.
        String sourceUrl = LVDOAdUtil.getProxy(videoView.getContext()).getProxyUrl(path);
        videoView.setVideoURI(Uri.parse(sourceUrl));
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void setPreviewImage(Bitmap image) {

    }

    @Override
    public void setPreviewImage(Uri imageUri) {

    }

    @Override
    public void setPreviewImage(int imageResourceId) {

    }

    @Override
    public void setPreviewImage(Drawable image) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.videoViewCompletionListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The what and extra codes are dropped. The base listener's return value goes back to the
        // player, where true means the error was handled.
        return super.videoViewErrorListener.onError(new Exception("Some Video Exception"));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        super.videoViewPreparedListener.onPrepared();
    }

    @Override
    public void onClick(View view) {
        super.videoViewClickListener.onClick(view);
    }

    @Override
    public void mute() {
        try {
            AudioManager audioManager = (AudioManager) videoView.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M the stream is muted with ADJUST_MUTE, which ADJUST_UNMUTE undoes.
                // Earlier versions lack that flag, so the current volume is saved and the stream
                // is set to 0.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }catch(Throwable ex) {
            ElmeliaLogger.e("VideoAdsViewImpl", "mute failed: " + ex);
        }
    }

    @Override
    public void unmute() {
        try {
            AudioManager audioManager = (AudioManager) videoView.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                if (volume != -999) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
            }
        }catch(Throwable ex) {
            ElmeliaLogger.e("VideoAdsViewImpl", "unmute failed: " + ex);
        }
    }
}

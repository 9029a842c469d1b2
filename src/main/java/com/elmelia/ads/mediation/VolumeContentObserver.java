/*
 * Reports the music stream volume to a VolumeChangeListener. It does so once, synchronously from
 * the constructor, through onPrepared, and again through onVolumeChange each time onChange fires
 * after the observer is registered.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeContentObserver extends ContentObserver {
    private static final String TAG = "VolumeContentObserver";

    private Context context;
    private VolumeChangeListener volumeChangeListener;
    private int adVolume;

    public VolumeContentObserver(Context context, Handler handler, VolumeChangeListener
            volumeChangeListener) {
        super(handler);
        this.context = context;
        this.volumeChangeListener = volumeChangeListener;
        adVolume = ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager
                .STREAM_MUSIC);
        ElmeliaLogger.d(TAG, "Initiate Volume..." + adVolume);
        // Called during construction, so the listener must be ready to receive a value before this
        // object exists.
        this.volumeChangeListener.onPrepared(adVolume);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // Rereads the volume on every notification and reports it even when it has not changed.
        adVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager
                .STREAM_MUSIC);
        volumeChangeListener.onVolumeChange(adVolume);
        ElmeliaLogger.d(TAG, "Volume Changed..." + adVolume);
    }
}

/*
 * Content observer that reads the music stream volume at creation and on each change notification,
 * then reports it to a listener: once through onPrepared from the constructor, and through
 * onVolumeChange afterwards.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.elmelia.ads.mediation.VolumeChangeListener;

public class VolumeContentObserver extends ContentObserver {

  private Context context;
  private int volume;
  private VolumeChangeListener listener;

  public VolumeContentObserver(Context context, Handler handler, VolumeChangeListener volumeChangeListener) {
    // The handler given to super decides which thread onChange runs on.
    super(handler);
    this.context = context;
    listener = volumeChangeListener;
    AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    ElmeliaLogger.d("VolumeContentObserver","Initiate Volume..."+volume);
    // This runs during construction, so the listener gets the starting level before any change.
    listener.onPrepared(volume);
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    // The volume is re-read on every notification, so even one that leaves this stream unchanged
    // reports the current level.
    volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    listener.onVolumeChange(volume);
    ElmeliaLogger.d("VolumeContentObserver","Volume Changed..."+volume);
  }
}

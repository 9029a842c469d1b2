package com.elmelia.ads.mediation;

/**
 * Receives the music volume: initial value via onPrepared, later ones via onVolumeChange.
 */
public interface VolumeChangeListener {
    void onVolumeChange(int volume);

    void onPrepared(int volume);
}

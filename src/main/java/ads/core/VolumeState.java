/*
 * Holds a volume and a mute flag, with every instance accessor synchronized on this. A static
 * helper reads the system music stream volume as a ratio.
 */
package ads.core;

import android.content.Context;
import android.media.AudioManager;

/**
 * Tracks the volume and mute state for the framework.
 */
public final class VolumeState {
  private float volume = 1.0f;
  private boolean muted = false;

  /**
   * A negative volume marks the volume as unknown, and getVolume then reports 1.0.
   */
  private synchronized boolean isVolumeKnown() {
    return this.volume >= 0.0f;
  }

  public static float getSystemVolumeRatio(Context context) {
    AudioManager audioManager = (AudioManager)context.getSystemService("audio");

    if (audioManager == null) {
      return 0.0f;
    }
    // Stream 3 is AudioManager.STREAM_MUSIC. Example: volume 6 of max 15 gives 0.4. A max of 0
    // returns 0 rather than dividing by zero.
    int maxVolume = audioManager.getStreamMaxVolume(3);
    int currentVolume = audioManager.getStreamVolume(3);

    if (maxVolume == 0) {
      return 0.0f;
    }
    return (float) currentVolume / maxVolume;
  }

  public final synchronized float getVolume() {
    if (this.isVolumeKnown()) {
      return this.volume;
    }
    return 1.0f;
  }

  public final synchronized void setMuted(boolean isMuted) {
    this.muted = isMuted;
  }

  public final synchronized void setVolume(float newVolume) {
    this.volume = newVolume;
  }

  public final synchronized boolean isMuted() {
    return this.muted;
  }
}

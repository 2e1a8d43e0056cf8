package common;

import javax.sound.sampled.AudioFormat;

/**
 * One block of sampled audio: its format, and a buffer whose first length bytes hold the frames.
 */
public class SampledAudio {
  public AudioFormat format;
  public byte[] buffer;
  public int length;

  public SampledAudio(AudioFormat format, int size) {
    this.format = format;
    this.buffer = new byte[size];
  }
}

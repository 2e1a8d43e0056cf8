/*
 * Tests the Delay and Echo beans by streaming sample arrays through output in blocks of uneven
 * size and comparing the decoded result with a shifted or fed-back copy of the input. block()
 * encodes int samples into a SampledAudio as 8-bit unsigned or 16-bit signed little- or big-endian
 * data, sample() decodes them, and stream() chains the two over the BLOCKS pattern while checking
 * each result's byte length. Other tests check restarting with start(), refusing an unsupported or
 * changed format, a fresh start when the delay changes mid-stream, vetoed settings, copies and the
 * BeanInfo.
 */
package miterel.audio.effect;

import static org.junit.Assert.*;

import common.SampledAudio;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class EffectsTest {
  // 16 frames a second, so a delay of 0.25 s is 4 frames and one of 0.5625 s is 9
  static final AudioFormat STEREO_LE16 = new AudioFormat(16f, 16, 2, true, false);
  /**
   * Mono big-endian, used both as a format change Delay must refuse and as a byte order Echo must
   * handle.
   */
  static final AudioFormat BE16 = new AudioFormat(16f, 16, 1, true, true);
  static final AudioFormat U8 = new AudioFormat(16f, 8, 1, false, false);
  // Blocks of varying length, so that a block as long as the delay follows one that left the ring
  // position inside the buffer, and the ring also wraps
  static final int[] BLOCKS = {3, 6, 6, 4, 10};
  /**
   * BLOCK sizes single blocks sent on their own; FRAMES is 29 because BLOCKS adds up to 3+6+6+4+10
   * = 29, so one stream uses each block size once.
   */
  static final int BLOCK = 6, FRAMES = 29;
  static final float[] DELAYS = {0.25f, 0.5625f};

  interface Effect {
    SampledAudio output(SampledAudio input) throws Exception;
  }

  static SampledAudio block(AudioFormat format, int[] samples) {
    // One byte per sample for 8-bit formats and two for 16-bit; the whole buffer is filled, so
    // length equals its size.
    int bytes = format.getSampleSizeInBits() / 8;
    SampledAudio block = new SampledAudio(format, samples.length * bytes);
    block.length = block.buffer.length;
    for (int i = 0; i < samples.length; i++) {
      int v = samples[i];
      if (bytes == 1) {
        // Unsigned 8-bit stores the sample plus 128, so −128..127 becomes 0..255.
        block.buffer[i] = (byte) (v + 128);
      } else if (format.isBigEndian()) {
        // Big-endian puts the high byte first; the casts keep only the low 8 bits of each part.
        block.buffer[2 * i] = (byte) (v >> 8);
        block.buffer[2 * i + 1] = (byte) v;
      } else {
        block.buffer[2 * i] = (byte) v;
        block.buffer[2 * i + 1] = (byte) (v >> 8);
      }
    }
    return block;
  }

  static int sample(SampledAudio block, int i) {
    byte[] b = block.buffer;
    if (block.format.getSampleSizeInBits() == 8) {
      // Masking reads the byte as 0..255 before the 128 offset is removed.
      return (b[i] & 0xff) - 128;
    }
    // The high byte keeps its sign through the shift and the low byte is masked so it does not
    // sign-extend: bytes 0xff,0x9c give −256 + 156 = −100.
    return block.format.isBigEndian() ? b[2 * i] << 8 | (b[2 * i + 1] & 0xff) : b[2 * i + 1] << 8 | (b[2 * i] & 0xff);
  }

  /** Passes the samples through the effect in consecutive blocks of BLOCKS frames. */
  static int[] stream(Effect effect, AudioFormat format, int[] samples) throws Exception {
    int[] out = new int[samples.length];
    // from and step count samples, not frames; b walks BLOCKS cyclically, so the stereo ramp goes
    // in steps of 6, 12, 12, 8 and 20 samples, 58 in all.
    for (int from = 0, b = 0, step; from < samples.length; from += step, b++) {
      step = BLOCKS[b % BLOCKS.length] * format.getChannels();
      SampledAudio result = effect.output(block(format, Arrays.copyOfRange(samples, from, from + step)));
      // The result must keep the input's byte length, for example 3 stereo 16-bit frames give 12
      // bytes.
      assertEquals(step / format.getChannels() * format.getFrameSize(), result.length);
      for (int i = 0; i < step; i++) {
        out[from + i] = sample(result, i);
      }
    }
    return out;
  }

  /** Stereo ramp: frame k is (k+1, -100(k+1)). */
  static int[] ramp() {
    int[] samples = new int[FRAMES * 2];
    for (int i = 0; i < samples.length; i++) {
      // Frames are numbered from 1, so no input sample is zero and the silence a delay puts in
      // front stands out.
      samples[i] = (i / 2 + 1) * (i % 2 == 0 ? 1 : -100);
    }
    return samples;
  }

  @Test
  public void delaysTheStreamByExactlyTheDelay() throws Exception {
    for (float seconds : DELAYS) {
      Delay delay = new Delay();
      delay.setDelay(seconds);
      delay.start();
      int[] in = ramp();
      // The delay in samples: 0.25 s is 4 frames or 8 stereo samples, 0.5625 s is 9 frames or 18.
      int shift = (int) (seconds * 16) * 2;
      int[] expected = new int[in.length];
      // The expected stream is shift zeros followed by the input, with its last shift samples cut
      // off.
      System.arraycopy(in, 0, expected, shift, in.length - shift);
      assertArrayEquals("delay " + seconds, expected, stream(delay::output, STEREO_LE16, in));
    }
  }

  @Test
  public void delayStartsAfreshAndRefusesAnotherFormat() throws Exception {
    Delay delay = new Delay();
    delay.setDelay(0.5625f);
    // The first pass runs without start(); the second must match it, so start() has to clear what
    // the first pass left behind.
    int[] first = stream(delay::output, STEREO_LE16, ramp());
    delay.start();
    assertArrayEquals(first, stream(delay::output, STEREO_LE16, ramp()));
    try {
      // A big-endian mono block after little-endian stereo blocks must throw this message.
      delay.output(block(BE16, new int[BLOCK]));
      fail("another format was taken");
    } catch (Exception expected) {
      assertEquals("bad audioformat in input stream", expected.getMessage());
    }
    assertNull(delay.output(null));
  }

  @Test
  public void aDelayChangedMidStreamStartsAfresh() throws Exception {
    // The change is tried both from the shorter delay to the longer one and back.
    for (float[] change : new float[][] {{0.25f, 0.5625f}, {0.5625f, 0.25f}}) {
      Delay delay = new Delay(), freshDelay = new Delay();
      Echo echo = new Echo(), freshEcho = new Echo();
      delay.setDelay(change[0]);
      echo.setDelay(change[0]);
      stream(delay::output, STEREO_LE16, ramp());
      stream(echo::output, STEREO_LE16, ramp());
      delay.setDelay(change[1]);
      echo.setDelay(change[1]);
      freshDelay.setDelay(change[1]);
      freshEcho.setDelay(change[1]);
      String message = change[0] + " s to " + change[1] + " s";
      // After the change the used bean must give what a fresh bean with the new delay gives, so no
      // samples from before the change may come through.
      assertArrayEquals(message, stream(freshDelay::output, STEREO_LE16, ramp()), stream(delay::output, STEREO_LE16, ramp()));
      assertArrayEquals(message, stream(freshEcho::output, STEREO_LE16, ramp()), stream(echo::output, STEREO_LE16, ramp()));
    }
  }

  @Test
  public void echoAddsFeedbackOfTheOutputOneDelayEarlier() throws Exception {
    for (AudioFormat format : new AudioFormat[] {STEREO_LE16, BE16, U8}) {
      int channels = format.getChannels();
      // The amplitude keeps every sum in range: the largest expected value is 2a, which is 64 in
      // 8-bit and 16000 in 16-bit.
      int a = format.getSampleSizeInBits() == 8 ? 32 : 8000;
      int[] in = new int[FRAMES * channels];
      // Impulses at frames 0, 4 and 5, negated on the second channel; with a 4-frame delay the
      // echo of frame 0 falls on frame 4 and adds to it.
      for (int c = 0; c < channels; c++) {
        int sign = c == 0 ? 1 : -1;
        in[c] = 2 * a * sign;
        in[4 * channels + c] = a * sign;
        in[5 * channels + c] = -a * sign;
      }
      for (float seconds : DELAYS) {
        Echo echo = new Echo();
        echo.setDelay(seconds);
        echo.setFeedback(0.5f);
        echo.start();
        int shift = (int) (seconds * 16) * channels;
        int[] expected = in.clone();
        // Working in place, expected[i − shift] already holds its own echoes, so the feedback
        // repeats; halving uses Java's truncation toward zero.
        for (int i = shift; i < in.length; i++) {
          expected[i] += expected[i - shift] / 2;
        }
        assertArrayEquals(format + ", delay " + seconds, expected, stream(echo::output, format, in));
      }
    }
  }

  @Test
  public void echoRefusesOtherEncodingsAndNull() throws Exception {
    Echo echo = new Echo();
    try {
      // An 8-bit μ-law block, built with the same byte layout as unsigned 8-bit, must throw this
      // message.
      echo.output(block(new AudioFormat(AudioFormat.Encoding.ULAW, 16f, 8, 1, 1, 16f, false), new int[BLOCK]));
      fail("u-law was taken");
    } catch (Exception expected) {
      assertEquals("unsupported audioformat in input stream", expected.getMessage());
    }
    assertNull(echo.output(null));
  }

  interface Setting {
    void set() throws PropertyVetoException;
  }

  static void assertVetoed(Setting setting) {
    try {
      setting.set();
      fail("not vetoed");
    } catch (PropertyVetoException expected) {
    }
  }

  @Test
  public void vetoedValuesLeaveTheOldOnes() throws Exception {
    Delay delay = new Delay();
    delay.setDelay(0.5f);
    // A zero delay is vetoed; for Echo a negative delay and feedback outside 0..1 are vetoed,
    // while 1 itself is accepted.
    assertVetoed(() -> delay.setDelay(0));
    assertEquals(0.5f, delay.getDelay(), 0);
    Echo echo = new Echo();
    echo.setDelay(0.5f);
    echo.setFeedback(1);
    assertVetoed(() -> echo.setDelay(-1));
    assertVetoed(() -> echo.setFeedback(-0.1f));
    assertVetoed(() -> echo.setFeedback(1.1f));
    assertEquals(0.5f, echo.getDelay(), 0);
    assertEquals(1f, echo.getFeedback(), 0);
  }

  static Object serialized(Object bean) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(bean);
    }
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  @Test
  public void copiesKeepTheSettings() throws Exception {
    Delay delay = new Delay();
    delay.setDelay(0.25f);
    Delay delayCopy = (Delay) delay.clone();
    // The clone keeps 0.25 after the original changes, while serializing the original carries its
    // new value 2.
    delay.setDelay(2);
    assertEquals(0.25f, delayCopy.getDelay(), 0);
    assertEquals(2f, ((Delay) serialized(delay)).getDelay(), 0);

    Echo echo = new Echo();
    echo.setDelay(0.25f);
    echo.setFeedback(0.75f);
    Echo echoCopy = (Echo) echo.clone();
    echo.setFeedback(0.5f);
    assertEquals(0.25f, echoCopy.getDelay(), 0);
    assertEquals(0.75f, echoCopy.getFeedback(), 0);
    Echo echoRead = (Echo) serialized(echo);
    assertEquals(0.25f, echoRead.getDelay(), 0);
    assertEquals(0.5f, echoRead.getFeedback(), 0);
  }

  @Test
  public void beanToolSeesIconsAndOutput() throws Exception {
    // Both beans must offer colour icons only and publish just output(SampledAudio).
    for (Class<?> bean : new Class<?>[] {Delay.class, Echo.class}) {
      BeanInfo info = Introspector.getBeanInfo(bean);
      assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
      assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
      assertNull(info.getIcon(BeanInfo.ICON_MONO_32x32));
      MethodDescriptor[] methods = info.getMethodDescriptors();
      assertEquals(1, methods.length);
      assertEquals("output", methods[0].getName());
      assertArrayEquals(new Class<?>[] {SampledAudio.class}, methods[0].getMethod().getParameterTypes());
    }
  }
}

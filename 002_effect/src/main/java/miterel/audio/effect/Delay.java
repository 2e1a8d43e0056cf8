package miterel.audio.effect;

import common.SampledAudio;

import java.beans.PropertyVetoException;
import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

/**
 *
 * @version 0.5
 */
public class Delay implements Serializable, Cloneable {
  /**
   * This constant holds current version of the class.
   */
  public static final String version = "0.5";

  public static final long serialVersionUID = -2589806447428069433L;
  public static final AudioFormat.Encoding PCM_SIGNED = AudioFormat.Encoding.PCM_SIGNED;
  public static final AudioFormat.Encoding PCM_UNSIGNED = AudioFormat.Encoding.PCM_UNSIGNED;

  /**
   * Delay buffer and ring read/write position. Both are transient, so a deserialized instance
   * starts without a buffer and allocates one on its next output call.
   */
  private transient SampledAudio sa;
  private transient int first;

  float delay = 1.0f; // in seconds
  
  public float getDelay() {
    return delay;
  }
  public void setDelay(float d) throws PropertyVetoException {
    if (d<= 0) {
      throw new PropertyVetoException("delay must be a positive value!", null);
    }
    delay = d;
  }
  @Override
  public Object clone() {
    // Only the delay setting is copied. The clone starts with no buffer and position 0, so it does
    // not share audio state with this instance.
    Delay nd = new Delay();
    nd.delay = this.delay;
    return nd;
  }

  public SampledAudio silence(AudioFormat af, int len) {
    SampledAudio sa = new SampledAudio(af, len);
    for (int i = 0; i<len; i++) {
      sa.buffer[i] = 0;
    }

    if (af.getSampleSizeInBits() == 8 && af.getEncoding() == PCM_UNSIGNED) {
      for (int i = 0; i<len; i++) {
        sa.buffer[i] -= 128;
      }      
    }
    sa.length = len;
    return sa;
  }
  
  /**
   * Clearing the buffer makes the next output call allocate a fresh silent buffer sized for the
   * current delay.
   */
  public void start() {
  	first  = 0;
  	sa= null;
  } 

  public void movebuf(SampledAudio dst, SampledAudio src, int dstfr, int srcfr, int len, int framesize) {
    // srcfr is an offset from dstfr, so the source frame is srcfr+dstfr. Example: dstfr 100 with
    // srcfr -100 copies from source frame 0.
    System.arraycopy(src.buffer, (srcfr+dstfr)*framesize, dst.buffer, dstfr*framesize, len*framesize);
  }

  public SampledAudio output(SampledAudio input) throws Exception {
    if (input == null) {
      return null;
    }
    int framesize = input.format.getFrameSize();

  	// Delay length in frames, truncated. Example: 1.0 s at 44100 Hz gives 44100 frames.
  	int bufsize = (int)(delay*input.format.getSampleRate());
  	
	  	if (sa == null) {
	  		sa = silence(input.format, bufsize*framesize);
      } else if (!sa.format.matches(input.format)) {
        throw new Exception("bad audioformat in input stream");
      } else if (sa.length != bufsize*framesize) {
        // The delay was changed without start(): a fresh silent buffer for the new delay.
        sa = silence(input.format, bufsize*framesize);
        first = 0;
	  	}
	  	SampledAudio out = new SampledAudio(input.format, input.length);
      out.length = input.length;

	  	int len = out.length/framesize;

	  	if (bufsize <= len) {
	    	/* delay buffer fits in one output block */
	    	movebuf(out, sa, 0, first, bufsize-first, framesize);                  /* output first bufsize frames from delay buffer: its tail */
	    	movebuf(out, sa, bufsize-first, first-bufsize, first, framesize);      /* and its head */
	    	// Copies input frames from 0 into out starting at frame bufsize.
	    	movebuf(out, input, bufsize, -bufsize, len-bufsize, framesize);        /* output last (len-bufsize) frames */
	    	movebuf(sa, input, 0, len-bufsize, bufsize, framesize);                /* store last bufsize frames to delay buffer */
	    	first = 0;
	  	} else {
	    	if (first+len > bufsize) {
	      	// The tail must be sent to out before the store below overwrites it with current input.
	      	movebuf(out, sa, 0, first, bufsize-first, framesize);                           /* output buffer tail */
	      	movebuf(sa, input, first, -first, bufsize-first, framesize);                    /* store current data to delay buffer tail */
	      	movebuf(out, sa, bufsize-first, first-bufsize, len-bufsize+first, framesize);  /* output buffer head */
	      	movebuf(sa, input, 0, bufsize-first, len-bufsize+first, framesize);            /* store current data to delay buffer head */
	    	} else {
	      	movebuf(out, sa, 0, first, len, framesize);                         /* output buffer */
	      	movebuf(sa, input, first, -first, len, framesize);                  /* store current data to delay buffer */        	
        }
	    	// Ring position wraps. Example: bufsize 100, first 80, len 30 gives 10.
	    	first = (first+len)%bufsize;
	  	}

	  	return out;
	}
  public static String getToolTipText() {
    return "delay audio stream";
  }
}

package miterel.audio.effect;

import common.SampledAudio;

import java.beans.PropertyVetoException;
import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

/**
 *
 * @version 0.5
 */
public class Echo implements Serializable, Cloneable {
  /**
   * This constant holds current version of the class.
   */
  public static final String version = "0.5";

  public static final long serialVersionUID = 5310230874724954784L;
  public static final AudioFormat.Encoding PCM_SIGNED = AudioFormat.Encoding.PCM_SIGNED;
  public static final AudioFormat.Encoding PCM_UNSIGNED = AudioFormat.Encoding.PCM_UNSIGNED;

  /**
   * Delay buffer and ring position. Both are transient, so clones and deserialized instances start
   * without a buffer.
   */
  private transient SampledAudio sa;
  private transient int first;

  float delay = 1.0f; // in seconds
  float feedback = 0.1f;
  
  public float getDelay() {
    return delay;
  }
  public void setDelay(float d) throws PropertyVetoException {
    if (d<= 0) {
      throw new PropertyVetoException("delay must be a positive value!", null);
    }
    delay = d;
  }
  public float getFeedback() {
    return feedback;
  }
  public void setFeedback(float d) throws PropertyVetoException {
    // Both 0 and 1 are accepted.
    if (d<0 || d>1) {
      throw new PropertyVetoException("feedback must be positive value less than 1!", null);
    }
    feedback = d;
  }

  @Override
  public Object clone() {
    Echo nd = new Echo();
    nd.delay = this.delay;
    nd.feedback = this.feedback;
    return nd;
  }

  public SampledAudio silence(AudioFormat af, int len) {
    SampledAudio sa = new SampledAudio(af, len);
    for (int i = 0; i<len; i++) {
      sa.buffer[i] = 0;
    }

    if (af.getSampleSizeInBits() == 8 && af.getEncoding() == PCM_UNSIGNED) {
      for (int i = 0; i<len; i++) {
        sa.buffer[i] += 128;
      }      
    }
    sa.length = len;
    return sa;
  }
  
  public void start() {
  	first  = 0;
  	sa= null;
  } 

  public void movebuf(SampledAudio dst, SampledAudio src, int dstfr, int srcfr, int len, int framesize) {
    System.arraycopy(src.buffer, (srcfr+dstfr)*framesize, dst.buffer, dstfr*framesize, len*framesize);
  }

  /**
   * For each frame j from dstfr, dst gets src frame j plus coef times del frame j+srcfr. Only 8-
   * and 16-bit samples are handled; other sizes write nothing to dst.
   */
  public void addfeedback(SampledAudio dst, SampledAudio src, SampledAudio del, float coef, int dstfr, int srcfr, int len, AudioFormat af) { // make dst samples of src plus feedback (coef) of del
    int framesize = af.getFrameSize();
    boolean bigendian = af.isBigEndian();
  	for (int j = dstfr; j< dstfr+len; j++) {
    	for (int c = 0; c < af.getChannels(); c++) {
        if (af.getSampleSizeInBits() == 16) {
          if (bigendian) {
            // Rebuilds a signed 16-bit sample: the high byte keeps its sign and the low byte is
            // masked. Example: bytes 0xFF,0x38 give -200.
            int x = src.buffer[j*framesize+c*2]<<8|(0xff&src.buffer[j*framesize+c*2+1]);
            int y = del.buffer[(j+srcfr)*framesize+c*2]<<8|(0xff&del.buffer[(j+srcfr)*framesize+c*2+1]);
            // The scaled delayed sample is truncated toward zero. Example: 1000 * 0.1 adds 100.
            int z = x + (int)(y * coef);
            z = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, z)); // clipped, not wrapped
            dst.buffer[j*framesize+c*2] = (byte)(z>>8);
            dst.buffer[j*framesize+c*2+1] = (byte)(z&0xff);
          } else {
            int x = (0xff&src.buffer[j*framesize+c*2])|(src.buffer[j*framesize+c*2+1]<<8);
            int y = (0xff&del.buffer[(j+srcfr)*framesize+c*2])|(del.buffer[(j+srcfr)*framesize+c*2+1]<<8);
            int z = x + (int)(y * coef);
            z = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, z)); // clipped, not wrapped
            dst.buffer[j*framesize+c*2] = (byte)(z&0xff);
            dst.buffer[j*framesize+c*2+1] = (byte)(z>>8);
          }
        } else if (af.getSampleSizeInBits() == 8) {
          if (af.getEncoding() == PCM_SIGNED) {
            dst.buffer[j*framesize+c] = (byte)(src.buffer[j*framesize+c]+del.buffer[(j+srcfr)*framesize+c]*coef);
          } else {
            byte x = (byte)(del.buffer[(j+srcfr)*framesize+c]+128);
            dst.buffer[j*framesize+c] = (byte)(src.buffer[j*framesize+c]+x*coef);
          }          
        }
      }
    }
	}

  public SampledAudio output(SampledAudio input) throws Exception {
    if (input == null) {
      return null;
    }
    // Only PCM signed and unsigned encodings pass. Others are rejected before the delay buffer is
    // allocated.
    if (input.format.getEncoding() != PCM_UNSIGNED && input.format.getEncoding() != PCM_SIGNED) {
      throw new Exception("unsupported audioformat in input stream");
    }
    int framesize = input.format.getFrameSize();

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
	    	addfeedback(out, input, sa, feedback, 0, first, bufsize-first, input.format); /* output first bufsize frames with feedback of delay buffer: its tail */
	    	addfeedback(out, input, sa, feedback, bufsize-first, first-bufsize, first, input.format); /* and its head */
	    	// The delayed source is out itself, shifted back bufsize frames. Frames written by
	    	// the call below therefore feed into later frames of the same block.
	    	addfeedback(out, input, out, feedback, bufsize, -bufsize, len-bufsize, input.format); /* output last (len-bufsize) frames */
	    	// The buffer stores output rather than input, so each repeat is scaled by feedback
	    	// again and the echoes decay.
	    	movebuf(sa, out, 0, len-bufsize, bufsize, framesize); /* store last bufsize frames to delay buffer */
	    	first = 0;
      } else {
        if (first+len > bufsize) {
	      	// The buffer tail is read here, before the next movebuf overwrites it with the new output.
	      	addfeedback(out, input, sa, feedback, 0, first, bufsize-first, input.format); /* output buffer tail */
	      	movebuf(sa, out, first, -first, bufsize-first, framesize); // (placed by addfeedback) /* store current data to delay buffer tail */
	      	addfeedback(out, input, sa, feedback, bufsize-first, first-bufsize, len-bufsize+first, input.format); /* output buffer head */
	      	movebuf(sa, out, 0, bufsize-first, len-bufsize+first, framesize); // (placed by addfeedback) /* store current data to delay buffer head */
	    	} else {
	      	addfeedback(out, input, sa, feedback, 0, first, len, input.format); /* output buffer */
	      	movebuf(sa, out, first, -first, len, framesize); // (placed by addfeedback) /* store current data to delay buffer */        	
        }
	    	// Ring position wraps. Example: bufsize 100, first 80, len 30 gives 10.
	    	first = (first+len)%bufsize;
      }

	  	return out;
	}
  public static String getToolTipText() {
    return "add echo effect";
  }
}

/*
 * Runs one bean the way a builder tool would: it creates the named class, prints its static
 * version and tooltip text and whether its icons load, then sets each property=value argument
 * through the PropertyEditor for that property's type. After start(), if the bean has one, it
 * picks by the parameter type of the first published method: an image is read, passed through and
 * written as PNG, otherwise the input audio is passed through in blocks of BLOCK_FRAMES frames and
 * the results are written as WAV in the input's format.
 */
import common.SampledAudio;

import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Does a bean builder tool's part with one bean: reads its BeanInfo, sets its properties, starts it
 * and passes an image or a WAV file through its published method.
 *
 * BeanHost <bean class> <input file> <output file> [property=value ...]
 */
public class BeanHost {
  /**
   * Each buffer holds 4096 frames, 16384 bytes for 16-bit stereo.
   */
  static final int BLOCK_FRAMES = 4096;

  public static void main(String[] args) throws Exception {
    Object bean = Beans.instantiate(BeanHost.class.getClassLoader(), args[0]);
    Class<?> type = bean.getClass();
    BeanInfo info = Introspector.getBeanInfo(type);
    Method output = info.getMethodDescriptors()[0].getMethod();
    // Both are fetched with a null target, so they must be public static.
    System.out.println(type.getName() + " " + type.getField("version").get(null) + ": " + type.getMethod("getToolTipText").invoke(null));
    System.out.println("icons: 16x16 " + (info.getIcon(BeanInfo.ICON_COLOR_16x16) != null ? "loaded" : "missing")
        + ", 32x32 " + (info.getIcon(BeanInfo.ICON_COLOR_32x32) != null ? "loaded" : "missing"));
    System.out.println("published: " + output);

    for (int i = 3; i < args.length; i++) {
      // The name ends at the first '=' and the value is all the rest, so a value may itself
      // contain '='.
      String name = args[i].substring(0, args[i].indexOf('='));
      PropertyDescriptor property = null;
      for (PropertyDescriptor p : info.getPropertyDescriptors()) {
        // Only writable properties count; if several have the name, the last one is used.
        if (p.getName().equals(name) && p.getWriteMethod() != null) property = p;
      }
      if (property == null) throw new IllegalArgumentException("no property " + name);
      PropertyEditor editor = PropertyEditorManager.findEditor(property.getPropertyType());
      editor.setAsText(args[i].substring(name.length() + 1));
      try {
        property.getWriteMethod().invoke(bean, editor.getValue());
      } catch (InvocationTargetException e) {
        // Reflection wraps a setter's veto in InvocationTargetException, so the cause is checked;
        // any other failure is rethrown.
        if (!(e.getCause() instanceof PropertyVetoException)) throw e;
        System.out.println(name + " vetoed: " + e.getCause().getMessage());
        System.exit(1);
      }
    }

    try {
      type.getMethod("start").invoke(bean);
    } catch (NoSuchMethodException e) {
      // this bean needs no start
    }
    File in = new File(args[1]), out = new File(args[2]);
    if (output.getParameterTypes()[0] == BufferedImage.class) {
      // Always written as PNG, whatever the output file's name.
      ImageIO.write((BufferedImage) output.invoke(bean, ImageIO.read(in)), "png", out);
    } else {
      try (AudioInputStream stream = AudioSystem.getAudioInputStream(in)) {
        AudioFormat format = stream.getFormat();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while (true) {
          SampledAudio block = new SampledAudio(format, BLOCK_FRAMES * format.getFrameSize());
          // readNBytes fills the buffer unless the stream ends, so only the last block is short
          // and 0 marks the end.
          block.length = stream.readNBytes(block.buffer, 0, block.buffer.length);
          if (block.length == 0) break;
          SampledAudio done = (SampledAudio) output.invoke(bean, block);
          result.write(done.buffer, 0, done.length);
        }
        // The frame count is bytes ÷ frame size, and the input's format is reused, so the bean's
        // output must keep that format.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(result.toByteArray()), format,
            result.size() / format.getFrameSize()), AudioFileFormat.Type.WAVE, out);
      }
    }
    System.out.println("wrote " + out);
  }
}

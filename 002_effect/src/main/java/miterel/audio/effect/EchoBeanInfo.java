/*
 * Describes Echo to JavaBeans introspection in the same way: color icons at two sizes, and a
 * method list holding only output(SampledAudio).
 */
package miterel.audio.effect;

import common.SampledAudio;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.MethodDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

public class EchoBeanInfo extends SimpleBeanInfo {
    @Override
    public Image getIcon(int type) {
        if (type == BeanInfo.ICON_COLOR_16x16 ) {
            return loadImage("Echo16.png");
        }
        if (type == BeanInfo.ICON_COLOR_32x32 ) {
            return loadImage("Echo32.png");
        }
        // Other icon kinds get null.
        return null;
    }
   @Override
   public MethodDescriptor[] getMethodDescriptors() {

      Class[] params = {SampledAudio.class};
      Method m=null;
      try {
         // The method is looked up by its exact public signature; if the lookup fails, it is
         // rethrown as an Error rather than giving an empty list.
         m = Echo.class.getMethod("output", params);
      } catch (Exception e)  {
         // should not happen
         throw new Error("Missing method: " + e);
      }

      MethodDescriptor[] md = new MethodDescriptor[1];

      md[0] = new MethodDescriptor(m);
      return md;
   }
}

/*
 * Supplies JavaBeans metadata for Imagetransform: icons for the 16 and 32 pixel color kinds, and
 * output(BufferedImage) as its one exposed method.
 */
package midenor.image;

public class ImagetransformBeanInfo extends java.beans.SimpleBeanInfo{

	public java.awt.Image getIcon(int iconKind){
        	if (iconKind == java.beans.BeanInfo.ICON_COLOR_16x16){ return loadImage("Imagetransform16.png");}
		if (iconKind == java.beans.BeanInfo.ICON_COLOR_32x32){ return loadImage("Imagetransform32.png");}
		return null;
    }
	
	/**
	 * A missing output method is treated as unrecoverable and raised as an Error, not returned as
	 * null.
	 */
	public java.beans.MethodDescriptor[] getMethodDescriptors(){
        java.lang.reflect.Method method=null;
        try{
            Class[] params={java.awt.image.BufferedImage.class};
            method=Imagetransform.class.getMethod("output",params);
        }catch(Exception e){
            throw new Error("Missing method: "+e);
        }
        return new java.beans.MethodDescriptor[]{new java.beans.MethodDescriptor(method)};
	}
}

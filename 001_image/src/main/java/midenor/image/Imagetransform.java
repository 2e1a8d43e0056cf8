/*
 * Holds an affine image transform as one rotation angle plus four pairs of values (rotation pivot,
 * scale, shear, translation) and applies it to a BufferedImage. Each pair value after the angle is
 * set and read as text: a plain number, or a number ending in "%" that sets the matching
 * isPercentage flag. The flag stays with the stored number until output resolves it against the
 * image being transformed. Pivot and translation percentages are taken of the image width or
 * height; scale and shear percentages are divided by 100. Instances are serializable, and clone
 * relies on that to make its copy.
 */
package midenor.image;

import java.io.Serializable;

public class Imagetransform implements Serializable, Cloneable{
    /**
     * Angle in degrees, turned into radians only in output; it has no percentage form.
     */
    private double rotation=0;
    /**
     * Pivot x for the rotation. When its flag is set, it is a percent of the image width, resolved
     * in output. Every later value pairs with such a flag, and each setter writes value and flag
     * together.
     */
    private double rotation_x=0;
    private boolean isPercentage_x=false;
    private double rotation_y=0;
    private boolean isPercentage_y=false;
    private double shear_x=0;
    private boolean isPercentage_shx=false;
    private double shear_y=0;
    private boolean isPercentage_shy=false;
    private double translate_x=0;
    private boolean isPercentage_tx=false;
    private double translate_y=0;
    private boolean isPercentage_ty=false;
    /**
     * Scale starts at 1 and every other value at 0, so a new instance applies the identity
     * transform.
     */
    private double scale_x=1;
    private boolean isPercentage_sx=false;
    private double scale_y=1;
    private boolean isPercentage_sy=false;
    
    /**
     * The fixed serial id keeps the byte stream that clone writes readable when read back into
     * this class.
     */
    public static final long serialVersionUID=4030855575522827107L;
    public static final String version="0.5";

    // deep copy through serialization
    public Object clone(){
        try{
            java.io.ByteArrayOutputStream baos=new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oos=new java.io.ObjectOutputStream(baos);
            oos.writeObject(this);
            oos.close();
            java.io.ObjectInputStream ois=new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(baos.toByteArray()));
            return ois.readObject();
        }catch(Exception ex){
            System.err.println("Exception originated by Imagetransform.clone(): "+ex.getMessage());
            return null;
        }
    }

    public Double getRotation(){
        return rotation;
    }

    /**
     * The Double is unboxed on assignment, so null throws NullPointerException; any angle is
     * accepted with no range check.
     */
    public void setRotation(Double value){
        this.rotation=value;
    }

    /**
     * Rebuilds the text from the stored double, so setting "50%" reads back as "50.0%" and "12" as
     * "12.0".
     */
    public String getRotation_x(){
        return (Imagetransform.this.isPercentage_x?(Double.toString(Imagetransform.this.rotation_x)+"%"):Double.toString(Imagetransform.this.rotation_x));
    }

    /**
     * Trims the text, drops one trailing "%", trims again and parses the rest, so " 25 % " becomes
     * 25 as a percentage. Empty text, a lone "%" or non-numeric text throws PropertyVetoException.
     * Null text throws NullPointerException from trim. Both the number and the flag are assigned
     * only after every check passes, so a vetoed value leaves the old setting in place.
     */
    public void setRotation_x(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Rotation_x must be a number or a percentage",null);
        }
        // Only percentages are range-checked, to 0 through 100 inclusive; a plain pixel value may
        // be negative or beyond the image.
        if(percentage)
        if((newposition<0)||(newposition>100)) throw new java.beans.PropertyVetoException("The percentage must be between 0 and 100",null);
        this.rotation_x=newposition.doubleValue();
        Imagetransform.this.isPercentage_x=percentage;
    }

    public String getRotation_y(){
        return (Imagetransform.this.isPercentage_y?(Double.toString(Imagetransform.this.rotation_y)+"%"):Double.toString(Imagetransform.this.rotation_y));
    }

    /**
     * Same parsing and checks as the x pivot, but output takes the percentage of the image height.
     */
    public void setRotation_y(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Rotation_y must be a number or a percentage",null);
        }
        if(percentage)
        if((newposition<0)||(newposition>100)) throw new java.beans.PropertyVetoException("The percentage must be between 0 and 100",null);
        this.rotation_y=newposition.doubleValue();
        Imagetransform.this.isPercentage_y=percentage;
    }

    public String getScale_x(){
        return (Imagetransform.this.isPercentage_sx?(Double.toString(Imagetransform.this.scale_x)+"%"):Double.toString(Imagetransform.this.scale_x));
    }

    /**
     * A percentage must be strictly positive, so "0%" is vetoed. A plain factor is not checked, so
     * 0 or a negative factor is accepted.
     */
    public void setScale_x(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Scale_x must be a number or a percentage",null);
        }
        if(percentage)
        if(newposition<=0) throw new java.beans.PropertyVetoException("The percentage must be greater than 0",null);
        this.scale_x=newposition.doubleValue();
        Imagetransform.this.isPercentage_sx=percentage;
    }

    public String getScale_y(){
        return (Imagetransform.this.isPercentage_sy?(Double.toString(Imagetransform.this.scale_y)+"%"):Double.toString(Imagetransform.this.scale_y));
    }

    public void setScale_y(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Scale_y must be a number or a percentage",null);
        }
        if(percentage)
        if(newposition<=0) throw new java.beans.PropertyVetoException("The percentage must be greater than 0",null);
        this.scale_y=newposition.doubleValue();
        Imagetransform.this.isPercentage_sy=percentage;
    }

    public String getShear_x(){
        return (Imagetransform.this.isPercentage_shx?(Double.toString(Imagetransform.this.shear_x)+"%"):Double.toString(Imagetransform.this.shear_x));
    }

    /**
     * A percentage shear must be strictly positive. A zero or negative shear can only be given as
     * a plain factor, such as "-0.2".
     */
    public void setShear_x(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Shear_x must be a number or a percentage",null);
        }
        if(percentage)
        if(newposition<=0) throw new java.beans.PropertyVetoException("The percentage must be greater than 0",null);
        this.shear_x=newposition.doubleValue();
        Imagetransform.this.isPercentage_shx=percentage;
    }

    public String getShear_y(){
        return (Imagetransform.this.isPercentage_shy?(Double.toString(Imagetransform.this.shear_y)+"%"):Double.toString(Imagetransform.this.shear_y));
    }

    public void setShear_y(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Shear_y must be a number or a percentage",null);
        }
        if(percentage)
        if(newposition<=0) throw new java.beans.PropertyVetoException("The percentage must be greater than 0",null);
        this.shear_y=newposition.doubleValue();
        Imagetransform.this.isPercentage_shy=percentage;
    }

    public String getTranslate_x(){
        return (Imagetransform.this.isPercentage_tx?(Double.toString(Imagetransform.this.translate_x)+"%"):Double.toString(Imagetransform.this.translate_x));
    }

    /**
     * A percentage must lie between -100 and 100 inclusive of the image width. A plain value is a
     * pixel offset with no limit.
     */
    public void setTranslate_x(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Translate_x must be a number or a percentage",null);
        }
        if(percentage)
        if((newposition<-100)||(newposition>100)) throw new java.beans.PropertyVetoException("The percentage must be between -100 and 100",null);
        this.translate_x=newposition.doubleValue();
        Imagetransform.this.isPercentage_tx=percentage;
    }

    public String getTranslate_y(){
        return (Imagetransform.this.isPercentage_ty?(Double.toString(Imagetransform.this.translate_y)+"%"):Double.toString(Imagetransform.this.translate_y));
    }

    public void setTranslate_y(String value)throws java.beans.PropertyVetoException{
        boolean percentage=value.trim().endsWith("%");
        Double newposition;
        if(percentage) value=value.trim().substring(0,value.trim().length()-1);
        try{
            newposition=Double.parseDouble(value.trim());
        }catch(NumberFormatException e){
            throw new java.beans.PropertyVetoException("Translate_y must be a number or a percentage",null);
        }
        if(percentage)
        if((newposition<-100)||(newposition>100)) throw new java.beans.PropertyVetoException("The percentage must be between -100 and 100",null);
        this.translate_y=newposition.doubleValue();
        Imagetransform.this.isPercentage_ty=percentage;
    }

    /**
     * Copies the fields into locals, resolves each percentage against this image, and builds one
     * AffineTransform. The fields themselves are never changed, so the same instance can be
     * applied to images of different sizes.
     */
    public java.awt.image.BufferedImage output(java.awt.image.BufferedImage image)throws Exception{
        java.awt.geom.AffineTransform at;
        at=new java.awt.geom.AffineTransform();
        Double t_rotation_x=this.rotation_x;
        Double t_rotation_y=this.rotation_y;
        // For example, a 50% pivot on a 400 by 300 image resolves to x = 200 and y = 150 pixels.
        if(this.isPercentage_x) t_rotation_x*=((image.getWidth()*.01));
        if(this.isPercentage_y) t_rotation_y*=((image.getHeight()*.01));
        at.rotate(Math.toRadians(this.rotation),t_rotation_x,t_rotation_y);
        Double t_scale_x=this.scale_x;
        Double t_scale_y=this.scale_y;
        // For example, a scale of 50% becomes a factor of 0.5.
        if(this.isPercentage_sx) t_scale_x*=0.01;
        if(this.isPercentage_sy) t_scale_y*=0.01;
        // Each AffineTransform call concatenates on the right, so a source point is translated
        // first, then sheared, scaled and finally rotated. The translation is therefore in
        // unscaled units. With a scale of 2 and a translation of 10, a point at 0 ends at 20.
        at.scale(t_scale_x,t_scale_y);
        Double t_shear_x=this.shear_x;
        Double t_shear_y=this.shear_y;
        if(this.isPercentage_shx) t_shear_x*=0.01;
        if(this.isPercentage_shy) t_shear_y*=0.01;
        at.shear(t_shear_x,t_shear_y);
        Double t_translate_x=this.translate_x;
        Double t_translate_y=this.translate_y;
        if(this.isPercentage_tx) t_translate_x*=((image.getWidth()*.01));
        if(this.isPercentage_ty) t_translate_y*=((image.getHeight()*.01));
        at.translate(t_translate_x,t_translate_y);
        // Uses bilinear interpolation. The AffineTransformOp constructor throws ImagingOpException
        // when the transform has no inverse, for example when a scale factor is 0. Passing null to
        // filter makes it create a new destination image.
        java.awt.image.AffineTransformOp ato=new java.awt.image.AffineTransformOp(at,java.awt.image.AffineTransformOp.TYPE_BILINEAR);
        return ato.filter(image,null);
    }

    /**
     * Static, so the tooltip is available without an instance.
     */
    public static String getToolTipText(){
    	return "transforms an image according to user settings";
    }
}

/*
 * Tests that Imagetransform reads each string setting as a plain number or as a percentage, moves,
 * shears, scales and rotates an image about a pivot when output redraws it, and rejects
 * out-of-range values with a PropertyVetoException that keeps the earlier value. Drawing tests set
 * properties on a fresh bean, pass the image from image() through output and probe pixel colours;
 * the others read settings back through getters, compare clones and deserialized copies, or
 * inspect the BeanInfo.
 */
package midenor.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ImagetransformTest {
    /**
     * Pixels are compared as packed ARGB ints from getRGB, so this is opaque white.
     */
    private static final int WHITE = 0xffffffff;

    /** A 40x20 image, black but for a white 4x4 block at (2,2) to (5,5). */
    private static BufferedImage image() {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 40; x++)
                image.setRGB(x, y, (x >= 2 && x < 6 && y >= 2 && y < 6) ? WHITE : 0xff000000);
        return image;
    }

    @Test
    public void movesByAbsoluteTranslation() throws Exception {
        Imagetransform t = new Imagetransform();
        t.setTranslate_x("10");
        // The padded text must be accepted as 5 rather than vetoed.
        t.setTranslate_y(" 5 ");
        BufferedImage out = t.output(image());
        // The test expects the output to widen by the translation: 40 + 10 = 50.
        assertEquals(50, out.getWidth());
        // Block pixel (3,3) moved by (10,5) lands at (13,8).
        assertEquals(WHITE, out.getRGB(13, 8));
        assertNotEquals(WHITE, out.getRGB(3, 3));
    }

    @Test
    public void rotatesAboutPivotInPercentOfTheSize() throws Exception {
        Imagetransform t = new Imagetransform();
        t.setRotation(180.0);
        t.setRotation_x("50%");
        t.setRotation_y("50%");
        // the pivot is (20,10): the block's pixels 2..5 land on 34..37 across and 14..17 down
        BufferedImage out = t.output(image());
        // A half turn about (20,10) maps (x,y) to (40−x, 20−y), so the centre (4.5,4.5) of pixel
        // (4,4) lands at (35.5,15.5), inside pixel (35,15).
        assertEquals(WHITE, out.getRGB(35, 15));
        assertNotEquals(WHITE, out.getRGB(3, 3));
    }

    @Test
    public void percentagesResolveAgainstSizeAndHundred() throws Exception {
        Imagetransform t = new Imagetransform();
        t.setTranslate_x("25%");  // 10 of the width 40
        t.setTranslate_y("50%");  // 10 of the height 20
        t.setShear_x("50%");      // 0.5
        t.setScale_x("200%");     // 2
        t.setScale_y("200%");
        // the block's centre (4,4): translated (14,14), sheared (21,14), scaled (42,28)
        BufferedImage out = t.output(image());
        assertEquals(WHITE, out.getRGB(42, 28));
        // Each row of the block is 4 pixels wide and doubles to 8 when scaled, so a point 10
        // pixels left of the centre is outside it.
        assertNotEquals(WHITE, out.getRGB(32, 28));
    }

    @Test
    public void vetoedValueLeavesTheOldOne() throws Exception {
        Imagetransform t = new Imagetransform();
        t.setRotation_x("30%");
        t.setScale_x("3");
        t.setShear_y("-0.5");
        t.setTranslate_y("-100%");
        // Covers text that is not a number, a pivot above 100%, a zero scale, a negative
        // percentage shear and a translation below −100%.
        assertVetoed(() -> t.setRotation_x("abc"));
        assertVetoed(() -> t.setRotation_x("101%"));
        assertVetoed(() -> t.setScale_x("0%"));
        assertVetoed(() -> t.setShear_y("-5%"));
        assertVetoed(() -> t.setTranslate_y("-101%"));
        // A getter gives the value back as a double, with a % sign if it was set as a percentage:
        // "30%" reads "30.0%" and "3" reads "3.0".
        assertEquals("30.0%", t.getRotation_x());
        assertEquals("3.0", t.getScale_x());
        assertEquals("-0.5", t.getShear_y());
        assertEquals("-100.0%", t.getTranslate_y());
    }

    /**
     * Lets the lambdas below throw the checked PropertyVetoException, which Runnable cannot.
     */
    interface Setting {
        void set() throws PropertyVetoException;
    }

    /**
     * The AssertionError thrown by fail is not a PropertyVetoException, so the catch does not
     * swallow it.
     */
    private static void assertVetoed(Setting setting) {
        try {
            setting.set();
            fail("not vetoed");
        } catch (PropertyVetoException expected) {
        }
    }

    @Test
    public void copiesKeepTheSettings() throws Exception {
        Imagetransform t = new Imagetransform();
        t.setRotation(30.0);
        t.setRotation_y("25%");
        t.setScale_x("150%");
        Imagetransform copy = (Imagetransform) t.clone();
        // Changing the original after clone shows that the copy does not share its settings.
        t.setScale_x("2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The clone is serialized, not the original, so the result must hold 150% and not 2.
            out.writeObject(copy);
        }
        Imagetransform read = (Imagetransform) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        for (Imagetransform kept : new Imagetransform[] {copy, read}) {
            assertEquals("150.0%", kept.getScale_x());
            assertEquals("25.0%", kept.getRotation_y());
            assertEquals(30.0, kept.getRotation(), 0);
        }
    }

    @Test
    public void beanToolSeesIconsAndOutput() throws Exception {
        BeanInfo info = Introspector.getBeanInfo(Imagetransform.class);
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
        // Only the colour icons are expected.
        assertNull(info.getIcon(BeanInfo.ICON_MONO_16x16));
        MethodDescriptor[] methods = info.getMethodDescriptors();
        // The BeanInfo publishes just one method, so a bean tool sees output alone.
        assertEquals(1, methods.length);
        assertEquals("output", methods[0].getName());
        assertArrayEquals(new Class<?>[] {BufferedImage.class}, methods[0].getMethod().getParameterTypes());
    }
}

/*
 * Checks that a 16x8 colour frame converts to a BufferedImage and back with its pixel bytes
 * unchanged, and that creating a frame whose width is not a multiple of eight throws.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class ImageUtilityTest {

    @Test
    public void colourFrameSurvivesBufferedImageRoundTrip() throws Exception {
        VideoBuffer frame = VideoBuffer.createCustom(16, 8, 200, 100, 30);
        BufferedImage image = ImageUtility.bufferToBufferedImage(frame);
        assertEquals(16, image.getWidth());
        // 0xC8641E packs the createCustom values 200, 100 and 30 as red, green and blue; the mask
        // drops the alpha byte that getRGB returns.
        assertEquals(0xC8641E, image.getRGB(5, 3) & 0xFFFFFF);

        VideoBuffer back = ImageUtility.bufferedImageToBuffer(image);
        assertEquals(16, back.getWidth());
        assertEquals(8, back.getHeight());
        byte[] pixels = back.getPlane().getData();
        byte[] original = frame.getPlane().getData();
        // The returned plane is read from its getIndex offset, so only that slice of its array is
        // compared with the original bytes.
        assertArrayEquals(original, java.util.Arrays.copyOfRange(pixels, back.getPlane().getIndex(), back.getPlane().getIndex() + original.length));
    }

    @Test
    public void widthNotDivisibleByEightIsRefused() {
        // 12 is not a multiple of eight, unlike the 16 used above.
        assertThrows(Exception.class, () -> VideoBuffer.createRed(12, 8));
    }
}

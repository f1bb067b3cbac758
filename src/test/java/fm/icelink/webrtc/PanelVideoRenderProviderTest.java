/*
 * Renders a 16x8 frame with a red top half and a blue bottom half through
 * PanelVideoRenderProvider. It then paints the provider's panel at 64x64 into an image and checks
 * that the frame is scaled keeping its aspect ratio, with black bands above and below.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class PanelVideoRenderProviderTest {

    @Test
    public void panelPaintsTheFrameFittedInsideItsBounds() throws Exception {
        BufferedImage picture = new BufferedImage(16, 8, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(200, 30, 30));
        g.fillRect(0, 0, 16, 4);
        g.setColor(new Color(30, 30, 200));
        g.fillRect(0, 4, 16, 4);
        g.dispose();

        PanelVideoRenderProvider provider = new PanelVideoRenderProvider();
        provider.render(ImageUtility.bufferedImageToBuffer(picture));
        Component panel = (Component) provider.getControl();
        panel.setSize(64, 64);
        BufferedImage painted = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = painted.createGraphics();
        panel.paint(pg);
        pg.dispose();

        // 16x8 fitted into 64x64: 64x32 from y 16, black above and below.
        assertEquals(0x000000, painted.getRGB(32, 4) & 0xFFFFFF);
        // The scaled frame covers rows 16 to 47, so its top half is rows 16 to 31 and y 22 is red;
        // 0xC81E1E is 200, 30, 30.
        assertEquals(0xC81E1E, painted.getRGB(32, 22) & 0xFFFFFF);
        // y 42 falls in rows 32 to 47, the scaled bottom half, which is blue: 30, 30, 200.
        assertEquals(0x1E1EC8, painted.getRGB(32, 42) & 0xFFFFFF);
        // y 60 lies below row 47, the last painted row.
        assertEquals(0x000000, painted.getRGB(32, 60) & 0xFFFFFF);
    }
}

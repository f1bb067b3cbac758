/*
 * Checks the frames that LayoutManager.getLayout computes at 640x480 for the default preset, the
 * Skype and Google Hangouts presets, each LayoutOrigin and a changed preview shrink factor. A
 * handler registered through setOnLayout records every LayoutArgs. This shows that each getLayout
 * call raises the event, carrying its layout, its remote count and its width.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.Container;
import java.util.ArrayList;
import org.junit.Test;

public class LayoutPresetTest {

    /**
     * Compares all four values as one string, so a failure message shows the whole expected and
     * actual frame.
     */
    private static void assertFrame(int x, int y, int width, int height, LayoutFrame frame) {
        assertEquals(x + "," + y + "," + width + "," + height,
                frame.getX() + "," + frame.getY() + "," + frame.getWidth() + "," + frame.getHeight());
    }

    @Test
    public void facetimeFloatsThePreviewOverAGridOfRemotes() throws Exception {
        LayoutManager manager = new LayoutManager(new Container());
        final ArrayList<LayoutArgs> raised = new ArrayList<LayoutArgs>();
        manager.setOnLayout(new fm.SingleAction<LayoutArgs>() {
            public void invoke(LayoutArgs e) {
                raised.add(e);
            }
        });

        // With no remotes the preview takes the whole area.
        assertFrame(0, 0, 640, 480, manager.getLayout(640, 480, 0).getLocalFrame());
        Layout one = manager.getLayout(640, 480, 1);
        // Default preview: 640/4 - 10 = 150 wide and 480/4 - 10 = 110 high, placed 10 pixels in
        // from the right and bottom edges (640 - 150 - 10 = 480).
        assertFrame(480, 360, 150, 110, one.getLocalFrame());
        assertFrame(0, 0, 640, 480, one.getRemoteFrames()[0]);
        Layout two = manager.getLayout(640, 480, 2);
        // Two remotes split the width into two full-height columns, each 320 wide.
        assertFrame(0, 0, 320, 480, two.getRemoteFrames()[0]);
        assertFrame(320, 0, 320, 480, two.getRemoteFrames()[1]);
        // Three remotes: a 2x2 grid whose last row is centred.
        Layout three = manager.getLayout(640, 480, 3);
        // The cells are 320x240, and the third remote is alone on the second row, so its x is (640
        // - 320) / 2 = 160.
        assertFrame(160, 240, 320, 240, three.getRemoteFrames()[2]);
        Layout four = manager.getLayout(640, 480, 4);
        assertFrame(320, 240, 320, 240, four.getRemoteFrames()[3]);

        // The five getLayout calls above, for 0 to 4 remotes, raised five events, and the last one
        // carries the four-remote layout.
        assertEquals(5, raised.size());
        assertSame(four, raised.get(4).getLayout());
        assertEquals(4, raised.get(4).getRemoteCount());
        assertEquals(640, raised.get(4).getLayoutWidth());
    }

    @Test
    public void presetsPlaceThePreviewDifferently() throws Exception {
        // The Skype preview is a third of the width, 213 pixels, starting at x 213, and its bottom
        // edge is at 321 + 149 = 470, which is 10 pixels above the bottom.
        assertFrame(213, 321, 213, 149, new LayoutManager(new Container(), LayoutPreset.getSkype()).getLayout(640, 480, 1).getLocalFrame());
        Layout hangouts = new LayoutManager(new Container(), LayoutPreset.getGoogleHangouts()).getLayout(640, 480, 1);
        // The Hangouts preview is two thirds of each dimension (426x320), at the top and centred
        // horizontally: (640 - 426) / 2 = 107.
        assertFrame(107, 0, 426, 320, hangouts.getLocalFrame());
        // The remotes get the band below the preview.
        assertFrame(0, 320, 640, 160, hangouts.getRemoteFrames()[0]);
    }

    @Test
    public void originMirrorsAndShrinkFactorResizes() throws Exception {
        LayoutManager manager = new LayoutManager(new Container());
        manager.setLayoutOrigin(LayoutOrigin.TopRight);
        // TopRight keeps the default y of 360 but moves x to 10 from the left edge; BottomLeft
        // keeps x 480 but moves y to 10 from the top.
        assertFrame(10, 360, 150, 110, manager.getLayout(640, 480, 1).getLocalFrame());
        manager.setLayoutOrigin(LayoutOrigin.BottomLeft);
        assertFrame(480, 10, 150, 110, manager.getLayout(640, 480, 1).getLocalFrame());
        manager.setLayoutOrigin(LayoutOrigin.TopLeft);
        manager.setPreviewShrinkFactor(2);
        assertEquals(2, manager.getPreviewShrinkFactor());
        // Factor 2 gives 640/2 - 10 = 310 by 480/2 - 10 = 230, still 10 pixels from the
        // bottom-right corner; the default 150x110 matches a factor of 4 in the same formula.
        assertFrame(320, 240, 310, 230, manager.getLayout(640, 480, 1).getLocalFrame());
    }
}

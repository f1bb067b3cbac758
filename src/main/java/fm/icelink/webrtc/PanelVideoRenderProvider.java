/*
 * Shows video in a Swing panel. render converts each frame to a BufferedImage on the caller's
 * thread and stores it in the panel, which repaints on the event thread, scaling the latest image
 * into its bounds with LayoutFrame.getScaledFrame. getControl exposes the panel for placing in a
 * window, and destroy clears the image so that only black is painted.
 */
package fm.icelink.webrtc;

import fm.Log;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import javax.swing.JPanel;

// Renders frames from an IceLink video buffer to a Swing panel.
public class PanelVideoRenderProvider extends VideoRenderProvider
{
    /**
     * Created once with the provider and returned by every getControl call.
     */
    private VideoPanel _panel;

    public PanelVideoRenderProvider()
    {
        // A lightweight component, so it can be created headless too.
        _panel = new VideoPanel();
    }

    /**
     * Nothing needs preparing, because the panel already exists.
     */
    public void initialize(VideoRenderInitializeArgs renderArgs) throws Exception
    {
    }

    public void render(VideoBuffer frame)
    {
        // The frame is converted here, on the render thread, so painting only draws the image.
        // bufferToBufferedImage copies the pixels, so the caller may reuse the frame afterwards.
        try
        {
            _panel.setImage(ImageUtility.bufferToBufferedImage(frame));
        }
        catch (Exception ex)
        {
            // The frame is dropped, and the panel keeps showing the previous image.
            Log.error("Could not render video frame.", ex);
        }
    }

    public void destroy()
    {
        _panel.setImage(null);
    }

    /**
     * Returns the panel, a java.awt.Component.
     */
    public Object getControl()
    {
        return _panel;
    }

    // Paints the latest frame fitted inside its bounds (LayoutScale.Contain), over a black
    // background.
    private static class VideoPanel extends JPanel
    {
        /**
         * Volatile because render writes it on the render thread while paintComponent reads it on
         * the event thread.
         */
        private volatile BufferedImage _image;

        public VideoPanel()
        {
            setBackground(Color.BLACK);
        }

        public void setImage(BufferedImage image)
        {
            _image = image;
            // repaint is safe to call from any thread; painting happens on the event thread.
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // Read once into a local, so a setImage between the null check and the draw cannot
            // swap the image midway.
            BufferedImage image = _image;
            if (image != null)
            {
                // Example: a 400x400 panel and a 640x480 image draw at 0, 50 with size 400x300.
                LayoutFrame frame = LayoutFrame.getScaledFrame(LayoutScale.Contain, getWidth(), getHeight(), image.getWidth(), image.getHeight());
                g.drawImage(image, frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight(), null);
            }
        }
    }
}

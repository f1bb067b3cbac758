/*
 * Holds a pixel rectangle whose position can be moved in place, and computes the rectangle that
 * fits a video of one size inside an area of another, as the GL and Swing renderers use it for
 * drawing.
 */
package fm.icelink.webrtc;

/**
 * A rectangle in a layout: position and size in pixels. Mutable, so a layout can be adjusted in
 * place.
 */
public class LayoutFrame
{
    private int _x;
    private int _y;
    private int _width;
    private int _height;

    /**
     * No checks: zero or negative sizes are stored as given.
     */
    public LayoutFrame(int x, int y, int width, int height)
    {
        _x = x;
        _y = y;
        _width = width;
        _height = height;
    }

    public int getX()
    {
        return _x;
    }

    public void setX(int value)
    {
        _x = value;
    }

    public int getY()
    {
        return _y;
    }

    public void setY(int value)
    {
        _y = value;
    }

    public int getWidth()
    {
        return _width;
    }

    /**
     * Width and height have no setters, so after construction only the position can change.
     */
    public int getHeight()
    {
        return _height;
    }

    /**
     * Fits an inner size into an outer size. Contain (also used for a null scale) keeps the inner
     * aspect ratio, fills one outer dimension and centres along the other; sizes are truncated. For
     * example, 480x640 in 640x480 gives x 140, y 0, 360x480. When any size is 0 or negative (such
     * as an unresolved layout parameter) the outer frame is returned unchanged at 0, 0.
     */
    public static LayoutFrame getScaledFrame(LayoutScale scale, int outerWidth, int outerHeight, int innerWidth, int innerHeight)
    {
        if (outerWidth <= 0 || outerHeight <= 0 || innerWidth <= 0 || innerHeight <= 0)
        {
            // A zero or negative outer size comes back as it is, so callers must cope with a frame
            // that has no drawable area.
            return new LayoutFrame(0, 0, outerWidth, outerHeight);
        }

        int width;
        int height;
        // Compares the aspect ratios by cross-multiplying, in long to avoid overflow.
        if ((long)outerWidth * innerHeight <= (long)outerHeight * innerWidth)
        {
            // Relatively wider inner: full width, bars above and below.
            width = outerWidth;
            // Example: 1280x720 in 640x480 gives width 640 and height 640*720/1280 = 360.
            height = (int)((long)outerWidth * innerHeight / innerWidth);
        }
        else
        {
            // Relatively taller inner: full height, bars left and right.
            height = outerHeight;
            width = (int)((long)outerHeight * innerWidth / innerHeight);
        }

        // Each offset is half the leftover space, rounded down: 120 spare rows give y 60, and an
        // odd 5 spare pixels give 2, leaving the extra pixel after the frame.
        return new LayoutFrame((outerWidth - width) / 2, (outerHeight - height) / 2, width, height);
    }
}

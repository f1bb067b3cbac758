/*
 * Carries a computed layout to a handler, together with the size it was computed for, how many
 * remote videos it covers and the manager that raised it. All five values are plain settable
 * fields with no checks, left at null or 0 until the raiser sets them.
 */
package fm.icelink.webrtc;

/**
 * Represents the layout event args.
 */
public class LayoutArgs
{
    /**
     * The computed layout; its frames can be changed by the handler.
     */
    private Layout _layout;

    /**
     * The width the layout was computed for.
     */
    private int _layoutWidth;

    /**
     * The height the layout was computed for.
     */
    private int _layoutHeight;

    /**
     * The number of remote videos laid out.
     */
    private int _remoteCount;

    /**
     * The layout manager that raised the event.
     */
    private BaseLayoutManager _layoutManager;

    /**
     * Hands back the stored Layout itself, not a copy, so frame changes made through it are seen
     * by anyone holding the same object.
     */
    public Layout getLayout()
    {
        return _layout;
    }

    public void setLayout(Layout value)
    {
        _layout = value;
    }

    public int getLayoutWidth()
    {
        return _layoutWidth;
    }

    public void setLayoutWidth(int value)
    {
        _layoutWidth = value;
    }

    public int getLayoutHeight()
    {
        return _layoutHeight;
    }

    public void setLayoutHeight(int value)
    {
        _layoutHeight = value;
    }

    public int getRemoteCount()
    {
        return _remoteCount;
    }

    public void setRemoteCount(int value)
    {
        _remoteCount = value;
    }

    public BaseLayoutManager getLayoutManager()
    {
        return _layoutManager;
    }

    public void setLayoutManager(BaseLayoutManager value)
    {
        _layoutManager = value;
    }
}

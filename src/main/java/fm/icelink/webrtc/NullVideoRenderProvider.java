/*
 * Takes the place of a video render provider while keeping no state and discarding every frame.
 */
package fm.icelink.webrtc;

/**
 * Video render provider that renders nothing and has no control to show.
 */
public class NullVideoRenderProvider extends VideoRenderProvider
{
    public void destroy()
    {
    }

    public Object getControl()
    {
        // There is no control to show, so callers that place the control in a view must handle
        // null.
        return null;
    }

    public void initialize(VideoRenderInitializeArgs renderArgs)
    {
    }

    public void render(VideoBuffer frame)
    {
        // Frames are dropped.
    }
}

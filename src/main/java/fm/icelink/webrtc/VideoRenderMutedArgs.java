/*
 * Event args for a video render mute: the render provider is stored by reference through
 * setRenderProvider and returned unchanged by getRenderProvider.
 */
package fm.icelink.webrtc;

/**
 * Represents the video render muted event args.
 */
public class VideoRenderMutedArgs {

    /**
     * Null until setRenderProvider is called.
     */
    private VideoRenderProvider _renderProvider;

    /**
     * Gets the video render provider associated with the event args.
     */
    public VideoRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    public void setRenderProvider(VideoRenderProvider value) {
        _renderProvider = value;
    }
}

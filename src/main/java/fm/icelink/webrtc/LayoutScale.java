package fm.icelink.webrtc;

/**
 * Indicates how a video is scaled into its container.
 */
public enum LayoutScale
{
    /**
     * Keeps the aspect ratio, fits inside the container and centres.
     */
    Contain
}

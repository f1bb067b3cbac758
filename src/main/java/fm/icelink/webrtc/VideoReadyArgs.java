package fm.icelink.webrtc;

/**
 * Represents information related to a Ready event.
 */
public class VideoReadyArgs
{
    /**
     * raiseReady fills this with the provider that raised the event.
     */
    private VideoCaptureProvider _captureProvider;

    /**
     * Gets the capture provider associated with the event.
     * 
     * @return The capture provider.
     */
    public VideoCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }

    /**
     * Sets the capture provider associated with the event.
     * 
     * @param value The capture provider.
     */
    public void setCaptureProvider(VideoCaptureProvider value)
    {
        _captureProvider = value;
    }
}

/*
 * Carries the video capture provider for a VideoBusy event through a plain getter and setter.
 */
package fm.icelink.webrtc;

/**
 * Event arguments for VideoBusy.
 */
public class VideoBusyArgs
{
    private VideoCaptureProvider _captureProvider;
    
    public VideoCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }
    
    public void setCaptureProvider(VideoCaptureProvider value)
    {
        _captureProvider = value;
    }
}

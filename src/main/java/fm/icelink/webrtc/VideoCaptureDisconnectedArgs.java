/*
 * Carries the capture provider that disconnected to event handlers; its single field is a plain
 * holder filled in by the code raising the event.
 */
package fm.icelink.webrtc;

/**
 * Represents the video capture disconnected event args.
 */
public class VideoCaptureDisconnectedArgs {

    /**
     * Null until setCaptureProvider is called.
     */
    private VideoCaptureProvider _captureProvider;

    /**
     * Gets the video capture provider associated with the event args.
     */
    public VideoCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    /**
     * Replaces the stored provider with no check, so null is accepted.
     */
    public void setCaptureProvider(VideoCaptureProvider value) {
        _captureProvider = value;
    }
}

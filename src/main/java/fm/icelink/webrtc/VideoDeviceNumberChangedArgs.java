/*
 * Tells handlers that a capture provider's device number changed, carrying the provider together
 * with the previous and the new number; all three are plain fields stored as given.
 */
package fm.icelink.webrtc;

/**
 * Represents the video device number changed event args.
 */
public class VideoDeviceNumberChangedArgs {

    /**
     * Null until setCaptureProvider is called.
     */
    private VideoCaptureProvider _captureProvider;

    /**
     * The device number before the change; it may equal the new one.
     */
    private int _lastDeviceNumber;

    /**
     * The device number after the change.
     */
    private int _deviceNumber;

    /**
     * Gets the video capture provider associated with the event args.
     */
    public VideoCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(VideoCaptureProvider value) {
        _captureProvider = value;
    }

    /**
     * Gets the previous device number.
     */
    public int getLastDeviceNumber() {
        // 0 until set, so an object that was never filled in reads as a change from 0 to 0.
        return _lastDeviceNumber;
    }

    public void setLastDeviceNumber(int value) {
        _lastDeviceNumber = value;
    }

    /**
     * Gets the new device number.
     */
    public int getDeviceNumber() {
        return _deviceNumber;
    }

    /**
     * No range check; any int, including a negative one, is kept.
     */
    public void setDeviceNumber(int value) {
        _deviceNumber = value;
    }
}

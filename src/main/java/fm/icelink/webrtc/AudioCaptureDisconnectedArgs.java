package fm.icelink.webrtc;

/**
 * Represents the audio capture disconnected event args.
 */
public class AudioCaptureDisconnectedArgs {

    /**
     * Null until setCaptureProvider is called.
     */
    private AudioCaptureProvider _captureProvider;

    /**
     * Gets the audio capture provider associated with the event args.
     */
    public AudioCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value) {
        _captureProvider = value;
    }
}

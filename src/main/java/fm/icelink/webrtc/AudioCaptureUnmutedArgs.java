/*
 * Carries the unmuted capture provider to an event handler. The provider is set after construction
 * through setCaptureProvider and read back unchanged with getCaptureProvider.
 */
package fm.icelink.webrtc;

/**
 * Represents the audio capture unmuted event args.
 */
public class AudioCaptureUnmutedArgs {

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

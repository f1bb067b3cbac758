/*
 * Carries one captured audio frame from a capture provider to its handlers, along with the
 * provider and the optional list of target peers. Every field starts out null and is filled by its
 * setter. The buffer and the array are stored as passed, so later changes the raiser makes to them
 * show through the getters.
 */
package fm.icelink.webrtc;

/**
 * Represents the audio frame captured event args.
 */
public class AudioFrameCapturedArgs {

    /**
     * Null until setCaptureProvider is called.
     */
    private AudioCaptureProvider _captureProvider;

    /**
     * The captured frame.
     */
    private AudioBuffer _buffer;

    /**
     * The target peer ids; null means every render gets the frame.
     */
    private String[] _peerIds;

    /**
     * Gets the audio capture provider associated with the event args.
     */
    public AudioCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value) {
        _captureProvider = value;
    }

    /**
     * Gets the captured frame.
     */
    public AudioBuffer getBuffer() {
        return _buffer;
    }

    public void setBuffer(AudioBuffer value) {
        _buffer = value;
    }

    /**
     * Gets the target peer ids, or null for all peers.
     */
    public String[] getPeerIds() {
        return _peerIds;
    }

    public void setPeerIds(String[] value) {
        _peerIds = value;
    }
}

/*
 * Reports a successful local start by carrying the started stream, which is null until
 * setLocalStream is called.
 */
package fm.icelink.webrtc;

/**
 * Arguments for a successful local media stream start.
 */
public class LocalStartSuccessArgs extends BaseMediaArgs {

    /**
     * The started stream.
     */
    private LocalMediaStream _localStream;

    /**
     * Gets the local media stream.
     */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }
}

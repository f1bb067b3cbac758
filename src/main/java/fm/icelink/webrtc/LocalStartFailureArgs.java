/*
 * Describes a failed local stream start with the stream concerned and the exception behind it;
 * both are plain fields stored as given and null until set.
 */
package fm.icelink.webrtc;

/**
 * Arguments for a failed local media stream start.
 */
public class LocalStartFailureArgs extends BaseMediaArgs {

    /**
     * The stream that failed to start.
     */
    private LocalMediaStream _localStream;

    /**
     * The reason the start failed; null until set.
     */
    private Exception _exception;

    /**
     * Gets the local media stream.
     */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    /**
     * Gets the exception that caused the failure.
     */
    public Exception getException() {
        return _exception;
    }

    /**
     * A null value here leaves the failure with no stated cause.
     */
    public void setException(Exception value) {
        _exception = value;
    }
}

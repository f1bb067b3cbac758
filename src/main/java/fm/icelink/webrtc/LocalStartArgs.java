/*
 * Adds success and failure callbacks to the media arguments for starting a local stream. Each
 * callback is a single replaceable slot that stays null until set, so code invoking it has to
 * check for null first.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * Arguments for starting a local media stream.
 */
public class LocalStartArgs extends BaseMediaArgs {

    /**
     * Invoked when the stream starts; may be null.
     */
    private SingleAction<LocalStartSuccessArgs> _onSuccess;

    /**
     * Invoked when the stream fails to start; may be null.
     */
    private SingleAction<LocalStartFailureArgs> _onFailure;

    /**
     * Gets the callback invoked when the stream starts.
     */
    public SingleAction<LocalStartSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    /**
     * Overwrites any earlier callback rather than adding to it; only one is held.
     */
    public void setOnSuccess(SingleAction<LocalStartSuccessArgs> value) {
        _onSuccess = value;
    }

    /**
     * Gets the callback invoked when the stream fails to start.
     */
    public SingleAction<LocalStartFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<LocalStartFailureArgs> value) {
        _onFailure = value;
    }
}

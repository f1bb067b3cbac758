/*
 * Adds the cause of a failed media request to the common media settings. getException stays null
 * until setException is called.
 */
package fm.icelink.webrtc;

/**
 * Arguments for the get media failure event.
 */
public class GetMediaFailureArgs extends BaseMediaArgs {

    /**
     * The reason getting media failed; null until set.
     */
    private Exception _exception;

    /**
     * Gets the exception that caused the failure.
     */
    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }
}

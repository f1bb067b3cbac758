/*
 * Carries one captured video frame to event handlers, with the capture provider that produced it
 * and an optional list of peer ids that narrows who receives it; each field stays null until its
 * setter runs.
 */
package fm.icelink.webrtc;

/**
 * Represents the video frame captured event args.
 */
public class VideoFrameCapturedArgs {

    /**
     * Null until setCaptureProvider is called.
     */
    private VideoCaptureProvider _captureProvider;

    /**
     * The captured frame.
     */
    private VideoBuffer _buffer;

    /**
     * The target peer ids; null means every render gets the frame.
     */
    private String[] _peerIds;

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
     * Gets the captured frame.
     */
    public VideoBuffer getBuffer() {
        return _buffer;
    }

    public void setBuffer(VideoBuffer value) {
        _buffer = value;
    }

    /**
     * Gets the target peer ids, or null for all peers.
     */
    public String[] getPeerIds() {
        return _peerIds;
    }

    public void setPeerIds(String[] value) {
        // The array reference is stored as given, so later changes the caller makes to that array
        // show through getPeerIds.
        _peerIds = value;
    }
}

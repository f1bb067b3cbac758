/*
 * Hands the results of a successful media request to the success handler: the started stream, the
 * preview control and the two device labels, on top of the requested settings. Each is a plain
 * field filled by its setter and read back unchanged. TwoPeers takes the stream from here and
 * prints the audio label; string concatenation turns a null label into "null".
 */
package fm.icelink.webrtc;

/**
 * Arguments for the get media success event.
 */
public class GetMediaSuccessArgs extends BaseMediaArgs {

    /**
     * The started local stream.
     */
    private LocalMediaStream _localStream;

    /**
     * The video capture provider's preview control; null without video.
     */
    private Object _localVideoControl;

    /**
     * The audio capture provider's label; may be null.
     */
    private String _audioDeviceLabel;

    /**
     * The video capture provider's label; may be null.
     */
    private String _videoDeviceLabel;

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
     * Gets the local video preview control.
     */
    public Object getLocalVideoControl() {
        return _localVideoControl;
    }

    public void setLocalVideoControl(Object value) {
        _localVideoControl = value;
    }

    /**
     * Gets the audio device label.
     */
    public String getAudioDeviceLabel() {
        return _audioDeviceLabel;
    }

    public void setAudioDeviceLabel(String value) {
        _audioDeviceLabel = value;
    }

    /**
     * Gets the video device label.
     */
    public String getVideoDeviceLabel() {
        return _videoDeviceLabel;
    }

    public void setVideoDeviceLabel(String value) {
        _videoDeviceLabel = value;
    }
}

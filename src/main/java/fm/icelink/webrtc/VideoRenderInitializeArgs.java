/*
 * Carries the clock rate and the local and remote media streams to a render provider;
 * VideoRenderProvider.initializeInternal passes it to initialize only on the first call.
 */
package fm.icelink.webrtc;

public class VideoRenderInitializeArgs
{
    /**
     * Stays 0 until setClockRate is called.
     */
    private int _clockRate;
    private LocalMediaStream _localStream;
    private MediaStream _remoteStream;

    public int getClockRate()
    {
        return _clockRate;
    }

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    public MediaStream getRemoteStream()
    {
        return _remoteStream;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    public void setRemoteStream(MediaStream value)
    {
        _remoteStream = value;
    }
}

package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Video capture initialize args.
 */
public class VideoCaptureInitializeArgs
{
    private boolean _audio;
    /**
     * Both device numbers start as an empty NullableInteger rather than null, though a setter can
     * still store null.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();
    /**
     * Unset int fields stay 0, so a caller that skips setClockRate, setFrameRate, setWidth or
     * setHeight leaves that value reading as 0.
     */
    private int _clockRate;
    private NullableInteger _deviceNumber = new NullableInteger();
    private int _frameRate;
    private int _height;
    /**
     * Stays null until setLocalStream is called.
     */
    private LocalMediaStream _localStream;
    private int _width;
    
    /**
     * Gets whether audio media is being captured.
     */
    public boolean getAudio() { return _audio; }
    
    /**
     * Gets the number of the audio device.
     */
    public NullableInteger getAudioDeviceNumber() { return _audioDeviceNumber; }
    
    /**
     * Gets the preferred audio clock rate.
     */
    public int getClockRate() { return _clockRate; }
    
    /**
     * Gets the number of the video device.
     */
    public NullableInteger getDeviceNumber() { return _deviceNumber; }
    
    /**
     * Gets the video frame rate, in frames per second.
     */
    public int getFrameRate() { return _frameRate; }
    
    /**
     * Gets the video buffer height, in pixels.
     */
    public int getHeight() { return _height; }
    
    /**
     * Gets the local stream being initialized.
     */
    public LocalMediaStream getLocalStream() { return _localStream; }
    
    /**
     * Gets the video buffer width, in pixels.
     */
    public int getWidth() { return _width; }
    
    /**
     * Sets whether audio media is being captured.
     */
    public void setAudio(boolean value)
    {
        _audio = value;
    }
    
    /**
     * Sets the number of the audio device.
     */
    public void setAudioDeviceNumber(NullableInteger value)
    {
        _audioDeviceNumber = value;
    }
    
    /**
     * Sets the preferred audio clock rate.
     */
    public void setClockRate(int value)
    {
        _clockRate = value;
    }
    
    /**
     * Sets the number of the video device.
     */
    public void setDeviceNumber(NullableInteger value)
    {
        _deviceNumber = value;
    }
    
    /**
     * Sets the video frame rate, in frames per second.
     */
    public void setFrameRate(int value)
    {
        _frameRate = value;
    }
    
    /**
     * Sets the video buffer height, in pixels.
     */
    public void setHeight(int value)
    {
        _height = value;
    }
    
    /**
     * Sets the local stream being initialized.
     */
    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }
    
    /**
     * Sets the video buffer width, in pixels.
     */
    public void setWidth(int value)
    {
        _width = value;
    }
}

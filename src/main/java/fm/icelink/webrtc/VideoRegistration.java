package fm.icelink.webrtc;

import fm.EmptyFunction;

/**
 * Matches against codecs through getKey, which uses the same format as VideoCodec.getKey.
 */
class VideoRegistration extends Registration
{
    /** Creates a new instance of the codec. */
    private EmptyFunction<VideoCodec> _createCodecCallback;

    /**
     * Creates a new instance of the codec.
     * 
     * @return VideoCodec.
     */
    public VideoCodec createCodec() throws Exception
    {
        // The callback must be set before this is called. Each call builds a new codec and
        // initializes it with this registration's name and clock rate.
        VideoCodec codec = getCreateCodecCallback().invoke();
        codec.initialize(super.getEncodingName(), super.getClockRate());
        return codec;
    }

    /** Creates a new instance of the codec. */
    public EmptyFunction<VideoCodec> getCreateCodecCallback()
    {
        return _createCodecCallback;
    }

    /**
     * Gets the encoding parameters to use when registering the codec.
     * 
     * @return The encoding parameters.
     */
    public String getEncodingParameters()
    {
        // Always null for video registrations.
        return null;
    }

    /** Gets a unique key for the encoder. */
    public String getKey()
    {
        return VideoCodec.createKey(super.getEncodingName(), super.getClockRate());
    }

    /** Creates a new instance of the codec. */
    public void setCreateCodecCallback(EmptyFunction<VideoCodec> value)
    {
        _createCodecCallback = value;
    }

    /**
     * Returns a friendly string representation of the object.
     * 
     * @return String.
     */
    @Override
    public String toString()
    {
        return getKey();
    }

    public VideoRegistration()
    {
    }
}

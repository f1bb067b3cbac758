package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

/**
 * Represents an object capable of encoding and decoding video.
 */
public abstract class VideoCodec extends Codec
{
    /**
     * Creates a unique key from the specified encoding name and clock rate.
     * 
     * @param encodingName The encoding name.
     * @param clockRate The clock rate.
     * @return The key.
     */
    public static String createKey(String encodingName, int clockRate)
    {
        // The encoding name is upper-cased, so "vp8" at 90000 and "VP8" at 90000 both give
        // "VP8:90000".
        return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
    }

    /**
     * Decodes the specified data into a frame.
     * 
     * @param data The data.
     * @return The frame.
     */
    abstract public VideoBuffer decode(byte[] data);

    /**
     * Returns null when the codec is being destroyed or decode() throws. Exceptions are logged
     * with the codec key and never propagate. The finally block clears __decoding even on failure.
     */
    VideoBuffer decodeInternal(byte[] data)
    {
        __decoding = true;
        try
        {
            if (!__destroying)
                return this.decode(data);
            return null;
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not decode video frame ({0}).", this.getKey()), ex);
            return null;
        }
        finally
        {
            __decoding = false;
        }
    }

    /**
     * Returns a value indicating whether the decoder needs a key frame.
     */
    abstract public boolean decoderNeedsKeyFrame();

    /**
     * Depacketizes the payload from the specified RTP packet.
     * 
     * @param packet The RTP packet.
     * @return The depacketized data.
     */
    abstract public byte[] depacketize(RTPPacket packet);

    /**
     * Encodes the specified video frame.
     * 
     * @param frame The video frame.
     * @return The encoded data.
     */
    abstract public byte[] encode(VideoBuffer frame);

    /**
     * Same contract as decodeInternal. Returns null while destroying or on any exception thrown by
     * encode().
     */
    byte[] encodeInternal(VideoBuffer frame)
    {
        __encoding = true;
        try
        {
            if (!__destroying)
                return this.encode(frame);
            return null;
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not encode video frame ({0}).", this.getKey()), ex);
            return null;
        }
        finally
        {
            __encoding = false;
        }
    }

    /**
     * Gets a unique key representing the codec.
     * 
     * @return The unique key.
     */
    public String getKey()
    {
        // Built the same way as VideoRegistration.getKey, so a codec and its registration produce
        // equal keys.
        return createKey(super.getEncodingName(), super.getClockRate());
    }

    /**
     * Initializes the codec
     * 
     * @param encodingName The encoding name.
     * @param clockRate The clock rate.
     * @return True if initialization is successful, false otherwise.
     */
    boolean initialize(String encodingName, int clockRate) throws Exception
    {
        // Returns the base result unchanged; VideoRegistration.createCodec ignores it.
        return super.initializeBase(encodingName, clockRate);
    }

    /**
     * Packetizes the specified data.
     * 
     * @param data The data.
     * @return An array of RTPPacket instances.
     */
    abstract public RTPPacket[] packetize(byte[] data);

    /**
     * Returns a friendly string representation of the object.
     *
     * @return String.
     */
    @Override
    public String toString()
    {
        return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
    }

    /**
     * Instantiates a VideoCodec instance.
     */
    protected VideoCodec()
    {
    }
}

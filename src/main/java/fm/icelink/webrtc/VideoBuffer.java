package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Video buffers consist of one or more image planes.
 */
public class VideoBuffer
{
    private int _height;
    private int _rotate;
    private int _width;
    private VideoPlane[] __planes;
    /**
     * Per-buffer cache of encoded bytes, keyed by codec key; only non-null results are stored.
     */
    private HashMap<String, byte[]> __encodedData = new HashMap<String, byte[]>();

    /**
     * Creates a VideoBuffer with all black pixels.
     */
    public static VideoBuffer createBlack(int width, int height) throws Exception
    {
        // Black is all zero bytes, so host byte order makes no difference here.
        return VideoBuffer.createCustom(width, height, 0, 0, 0);
    }

    /**
     * Creates a VideoBuffer with all blue pixels.
     */
    public static VideoBuffer createBlue(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 0, 0, 255);
    }

    /**
     * Creates a VideoBuffer with custom pixels.
     */
    public static VideoBuffer createCustom(int width, int height, int r, int g, int b) throws Exception
    {
        // Allocates 3 bytes per pixel before the constructor validates the dimensions. Example:
        // 640x480 gives 307200 pixels and a 921600-byte array. A product beyond int range
        // overflows.
        int numPixels = width * height;
        byte[] videoBufferArray = new byte[numPixels * 3];
        int currentIndex = 0;
        // Values are narrowed to a byte, keeping only the low 8 bits: 128 is stored as -128 with
        // the same bits, and 256 would become 0.
        byte bR = (byte)r;
        byte bG = (byte)g;
        byte bB = (byte)b;
        for (int i = 0; i < numPixels; ++i)
        {
            // Byte order follows the host: blue, green, red on little-endian hosts, and red,
            // green, blue otherwise.
            if (BitAssistant.isLittleEndian())
            {
                videoBufferArray[currentIndex++] = bB;//Blue
                videoBufferArray[currentIndex++] = bG;//Green
                videoBufferArray[currentIndex++] = bR;//Red
            }
            else
            {
                videoBufferArray[currentIndex++] = bR;//Red
                videoBufferArray[currentIndex++] = bG;//Green
                videoBufferArray[currentIndex++] = bB;//Blue
            }
        }
        // A single plane holds the packed pixels. The constructor throws if width is not a
        // multiple of 8 or height is odd.
        return new VideoBuffer(width, height, new VideoPlane(videoBufferArray));
    }

    /**
     * Creates a VideoBuffer with all cyan pixels.
     */
    public static VideoBuffer createCyan(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 0, 255, 255);
    }

    /**
     * Creates a VideoBuffer with all dark blue pixels.
     */
    public static VideoBuffer createDarkBlue(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 0, 0, 128);
    }

    /**
     * Creates a VideoBuffer with all dark green pixels.
     */
    public static VideoBuffer createDarkGreen(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 0, 128, 0);
    }

    /**
     * Creates a VideoBuffer with all dark red pixels.
     */
    public static VideoBuffer createDarkRed(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 128, 0, 0);
    }

    /**
     * Creates a VideoBuffer with all gray pixels.
     */
    public static VideoBuffer createGray(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 128, 128, 128);
    }

    /**
     * Creates a VideoBuffer with all green pixels.
     */
    public static VideoBuffer createGreen(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 0, 255, 0);
    }

    /**
     * Creates a VideoBuffer with all magenta pixels.
     */
    public static VideoBuffer createMagenta(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 255, 0, 255);
    }

    /**
     * Creates a VideoBuffer with all olive pixels.
     */
    public static VideoBuffer createOlive(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 128, 128, 0);
    }

    /**
     * Creates a VideoBuffer with all purple pixels.
     */
    public static VideoBuffer createPurple(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 128, 0, 128);
    }

    /**
     * Creates a VideoBuffer with all red pixels.
     */
    public static VideoBuffer createRed(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 255, 0, 0);
    }

    /**
     * Creates a VideoBuffer with all teal pixels.
     */
    public static VideoBuffer createTeal(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 0, 128, 128);
    }

    /**
     * Creates a VideoBuffer with all white pixels.
     */
    public static VideoBuffer createWhite(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 255, 255, 255);
    }

    /**
     * Creates a VideoBuffer with all yellow pixels.
     */
    public static VideoBuffer createYellow(int width, int height) throws Exception
    {
        return VideoBuffer.createCustom(width, height, 255, 255, 0);
    }

    /**
     * Encodes at most once per codec key. A null result is not cached, so the codec is asked again
     * on the next call.
     */
    byte[] encode(VideoCodec codec)
    {
        byte[] encodedData = null;
        Holder<byte[]> encodedDataHolder = new Holder<byte[]>(encodedData);
        boolean containedData = HashMapExtensions.<String, byte[]>tryGetValue(
                __encodedData,
                codec.getKey(),
                encodedDataHolder);
        encodedData = encodedDataHolder.getValue();
        if (!containedData)
        {
            encodedData = codec.encodeInternal(this);
            if (encodedData != null)
                HashMapExtensions.getItem(__encodedData).put(codec.getKey(), encodedData);
        }
        return encodedData;
    }

    /**
     * Lookup only. This never invokes a codec, so it returns only what encode has cached for the
     * key.
     */
    byte[] getEncodedData(String key)
    {
        byte[] encodedData = null;
        Holder<byte[]> encodedDataHolder = new Holder<byte[]>(encodedData);
        HashMapExtensions.<String, byte[]>tryGetValue(
                __encodedData,
                key,
                encodedDataHolder);
        encodedData = encodedDataHolder.getValue();
        return encodedData;
    }

    /**
     * Gets the height, in pixels.
     *
     * @return The height, in pixels.
     */
    public int getHeight()
    {
        return _height;
    }

    /**
     * The first plane.
     *
     * @return The first plane.
     */
    public VideoPlane getPlane()
    {
        // Returns null both for a missing plane array and for an empty one.
        if (__planes == null || ArrayExtensions.getLength(__planes) == 0)
            return null;
        return __planes[0];
    }

    /**
     * The collection of planes.
     *
     * @return The collection of planes.
     */
    public VideoPlane[] getPlanes()
    {
        return __planes;
    }

    /**
     * The number of degrees clockwise that the buffer is rotated.
     *
     * @return The number of degrees clockwise that the buffer is rotated.
     */
    public int getRotate()
    {
        return _rotate;
    }

    /**
     * Gets the width, in pixels.
     *
     * @return The width, in pixels.
     */
    public int getWidth()
    {
        return _width;
    }

    /**
     * Sets the height, in pixels.
     *
     * @param value The height, in pixels.
     */
    public void setHeight(int value)
    {
        _height = value;
    }

    /**
     * The first plane.
     *
     * @param value The first plane.
     */
    public void setPlane(VideoPlane value)
    {
        // A null value is ignored and leaves the current planes in place; otherwise the whole
        // array is replaced by a single plane.
        if (value != null)
            __planes = new VideoPlane[] { value };
    }

    /**
     * The collection of planes.
     *
     * @param value The collection of planes.
     */
    public void setPlanes(VideoPlane[] value)
    {
        __planes = value;
    }

    /**
     * The number of degrees clockwise that the buffer is rotated.
     *
     * @param value The number of degrees clockwise that the buffer is rotated.
     */
    public void setRotate(int value)
    {
        _rotate = value;
    }

    /**
     * Sets the width, in pixels.
     *
     * @param value The width, in pixels.
     */
    public void setWidth(int value)
    {
        // The setters skip the constructor's divisibility checks, so any width or height can be
        // stored through them.
        _width = value;
    }

    /**
     * Creates a new instance of the VideoBuffer class.
     *
     * @param width The width, in pixels.
     * @param height The height, in pixels.
     * @param planes The collection of planes.
     */
    public VideoBuffer(int width, int height, VideoPlane[] planes) throws Exception
    {
        this(width, height, 0, planes);
    }

    /**
     * Creates a new instance of the VideoBuffer class.
     *
     * @param width The width, in pixels.
     * @param height The height, in pixels.
     * @param plane The first plane.
     */
    public VideoBuffer(int width, int height, VideoPlane plane) throws Exception
    {
        // Rotation defaults to 0. A null plane still yields a one-element array whose first plane
        // is null.
        this(width, height, 0, new VideoPlane[] { plane });
    }

    /**
     * Creates a new instance of the VideoBuffer class.
     *
     * @param width The width, in pixels.
     * @param height The height, in pixels.
     * @param rotate The number of degrees clockwise that the buffer is rotated.
     * @param plane The first plane.
     */
    public VideoBuffer(int width, int height, int rotate, VideoPlane plane) throws Exception
    {
        this(width, height, rotate, new VideoPlane[] { plane });
    }

    /**
     * Creates a new instance of the VideoBuffer class.
     *
     * @param width The width, in pixels.
     * @param height The height, in pixels.
     * @param rotate The number of degrees clockwise that the buffer is rotated.
     * @param planes The collection of planes.
     */
    public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes) throws Exception
    {
        // Dimension rules: width must be a multiple of 8 and height must be even. Example: 640x480
        // passes, while 642x480 throws.
        if (width % 8 != 0)
            throw new Exception("Video width must be divisible by 8.");
        if (height % 2 != 0)
            throw new Exception("Video height must be divisible by 2.");
        this.setWidth(width);
        this.setHeight(height);
        this.setRotate(rotate);
        this.setPlanes(planes);
    }
}

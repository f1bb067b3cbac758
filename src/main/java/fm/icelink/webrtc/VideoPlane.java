package fm.icelink.webrtc;

import fm.ArrayExtensions;

/**
 * Represents an object containing video data for a specific color component.
 */
public class VideoPlane
{
    /**
     * The plane occupies _length bytes of _data starting at _index, with rows _stride bytes wide.
     * The setters do not check these against the array.
     */
    private byte[] _data;
    /** Gets the index of the video data. */
    private int _index;
    /** Gets or sets the length of the video data for the specific color component. */
    private int _length;
    /** Gets or sets the width of each row in bytes. */
    private int _stride;

    /**
     * Gets the video data for the specific color component.
     * 
     * @return The video data.
     */
    public byte[] getData()
    {
        return _data;
    }

    /**
     * Gets the index of the video data.
     * 
     * @return The index of the video data.
     */
    public int getIndex()
    {
        return _index;
    }

    /**
     * Gets the length of the video data for the specific color component.
     * 
     * @return The length of the video data.
     */
    public int getLength()
    {
        return _length;
    }

    /**
     * Gets the width of each row of video data in bytes.
     * 
     * @return The row width in bytes.
     */
    public int getStride()
    {
        return _stride;
    }

    /**
     * Sets the video data for the specific color component.
     * 
     * @param value The video data.
     */
    public void setData(byte[] value)
    {
        _data = value;
    }

    /**
     * Sets the index of the video data.
     * 
     * @param value The index of the video data.
     */
    public void setIndex(int value)
    {
        _index = value;
    }

    /**
     * Sets the length of the video data for the specific color component.
     * 
     * @param value The length of the video data.
     */
    public void setLength(int value)
    {
        _length = value;
    }

    /**
     * Sets the width of each row of video data in bytes.
     * 
     * @param value The row width in bytes.
     */
    public void setStride(int value)
    {
        _stride = value;
    }

    /**
     * Instantiates a new VideoPlane instance.
     * 
     * @param data The video data for the specific color component.
     * @param stride The width of each row of video data in bytes.
     */
    public VideoPlane(byte[] data, int stride)
    {
        // Covers the whole array starting at index 0.
        this(data, stride, 0, ArrayExtensions.getLength(data));
    }

    /**
     * Instantiates a new VideoPlane instance.
     * 
     * @param data The video data for the specific color component.
     * @param stride The width of each row of video data in bytes.
     * @param index The index of the video data.
     * @param length The length of the video data for the specific color component.
     */
    public VideoPlane(byte[] data, int stride, int index, int length)
    {
        // No check that index + length fits within data.
        this.setData(data);
        this.setIndex(index);
        this.setStride(stride);
        this.setLength(length);
    }

    /**
     * Instantiates a new VideoPlane instance.
     * 
     * @param data The video data for the specific color component.
     */
    public VideoPlane(byte[] data)
    {
        // Stride is left at 0 and the plane spans the whole array.
        this(data, 0, ArrayExtensions.getLength(data));
    }

    /**
     * Instantiates a new VideoPlane instance.
     * 
     * @param data The video data for the specific color component.
     * @param index The index of the video data.
     * @param length The length of the video data for the specific color component.
     */
    public VideoPlane(byte[] data, int index, int length)
    {
        // Stride is left at 0.
        this(data, 0, index, length);
    }
}

/*
 * Holds one frame's Y, U and V planes in three separately allocated buffers. Their sizes are set
 * from the first frame's dimensions, and loadBuffer refills them from later frames.
 */
package fm.icelink.webrtc;

import java.nio.ByteBuffer;

public class OpenGLVideoState 
{
    public int width;
    public int height;
    private int yLength;
    private int uLength;
    private int vLength;
    public ByteBuffer yBuffer;
    public ByteBuffer uBuffer;
    public ByteBuffer vBuffer;

    public OpenGLVideoState(VideoBuffer buffer)
    {
        width = buffer.getWidth();
        height = buffer.getHeight();
        yLength = width * height;
        // Each chroma plane is a quarter of Y: for 640x480, Y is 307200 bytes and U and V are
        // 76800 each.
        uLength = yLength / 4;
        vLength = yLength / 4;
        yBuffer = ByteBuffer.allocate(yLength);
        uBuffer = ByteBuffer.allocate(uLength);
        vBuffer = ByteBuffer.allocate(vLength);
        loadBuffer(buffer);
    }

    /**
     * Lengths are fixed at construction, so each later frame needs the same dimensions.
     */
    public void loadBuffer(VideoBuffer buffer)
    {
        // Copy the Y, U and V planes of the frame data into their buffers.
        byte[] bytes = buffer.getPlane().getData();
        yBuffer.put(bytes, 0, yLength);
        // The position is reset after each put so readers start at byte zero.
        yBuffer.position(0);
        uBuffer.put(bytes, yLength, uLength);
        uBuffer.position(0);
        vBuffer.put(bytes, yLength + uLength, vLength);
        vBuffer.position(0);
    }
}

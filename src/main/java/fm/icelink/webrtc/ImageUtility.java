/*
 * Converts between a BufferedImage and a VideoBuffer. One direction takes the raster's byte array
 * into a single video plane. The other wraps a plane's bytes in a three-byte-per-pixel raster and
 * copies them into a new 3BYTE_BGR image.
 */
package fm.icelink.webrtc;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class ImageUtility {

	public static VideoBuffer bufferedImageToBuffer(BufferedImage bufferedImage) throws Exception {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		// getData returns a copy of the image as one Raster, so the VideoBuffer holds that copy,
		// not the image's live pixels.
		Raster raster = bufferedImage.getData();

		// This cast needs a byte-backed image type; images backed by an int buffer cause a
		// ClassCastException.
		DataBufferByte dataBufferByte = (DataBufferByte)raster.getDataBuffer();
		byte[] dataBufferBytes = dataBufferByte.getData();
		int offset = dataBufferByte.getOffset();
		int size = dataBufferByte.getSize();

		return new VideoBuffer(width, height, new VideoPlane(dataBufferBytes, offset, size));
	}


	public static BufferedImage bufferToBufferedImage(VideoBuffer videoBuffer) {
		return bufferToBufferedImage(videoBuffer, false);
	}


	public static BufferedImage bufferToBufferedImage(VideoBuffer videoBuffer, boolean flipRedBlue) {
		int width = videoBuffer.getWidth();
		int height = videoBuffer.getHeight();
		VideoPlane plane = videoBuffer.getPlane();
		byte[] bytes = plane.getData();
		int index = plane.getIndex();
		int length = plane.getLength();
		int stride = plane.getStride();
		// A stride of 0 means tightly packed three-byte pixels; for example width 640 gives 1920
		// bytes per row.
		if (stride == 0)
		{
			stride = width*3;
		}

		int[] bands;
		// The band offsets say where red, green and blue sit in each pixel. {2,1,0} reads the
		// bytes as BGR, and the flipped {0,1,2} reads them as RGB.
		if (flipRedBlue)
		{
			bands = new int[] { 0, 1, 2 };
		}
		else
		{
			bands = new int[] { 2, 1, 0 };
		}

		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		SampleModel sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE, width, height, 3, stride, bands);
		// Wraps the plane's array starting at its index; setData then copies the samples into the
		// image.
		DataBufferByte dataBufferByte = new DataBufferByte(bytes, length, index);
		Raster raster = Raster.createRaster(sampleModel, dataBufferByte, null);
		bufferedImage.setData(raster);
		return bufferedImage;
	}
}

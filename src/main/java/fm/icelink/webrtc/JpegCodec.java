/*
 * Turns raw video frames into self-contained JPEG images and back, choosing the Android or desktop
 * path through Platform.isAndroid on every call. Each encode path first checks that the frame has
 * exactly the byte layout it can read, and logs and returns null if it does not. Each decode path
 * builds a fresh single-plane buffer. Every failure is logged and turned into null, so callers get
 * null both when there is nothing to send and when an error occurred.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The built-in JPEG video codec ("JPEG", 90000 Hz, static payload type 26; registered through
 * VideoStream.registerJpegCodec). Every frame is compressed on its own, so every frame is a key
 * frame. Frames are split into JpegPackets by a JpegPadep.
 *
 * Frames are taken in the platform's capture format and decoded to what the platform's default
 * renderer draws:
 * - Android: NV21 in a single plane (as AndroidVideoCaptureProvider raises it) is converted to
 *   ARGB and compressed with android.graphics.Bitmap; received images are decoded with
 *   android.graphics.BitmapFactory into planar I420 (Y, then U, then V) in a single plane, the
 *   layout OpenGLVideoState reads.
 * - Desktop: packed 3-byte BGR in a single plane (the layout ImageUtility converts) both ways,
 *   through javax.imageio.
 */
public class JpegCodec extends VideoCodec
{
	/**
	 * Compression quality in percent, used on both platforms so peers see the same quality.
	 */
	private static int _quality = 75;

	/**
	 * Shared by packetize and depacketize. On receive, it keeps a partly received frame between
	 * depacketize calls.
	 */
	private JpegPadep _padep = new JpegPadep();

	public JpegCodec()
	{
	}

	@Override
	public byte[] encode(VideoBuffer frame)
	{
		// A frame without a plane or without pixel data gives null, and nothing is logged.
		if (frame == null || frame.getPlane() == null || frame.getPlane().getData() == null)
		{
			return null;
		}
		// Exceptions from either branch end here, so encode never throws on a bad frame.
		try
		{
			if (Platform.isAndroid())
			{
				return encodeAndroid(frame);
			}
			return encodeDesktop(frame);
		}
		catch (Exception ex)
		{
			Log.error("Could not encode JPEG frame.", ex);
			return null;
		}
	}

	@Override
	public VideoBuffer decode(byte[] data)
	{
		if (ArrayExtensions.getLength(data) == 0)
		{
			return null;
		}
		try
		{
			if (Platform.isAndroid())
			{
				return decodeAndroid(data);
			}
			return decodeDesktop(data);
		}
		catch (Exception ex)
		{
			Log.error("Could not decode JPEG frame.", ex);
			return null;
		}
	}

	/**
	 * Every JPEG frame can be decoded on its own, so a key frame is never needed.
	 */
	@Override
	public boolean decoderNeedsKeyFrame()
	{
		return false;
	}

	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		// Returns null until the packet carrying the RTP marker has arrived.
		return _padep.depacketize(packet);
	}

	@Override
	public RTPPacket[] packetize(byte[] encodedFrame)
	{
		return _padep.packetize(encodedFrame, getClockRate());
	}

	@Override
	public void destroy()
	{
	}

	/**
	 * Nothing to do: a picture loss needs no key frame, since every frame is one.
	 */
	@Override
	public void processRTCP(RTCPPacket[] packets)
	{
	}

	/**
	 * Logs a frame whose layout this platform's branch cannot compress. No conversion to it exists
	 * in this package.
	 */
	private static void logUnexpectedLayout(VideoBuffer frame, String expected)
	{
		// encode has already checked that the plane is not null, so its length can be read here.
		Log.error(StringExtensions.format("Could not encode JPEG frame: expected {0} in a single plane, got {1} plane(s) with {2} bytes for {3}x{4}.",
			expected,
			IntegerExtensions.toString(ArrayExtensions.getLength(frame.getPlanes())),
			IntegerExtensions.toString(frame.getPlane().getLength()),
			IntegerExtensions.toString(frame.getWidth()),
			IntegerExtensions.toString(frame.getHeight())));
	}

	// ---- Android: NV21 in, I420 out ----

	private static byte[] encodeAndroid(VideoBuffer frame) throws Exception
	{
		int width = frame.getWidth();
		int height = frame.getHeight();
		VideoPlane plane = frame.getPlane();
		// NV21 is 12 bits per pixel: the Y plane, then interleaved V/U at quarter size. Rows are
		// tightly packed (AndroidVideoCaptureProvider gives a stride equal to the width).
		int nv21Length = width * height * 3 / 2;
		// The frame must be one plane of exactly nv21Length bytes, with a stride of 0 or of the
		// width. At 640x480 that is 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
		if (ArrayExtensions.getLength(frame.getPlanes()) != 1 || plane.getLength() != nv21Length
			|| (plane.getStride() != 0 && plane.getStride() != width))
		{
			logUnexpectedLayout(frame, "NV21");
			return null;
		}
		byte[] nv21 = plane.getData();
		// A plane that starts inside a larger array is copied out so the conversion can index from
		// 0. A plane at index 0 is used in place, and only its first nv21Length bytes are read.
		if (plane.getIndex() != 0)
		{
			nv21 = BitAssistant.subArray(nv21, plane.getIndex(), nv21Length);
		}

		// Converted to ARGB and compressed through Bitmap (YuvImage.compressToJpeg has no
		// implementation under Robolectric).
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(nv21ToArgb(nv21, width, height), width, height, android.graphics.Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		boolean compressed = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, _quality, output);
		// The bitmap is recycled before the result is checked, so its pixels are also freed when
		// compression fails.
		bitmap.recycle();
		if (!compressed)
		{
			Log.error("Could not encode JPEG frame: Bitmap.compress failed.");
			return null;
		}
		return output.toByteArray();
	}

	/**
	 * Converts NV21 (BT.601, studio range) to ARGB: each pixel takes its Y sample and the V/U pair
	 * of its 2x2 block.
	 */
	private static int[] nv21ToArgb(byte[] nv21, int width, int height)
	{
		int[] argb = new int[width * height];
		int yLength = width * height;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// c is the luma offset from 16; e and d are the V and U offsets from 128. In each
				// NV21 pair, V comes first.
				int c = (nv21[y * width + x] & 0xFF) - 16;
				// Each chroma row is width bytes long and covers two luma rows, and each V/U pair
				// covers two columns. For example, at width 4 and height 2, pixel (3,1) reads its
				// pair from bytes 10 and 11.
				int chroma = yLength + (y / 2) * width + (x / 2) * 2;
				int e = (nv21[chroma] & 0xFF) - 128;
				int d = (nv21[chroma + 1] & 0xFF) - 128;
				// Fixed-point BT.601 with 8 fraction bits, plus 128 for rounding. Luma 16 with
				// neutral chroma gives 128 >> 8 = 0 (black); luma 235 gives (298 x 219 + 128) >> 8
				// = 255 (white).
				int r = clamp((298 * c + 409 * e + 128) >> 8);
				int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c + 516 * d + 128) >> 8);
				// Because each channel was clamped to 0..255, it stays within its own byte; alpha
				// is fixed at 0xFF, fully opaque.
				argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return argb;
	}

	private static int clamp(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	private static VideoBuffer decodeAndroid(byte[] data) throws Exception
	{
		// decodeByteArray returns null, rather than throwing, when it cannot decode the bytes.
		android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
		{
			Log.error("Could not decode JPEG frame: BitmapFactory returned no image.");
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width * height];
		// Rows are copied tightly, with a stride equal to the width. The bitmap is freed once its
		// pixels are in argb.
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		bitmap.recycle();

		// One plane, rows width bytes wide, as the capture side builds its planes.
		return new VideoBuffer(width, height, new VideoPlane(argbToI420(argb, width, height), width));
	}

	/**
	 * Converts ARGB pixels to I420 (BT.601, studio range): a full-size Y plane, then U and V planes
	 * of a quarter size each, every chroma sample being the average of a 2x2 block.
	 */
	private static byte[] argbToI420(int[] argb, int width, int height)
	{
		int yLength = width * height;
		int chromaWidth = width / 2;
		int chromaHeight = height / 2;
		int chromaLength = chromaWidth * chromaHeight;
		// Chroma sizes round down, so on an odd-sized image the last row or column gets no chroma
		// sample of its own. At 640x480 the buffer is 307200 + 2 x 76800 = 460800 bytes.
		byte[] i420 = new byte[yLength + 2 * chromaLength];

		for (int i = 0; i < yLength; i++)
		{
			int pixel = argb[i];
			int r = (pixel >> 16) & 0xFF;
			int g = (pixel >> 8) & 0xFF;
			int b = pixel & 0xFF;
			// White (255, 255, 255) gives (220 x 255 + 128) >> 8 = 219, plus 16 makes 235. Black
			// gives 0 + 16 = 16.
			i420[i] = (byte)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
		}

		int uIndex = yLength;
		int vIndex = yLength + chromaLength;
		for (int y = 0; y < chromaHeight; y++)
		{
			for (int x = 0; x < chromaWidth; x++)
			{
				int topLeft = (2 * y) * width + 2 * x;
				int r = 0, g = 0, b = 0;
				for (int k = 0; k < 4; k++)
				{
					int pixel = argb[topLeft + (k / 2) * width + (k % 2)];
					r += (pixel >> 16) & 0xFF;
					g += (pixel >> 8) & 0xFF;
					b += pixel & 0xFF;
				}
				r /= 4;
				g /= 4;
				b /= 4;
				// U and V are written in step into their own planes, with the U plane first. Any
				// gray block (r = g = b) gives 128 for both, which means no color.
				i420[uIndex++] = (byte)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				i420[vIndex++] = (byte)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
			}
		}
		return i420;
	}

	// ---- Desktop: packed BGR in and out ----

	private static byte[] encodeDesktop(VideoBuffer frame) throws Exception
	{
		int width = frame.getWidth();
		int height = frame.getHeight();
		VideoPlane plane = frame.getPlane();
		// Packed BGR: 3 bytes per pixel; a stride of 0 means rows of exactly width*3 bytes.
		int stride = (plane.getStride() == 0) ? width * 3 : plane.getStride();
		// Only the last row has to be exactly width x 3 bytes; earlier rows span the full stride.
		// For example, 640x480 at a stride of 2048 needs 2048 x 479 + 1920 = 982912 bytes.
		if (ArrayExtensions.getLength(frame.getPlanes()) != 1 || stride < width * 3 || plane.getLength() < stride * (height - 1) + width * 3)
		{
			logUnexpectedLayout(frame, "packed BGR");
			return null;
		}
		BufferedImage image = ImageUtility.bufferToBufferedImage(frame);

		ImageWriter writer = null;
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (writers.hasNext())
		{
			writer = writers.next();
		}
		// With no JPEG writer available nothing can be encoded, so this is logged and null is
		// returned instead of throwing.
		if (writer == null)
		{
			Log.error("Could not encode JPEG frame: no JPEG image writer is available.");
			return null;
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageOutputStream imageOutput = ImageIO.createImageOutputStream(output);
		try
		{
			ImageWriteParam param = writer.getDefaultWriteParam();
			// setCompressionQuality is accepted only in MODE_EXPLICIT. The quality of 75 becomes
			// 0.75 on the 0 to 1 scale that ImageWriteParam takes.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(_quality / 100f);
			writer.setOutput(imageOutput);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		finally
		{
			// The writer and the stream are released even when writing throws. The output is read
			// only after this close, once the image stream has written everything to it.
			writer.dispose();
			imageOutput.close();
		}
		return output.toByteArray();
	}

	private static VideoBuffer decodeDesktop(byte[] data) throws Exception
	{
		// ImageIO.read returns null when no installed reader accepts the bytes.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null)
		{
			Log.error("Could not decode JPEG frame: no image reader accepted the data.");
			return null;
		}
		// ImageUtility reads a byte-backed BGR raster; anything else (such as a grayscale JPEG)
		// is redrawn into one first.
		if (image.getType() != BufferedImage.TYPE_3BYTE_BGR)
		{
			BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			java.awt.Graphics2D graphics = bgr.createGraphics();
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			image = bgr;
		}
		return ImageUtility.bufferedImageToBuffer(image);
	}
}

package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

/**
 * Represents a data channel codec.
 */
public abstract class DataChannelCodec extends Codec {

	/**
	 * Initializes a new instance of the DataChannelCodec class.
	 */
	protected DataChannelCodec() {

	}

	/**
	 * Gets the unique codec key.
	 * @return The key.
	 */
	public String getKey() {
		return DataChannelCodec.createKey(super.getEncodingName(), super.getClockRate());
	}

	/**
	 * Creates a unique codec key.
	 * @return The key.
	 */
	public static String createKey(String encodingName, int clockRate) {
		// The encoding name is upper-cased, so case does not split keys. For example, "text" at
		// 1000 becomes "TEXT:1000". DataChannelRegistration builds its key with this same method.
		return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
	}

	/**
	 * Returns a string that represents this instance.
	 */
	public String toString() {
		return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
	}

	/**
	 * Initializes the instance.
	 */
	boolean initialize(String encodingName, int clockRate) throws Exception {
		return super.initializeBase(encodingName, clockRate);
	}

	/**
	 * Gets the extra byte count (i.e. registration prefix).
	 * @return The extra byte count.
	 */
	public abstract int getExtraByteCount();

	/**
	 * Encodes the data channel buffer.
	 * @param buffer The data channel buffer.
	 * @return The data channel frame buffer.
	 */
	public abstract byte[] encode(DataChannelBuffer buffer);
	byte[] encodeInternal(DataChannelBuffer buffer) {
		// The flag marks an encode in progress, and finally clears it on every path. While
		// __destroying is set, encode is skipped and null is returned.
		__encoding = true;
		try {
			if (__destroying) { return null; }
			return encode(buffer);
		}
		catch (Exception ex) {
			// Encoder exceptions are logged with the codec key and become null, so callers must
			// treat null as "no frame".
			Log.error(StringExtensions.format("Could not encode data-channel frame ({0}).", getKey()), ex);
			return null;
		}
		finally {
			__encoding = false;
		}
	}

	/**
	 * Depacketizes the RTP packet.
	 * @param packet The RTP packet.
	 * @return The depacketized buffer.
	 */
	public abstract byte[] depacketize(RTPPacket packet);

	/**
	 * Packetizes the encoded buffer.
	 * @param encodedBuffer The encoded buffer.
	 * @param buffer The buffer.
	 * @return The RTP packets.
	 */
	public abstract RTPPacket[] packetize(byte[] encodedBuffer, DataChannelBuffer buffer);

	/**
	 * Decodes the data channel frame buffer.
	 * @param encodedBuffer The data channel frame buffer.
	 * @param packet The RTP packet.
	 * @return The data channel buffer.
	 */
	public abstract DataChannelBuffer decode(byte[] encodedBuffer, RTPPacket packet);
	DataChannelBuffer decodeInternal(byte[] encodedBuffer, RTPPacket packet) {
		// This follows the same pattern as encodeInternal: the flag is cleared in finally, null is
		// returned while destroying, and exceptions are logged and become null.
		__decoding = true;
		try {
			if (__destroying) { return null; }
			return decode(encodedBuffer, packet);
		}
		catch (Exception ex) {
			Log.error(StringExtensions.format("Could not decode data-channel frame ({0}).", getKey()), ex);
			return null;
		}
		finally {
			__decoding = false;
		}
	}
}

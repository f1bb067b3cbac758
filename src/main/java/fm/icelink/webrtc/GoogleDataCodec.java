/*
 * Converts channel text to bytes and back, and splits and joins those bytes as RTP packets. On
 * send, encode produces the UTF-8 bytes, and packetize has the padep split them and stamps every
 * packet with the buffer's synchronization source. On receive, each packet goes to depacketize,
 * and only a complete frame is passed to decode, which pairs the text with the packet's source. A
 * single padep instance serves both directions.
 */
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

import java.nio.charset.StandardCharsets;

/**
 * The default data-channel codec ("google-data"). Text is sent as UTF-8 bytes, split over as many
 * packets as GoogleDataPacket needs, and joined again per synchronization source on receive.
 */
public class GoogleDataCodec extends DataChannelCodec
{
	/**
	 * Every packet carries the GoogleDataPacket header: four reserved bytes and one flag byte.
	 */
	private static int _headerLength = 5;

	private GoogleDataPadep _padep = new GoogleDataPadep();

	public GoogleDataCodec()
	{
	}

	@Override
	public int getExtraByteCount()
	{
		return _headerLength;
	}

	@Override
	public byte[] encode(DataChannelBuffer buffer)
	{
		// A buffer without text gives no frame, so nothing is sent.
		if (buffer == null || buffer.getData() == null)
		{
			return null;
		}
		// An empty string gives a zero-length array, not null. Non-ASCII text takes more than one
		// byte per character; for example, "é" becomes two bytes.
		return buffer.getData().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		// Returns null until the last fragment of a frame has arrived.
		return _padep.depacketize(packet);
	}

	@Override
	public RTPPacket[] packetize(byte[] encodedBuffer, DataChannelBuffer buffer)
	{
		RTPPacket[] rtpPackets = _padep.packetize(encodedBuffer, getClockRate());
		// The source is stamped only when both the packet array and the buffer exist; otherwise
		// the packets keep whatever the padep gave them.
		if (rtpPackets != null && buffer != null)
		{
			// Every fragment carries the sending buffer's source, so the receiver reassembles
			// them together.
			for (RTPPacket rtpPacket : rtpPackets)
			{
				rtpPacket.setSynchronizationSource(buffer.getSynchronizationSource());
			}
		}
		return rtpPackets;
	}

	@Override
	public DataChannelBuffer decode(byte[] encodedBuffer, RTPPacket packet)
	{
		// The packet must not be null, because its source is read. Byte sequences that are not
		// valid UTF-8 become the replacement character.
		return new DataChannelBuffer(new String(encodedBuffer, StandardCharsets.UTF_8), packet.getSynchronizationSource());
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void processRTCP(RTCPPacket[] packets)
	{
	}
}

/*
 * Splits an encoded frame into packets with a 1-byte descriptor, serialises them with getBytes,
 * rebuilds packets from received bytes with parse and joins payloads again with depacketize.
 * packetize spreads the bytes as evenly as it can over the fewest packets that fit _maxPacketSize.
 * parse keeps only the S bit and partition index and steps over any extension bytes.
 */
package fm.icelink.webrtc;

import fm.ByteCollection;

import java.util.ArrayList;

/**
 * One fragment of a VP8 frame: the VP8 payload descriptor (RFC 7741), then the payload.
 * <pre>
 *   0 1 2 3 4 5 6 7
 *  +-+-+-+-+-+-+-+-+
 *  |X|R|N|S|R| PID | (required)
 *  +-+-+-+-+-+-+-+-+
 *  |I|L|T|K| RSV   | (present if X)
 *  +-+-+-+-+-+-+-+-+
 *  |M| PictureID   | (present if I; one more PictureID byte if M)
 *  +-+-+-+-+-+-+-+-+
 *  |   TL0PICIDX   | (present if L)
 *  +-+-+-+-+-+-+-+-+
 *  |TID|Y| KEYIDX  | (present if T or K)
 *  +-+-+-+-+-+-+-+-+
 * </pre>
 * S marks the first packet of a partition; S with partition index 0 marks the first packet of a
 * frame. This packetizer writes the 1-byte form only; an extension received from a peer is
 * skipped.
 */
public class Vp8Packet {

	/**
	 * This limit includes the descriptor byte, so payloads are one byte smaller; the field is
	 * public and not final, and packetize reads it on every call.
	 */
	public static int _maxPacketSize = 1050;

	private static int _extendedControlBitsFlag = 0x80;
	private static int _startOfPartitionFlag = 0x10;
	private static int _partitionIdMask = 0x07;

	/**
	 * Payloads are joined in array order, so the packets must already be in sequence.
	 */
	public static byte[] depacketize(Vp8Packet[] packets)
	{
		// The first pass sizes the output exactly, and the second copies each payload at a running
		// offset, so the buffer never grows.
		int totalLength = 0;
		for (Vp8Packet packet : packets)
		{
			totalLength += fm.ArrayExtensions.getLength(packet.getPayload());
		}
		int destinationIndex = 0;
		byte[] destination = new byte[totalLength];
		for (Vp8Packet packet : packets)
		{
			fm.BitAssistant.copy(packet.getPayload(), 0, destination,
				                  destinationIndex,
								  fm.ArrayExtensions.getLength(packet.getPayload()));
			destinationIndex += fm.ArrayExtensions.getLength(packet.getPayload());
		}
		return destination;
	}

	public byte[] getBytes()
	{
		ByteCollection bytes = new ByteCollection();
		// Only the low three bits of the partition id survive, and X is never set, so any
		// extension a parsed packet carried is not written back.
		int descriptor = getPartitionId() & _partitionIdMask;
		if (getStartOfPartition())
		{
			descriptor |= _startOfPartitionFlag;
		}
		bytes.add((byte)descriptor);
		bytes.addRange(getPayload());

		return bytes.toArray();
	}

	private int _partitionId;

	public int getPartitionId()
	{
		return _partitionId;
	}

	private byte[] _payload;

	public byte[] getPayload()
	{
		return _payload;
	}

	private boolean _startOfPartition;

	public boolean getStartOfPartition()
	{
		return _startOfPartition;
	}

	/**
	 * True for the first packet of a frame: the start of partition 0.
	 */
	public boolean getStartOfFrame()
	{
		return getStartOfPartition() && getPartitionId() == 0;
	}

	public static Vp8Packet[] packetize(byte[] encodedFrame)
	{
		if (encodedFrame == null)
		{
			encodedFrame = new byte[0];
		}
		int offset = 0;
		ArrayList<Vp8Packet> list = new ArrayList<Vp8Packet>();

		// Payloads are capped at 1049 bytes so that, with the 1-byte descriptor, each packet stays
		// within 1050 bytes. The frame is sent as a single partition (index 0), so only the first
		// packet has S set.
		int partitionSizeThreshold = _maxPacketSize - 1;

		// Example: 2100 bytes need 3 packets; base size 700 with no round-ups gives payloads of
		// 700, 700 and 700.
		int partitionsRequired = (int)fm.Math.ceiling((double)fm.ArrayExtensions.getLength(encodedFrame) / partitionSizeThreshold);

		// Empty input still yields one packet with an empty payload, marked as the frame start.
		if (partitionsRequired == 0) partitionsRequired = 1;
		// Leftover bytes go one each to the first packets: 2101 bytes give 3 packets with base 700
		// and one round-up, so the payloads are 701, 700 and 700.
		int basePayloadSize = fm.ArrayExtensions.getLength(encodedFrame) / partitionsRequired;
		int roundUps = fm.ArrayExtensions.getLength(encodedFrame) - (partitionsRequired * basePayloadSize);
		for (int i = 0; i < partitionsRequired; i++)
		{
			int payloadSize = basePayloadSize;
			if (i < roundUps)
			{
				payloadSize += 1;
			}
			Vp8Packet item = new Vp8Packet();
			item.setStartOfPartition(i == 0);
			item.setPartitionId(0);
			// The payload sizes add up to the frame length, so the last subArray ends exactly at
			// the end of the frame.
			item.setPayload(fm.BitAssistant.subArray(encodedFrame, offset, payloadSize));
			list.add(item);

			offset += payloadSize;
		}
		return list.toArray(new Vp8Packet[0]);
	}

	/**
	 * Returns null when the bytes are too short for the descriptor they announce.
	 */
	public static Vp8Packet parse(byte[] packetBytes)
	{
		int length = fm.ArrayExtensions.getLength(packetBytes);
		if (length < 1) return null;

		int offset = 0;
		Vp8Packet packet = new Vp8Packet();
		// & 0xFF maps the signed byte to 0..255, so the flag tests see the top bit as 0x80.
		int descriptor = packetBytes[offset++] & 0xFF;
		packet.setStartOfPartition((descriptor & _startOfPartitionFlag) == _startOfPartitionFlag);
		packet.setPartitionId(descriptor & _partitionIdMask);

		if ((descriptor & _extendedControlBitsFlag) == _extendedControlBitsFlag)
		{
			// A descriptor with X set but no extension byte after it gives null.
			if (offset >= length) return null;
			int extended = packetBytes[offset++] & 0xFF;
			// I: PictureID, one byte, or two when its M bit is set.
			if ((extended & 0x80) == 0x80)
			{
				if (offset >= length) return null;
				// The top bit of the peeked byte is M, so a two-byte PictureID skips two bytes;
				// the peek itself needs the length guard above.
				offset += ((packetBytes[offset] & 0x80) == 0x80) ? 2 : 1;
			}
			// L: TL0PICIDX.
			if ((extended & 0x40) == 0x40)
			{
				offset++;
			}
			// T or K: one byte with TID, Y and KEYIDX.
			if ((extended & 0x30) != 0)
			{
				offset++;
			}
			// An offset equal to length is accepted and yields an empty payload; only skips past
			// the end are rejected.
			if (offset > length) return null;
		}

		packet.setPayload(fm.BitAssistant.subArray(packetBytes, offset));
		return packet;
	}

	public void setPartitionId(int value)
	{
		_partitionId = value;
	}

	public void setPayload(byte[] value)
	{
		_payload = value;
	}

	public void setStartOfPartition(boolean value)
	{
		_startOfPartition = value;
	}

}

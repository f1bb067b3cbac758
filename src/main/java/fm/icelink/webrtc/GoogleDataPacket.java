/*
 * Splits a data message into near-equal payloads, serializes each payload as four reserved zero
 * bytes, a flag byte and the payload, and parses that layout back. The start and end flags mark
 * the first and last piece. depacketize joins the payloads again in array order.
 */
package fm.icelink.webrtc;

import fm.ByteCollection;

import java.util.ArrayList;

public class GoogleDataPacket {

	 public static int _maxPacketSize = 1050;
	 private static byte _zeroByte = 0x0;
	 /**
	  * Written at the front of every serialized packet; parseBytes skips these four bytes without
	  * checking them.
	  */
	 private static byte[] _reservedBytes = new byte[] { _zeroByte, _zeroByte, _zeroByte, _zeroByte };

	    
	/**
	 * Sums payload lengths first to size the output, then copies each payload in array order, so
	 * the order of packets decides the order of bytes. An empty array gives an empty result.
	 */
	public static byte[] depacketize(GoogleDataPacket[] packets)
	{
		int totalLength = 0;
		for (GoogleDataPacket packet : packets)
		{
			totalLength += fm.ArrayExtensions.getLength(packet.getPayload());
		}
		int destinationIndex = 0;
		byte[] destination = new byte[totalLength];
		for (GoogleDataPacket packet : packets)
		{
			fm.BitAssistant.copy(packet.getPayload(),
                                 0,
                                 destination,
								 destinationIndex,
								 fm.ArrayExtensions.getLength(packet.getPayload()));
			destinationIndex += fm.ArrayExtensions.getLength(packet.getPayload());
		}
		return destination;
	}
    
	public byte[] getBytes()
	{
		return getBytes(this);
	}
    
	public static byte[] getBytes(GoogleDataPacket packet)
	{
		int flags;
		ByteCollection bytes = new ByteCollection();
		bytes.addRange(_reservedBytes);
		// Bit 0x20 is always set; start adds 0x01 and end adds 0x02, so a single-packet message
		// gets flag byte 35 (0x23).
		flags = 32;
		if (packet.getStartOfPartition())
		{
			flags |= 0x01;
		}
		if (packet.getEndOfPartition())
		{
			flags |= 0x02;
		}
		bytes.add((byte)flags);
		bytes.addRange(packet.getPayload());

		return bytes.toArray();
	}

	private boolean _endOfPartition;

	public boolean getEndOfPartition()
    {
		return _endOfPartition; 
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
    
	public static GoogleDataPacket[] packetize(byte[] encodedData)
	{
		int offset = 0;
		ArrayList<GoogleDataPacket> list = new ArrayList<GoogleDataPacket>();

		// Payload cap per packet. Example: 2092 bytes gives ceil(2092/1045) = 3 packets, base size
		// 697 and 1 round-up, so payloads of 698, 697 and 697 bytes.
		int partitionSizeThreshold = 1045;

		int partitionsRequired = (int)fm.Math.ceiling((double)fm.ArrayExtensions.getLength(encodedData) / partitionSizeThreshold);

        // An empty message still yields one packet with an empty payload, marked both start and
        // end.
        if (partitionsRequired == 0) partitionsRequired = 1;
 		int basePayloadSize = fm.ArrayExtensions.getLength(encodedData) / partitionsRequired;
		// The remainder is always smaller than the packet count, so adding one byte to each of the
		// first roundUps packets uses up exactly all the bytes.
		int roundUps = fm.ArrayExtensions.getLength(encodedData) - (partitionsRequired * basePayloadSize);
		for (int i = 0; i < partitionsRequired; i++)
		{
			int payloadSize = basePayloadSize;
			if (i < roundUps)
			{
				payloadSize += 1;
			}
			GoogleDataPacket item = new GoogleDataPacket();
			item.setStartOfPartition(i == 0);
			item.setEndOfPartition(i == (partitionsRequired - 1));
			item.setPayload(fm.BitAssistant.subArray(encodedData, offset, payloadSize));

			list.add(item);

			offset += payloadSize;
		}
		return list.toArray(new GoogleDataPacket[0]);
	}

	public static GoogleDataPacket parseBytes(byte[] packetBytes)
	{
		// Five bytes is the minimum: four reserved plus the flag byte. Shorter input gives null,
		// and flag bits other than 0x01 and 0x02 are ignored.
		if (fm.ArrayExtensions.getLength(packetBytes) < 5) return null;

		int offset = 4;

		GoogleDataPacket packet = new GoogleDataPacket();
        
		byte flagByte = packetBytes[offset++];
		if ((flagByte & 0x01) == 0x01)
		{
			packet.setStartOfPartition(true);
		}
		if ((flagByte & 0x02) == 0x02)
		{
			packet.setEndOfPartition(true);
		}
		packet.setPayload(fm.BitAssistant.subArray(packetBytes, offset));
        
		return packet;
	}

	public void setEndOfPartition(boolean value)
    {
		 _endOfPartition = value;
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

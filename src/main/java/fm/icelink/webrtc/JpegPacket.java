/*
 * Splits an encoded JPEG frame into chunks and serializes each one with an 8-byte header. The
 * header holds a type-specific byte, a 24-bit fragment offset, type, Q, and width and height in
 * units of 8 pixels. parse reads that layout back, and depacketize joins the payloads again.
 */
package fm.icelink.webrtc;

import fm.ByteCollection;

import java.util.ArrayList;

public class JpegPacket {

	/**
	 * packetize subtracts the 8 header bytes from this to get the payload cap.
	 */
	public static int _maxPacketSize = 1050;
	/**
	 * These defaults are written into every packet made by packetize.
	 */
	private static byte _defaultType = 1;
	private static byte _defaultTypeSpecific = 0;
	private static byte _defaultQ = 50;

	/**
	 * Payloads are joined in array order, and fragment offsets are not consulted, so the packets
	 * must already be in frame order.
	 */
	public static byte[] depacketize(JpegPacket[] packets)
	{
		int totalLength = 0;
		for (JpegPacket packet : packets)
		{
			totalLength += fm.ArrayExtensions.getLength(packet.getPayload());
		}
		int destinationIndex = 0;
		byte[] destination = new byte[totalLength];
		for (JpegPacket packet : packets)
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
		bytes.add(getTypeSpecific());
		// Only the low three bytes of the big-endian offset are written; for example offset 1000
		// becomes 00 03 E8, and offsets of 16,777,216 or more lose their top byte.
		byte[] integerBytesNetwork = fm.BitAssistant.getIntegerBytesNetwork(getFragmentOffset());
		bytes.add(integerBytesNetwork[1]);
		bytes.add(integerBytesNetwork[2]);
		bytes.add(integerBytesNetwork[3]);
		bytes.add(getType());
		bytes.add(getQ());
		bytes.add(getWidthByte());
		bytes.add(getHeightByte());
		bytes.addRange(getPayload());

		return bytes.toArray();
	}

	private int _fragmentOffset;

	public int getFragmentOffset()
    {
		return _fragmentOffset; 
	}
    
	private int _height;

	public int getHeight()
    {
		return _height; 
	}
    
	public byte getHeightByte()
    {
		// Height is stored in 8-pixel units; for example 480 becomes 60. The byte cast keeps only
		// the low 8 bits, so 2048 wraps to 0.
		return (byte)(getHeight() / 8); 
	}
    
	private byte[] _payload;

	public byte[] getPayload()
    {
		return _payload; 
	}
    
	private byte _q;

	public byte getQ()
    {
		return _q; 
	}
    
	private byte _type;

	public byte getType()
    {
		return _type; 
	}
    
	private byte _typeSpecific;

	public byte getTypeSpecific()
    {
		return _typeSpecific; 
	}
    
	private int _width;

	public int getWidth()
    {
		return _width; 
	}
    
	public byte getWidthByte()
    {
		// Same 8-pixel units as the height byte; for example 640 becomes 80.
		return (byte)(getWidth() / 8); 
	}
    
	public static JpegPacket[] packetize(byte[] encodedData)
	{
		int offset = 0;
		ArrayList<JpegPacket> list = new ArrayList<JpegPacket>();

		// Example: 3001 bytes need 3 packets with payloads of 1001, 1000 and 1000 bytes. Payloads
		// leave room for the 8-byte header within _maxPacketSize.
		int partitionSizeThreshold = _maxPacketSize - 8;
		int partitionsRequired = 
			(int)fm.Math.ceiling((double)fm.ArrayExtensions.getLength(encodedData) / partitionSizeThreshold);
		// An empty frame still yields one packet, with an empty payload.
		if (partitionsRequired == 0) partitionsRequired = 1;
		int basePayloadSize = 
			fm.ArrayExtensions.getLength(encodedData) / partitionsRequired;
		// The remainder is always smaller than the packet count and is spread one byte each over
		// the first packets.
		int roundUps = 
			fm.ArrayExtensions.getLength(encodedData) -
				(partitionsRequired * basePayloadSize);

		for (int i = 0; i < partitionsRequired; i++)
		{
			int payloadSize = basePayloadSize;
			if (i < roundUps)
			{
				payloadSize += 1;
			}
			JpegPacket item = new JpegPacket();
			item.setType(_defaultType);
			item.setTypeSpecific(_defaultTypeSpecific);
			item.setQ(_defaultQ);
			// packetize writes zero dimensions, so both size bytes in the header are 0.
			item.setWidth(0);
			item.setHeight(0);
			// Each packet records the byte position of its payload within the whole frame, so the
			// first packet is at 0.
			item.setFragmentOffset(offset);
			item.setPayload(fm.BitAssistant.subArray(encodedData, offset, payloadSize));
			list.add(item);

			offset += payloadSize;
		}

		return list.toArray(new JpegPacket[0]);
	}

	public static JpegPacket parse(byte[] packetBytes)
	{
		// Input must hold the full 8-byte header; exactly 8 bytes parses to an empty payload.
		if (fm.ArrayExtensions.getLength(packetBytes) < 8) return null;

		int offset = 0;
		JpegPacket packet = new JpegPacket();
		packet.setTypeSpecific(packetBytes[offset++]);
		byte[] fragmentOffset = new byte[4];
		// A zero high byte before the three wire bytes limits the decoded offset to 0..16,777,215.
		fragmentOffset[0] = 0;
		fragmentOffset[1] = packetBytes[offset++];
		fragmentOffset[2] = packetBytes[offset++];
		fragmentOffset[3] = packetBytes[offset++];
		packet.setFragmentOffset(fm.BitAssistant.toIntegerNetwork(fragmentOffset, 0));
		packet.setType(packetBytes[offset++]);
		packet.setQ(packetBytes[offset++]);
		packet.setWidthByte(packetBytes[offset++]);
		packet.setHeightByte(packetBytes[offset++]);
		packet.setPayload(fm.BitAssistant.subArray(packetBytes, offset));
		return packet;
	}

	public void setFragmentOffset(int value)
    {
		 _fragmentOffset = value;
	}
    
	public void setHeight(int value)
    {
		 _height = value;
	}
    
	public void setHeightByte(byte value)
    {
		// Masking with 0xFF reads the byte as unsigned, so a wire value of 200 (signed -56) gives
		// 1600, not a negative height.
		setHeight((value & 0xFF) * 8);
	}
    
	/**
	 * Private, so only packetize and parse set a payload.
	 */
	private void setPayload(byte[] value)
    {
		 _payload = value;
	}
    
	public void setQ(byte value)
    {
		 _q = value;
	}
    
	public void setType(byte value)
    {
		 _type = value;
	}
    
	public void setTypeSpecific(byte value)
    {
		 _typeSpecific = value;
	}
    
	public void setWidth(int value)
    {
		 _width = value;
	}
    
	public void setWidthByte(byte value)
    {
		// Same unsigned 8-pixel decoding as setHeightByte.
		setWidth((value & 0xFF) * 8);
	}    
    
}

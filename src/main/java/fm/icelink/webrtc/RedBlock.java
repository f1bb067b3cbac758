package fm.icelink.webrtc;

/** 
 * Represents data contained within a RED block.
 * <strong>Protocol Overview</strong>
 * <pre>
 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |1|   block PT  |  timestamp offset         |   block length    |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |F|   block PT  |  timestamp offset         | block length    |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |F|   ...                                                   |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public class RedBlock
{
	/**
	 * Holds one parsed or outgoing block. Fields are set only through the constructor, so a block
	 * does not change after creation.
	 */
	private byte _payloadType;
	public byte getPayloadType()
	{
		return _payloadType;
	}
	/**
	 * Holds the 14-bit offset from the header in a short.
	 */
	private short _timestampOffset;
	public short getTimestampOffset()
	{
		return _timestampOffset;
	}
	private byte[] _payload;
	public byte[] getPayload()
	{
		return _payload;
	}

	/** 
	 * Create a new RED block.
	 * 
	 * @param payloadType The RTP payload type contained within the RED block.
	 * @param timestampOffset The offset from the RTP timestamp.
	 * @param payload The payload data.
	*/
	public RedBlock(byte payloadType, short timestampOffset, byte[] payload)
	{
		// Values are stored as given. The payload array is kept by reference, so later writes to
		// it show through getPayload.
		setPayloadType(payloadType);
		setTimestampOffset(timestampOffset);
		setPayload(payload);
	}

	private void setPayload(byte[] value)
	{
		_payload = value;
	}

	private void setPayloadType(byte value)
	{
		_payloadType = value;
	}

	private void setTimestampOffset(short value)
	{
		_timestampOffset = value;
	}
}

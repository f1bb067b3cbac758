package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerCollection;
import fm.ShortCollection;

import java.util.ArrayList;

/** 
 * Represents data contained within a RED packet for a given RTP stream.
 * <strong>Protocol Overview</strong>
 * <pre>
 *   0               1               2               3
 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |1|   block PT  |  timestamp offset         |   block length    |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |F|   block PT  |  timestamp offset         | block length    |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |F|   ...                                                   |
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |0|   Block PT  |
 *   +-+-+-+-+-+-+-+-+
 * </pre>
 */
public class RedPacket
{
	/**
	 * Blocks are in wire order. The last one is the primary block, whose header has no offset or
	 * length.
	 */
	private RedBlock[] _blocks;
	public RedBlock[] getBlocks()
	{
		return _blocks;
	}

	/** 
	 * Create a new RED packet.
	 * 
	 * @param blocks The redundant RTP block data contained within.
	*/
	public RedPacket(RedBlock[] blocks)
	{
		setBlocks(blocks);
	}

	/** 
	 * Obtain the single RED block in the packet.
	 * 
	 * @return The single RED block in the packet.
	*/
	public RedBlock getBlock()
	{
		// Returns the first block, or null when the block array is null.
		if (getBlocks() == null)
		{
			return null;
		}
		else
		{
			return getBlocks()[0];
		}
	}

	/** 
	 * Produce bytes for this packet.
	 * 
	 * @return The bytes for this packet.
	*/
	public byte[] getBytes() throws Exception
	{
		ByteCollection bytes = new ByteCollection();
		for (int i = 0; i < ArrayExtensions.getLength(getBlocks()); i++)
		{
			RedBlock block = getBlocks()[i];
			// F (another header follows) is set on every header but the last.
			bytes.add((byte)((i < ArrayExtensions.getLength(getBlocks()) - 1 ? 0x80 : 0) | block.getPayloadType()));
			// Only one block can be written. Any block before the last throws, so a multi-block
			// packet fails on its first block. A single block with payload type 111 and a 3-byte
			// payload gives 4 bytes: 0x6F, then the payload.
			if (i < ArrayExtensions.getLength(getBlocks()) - 1)
			{
				throw new Exception("Multi-block RED packets are not currently supported.");
			}
			else
			{
				bytes.addRange(block.getPayload());
			}
		}
		return bytes.toArray();
	}

	/** 
	 * Parse a RED packet from bytes.
	 * 
	 * @param packetBytes The bytes from which to create the RED packet.
	*/
	public static RedPacket parse(byte[] packetBytes)
	{
		// Null input, a truncated header or a block length past the end all yield null instead of
		// a packet.
		if (packetBytes == null)
		{
			return null;
		}
		int index = 0;
		boolean hasMore = true;
		ByteCollection payloadTypes = new ByteCollection();
		ShortCollection timestampOffsets = new ShortCollection();
		IntegerCollection blockLengths = new IntegerCollection();
		// Header phase. The top bit of each header byte says whether a 4-byte header follows (set)
		// or this is the final 1-byte header (clear).
		while (hasMore)
		{
			if (index >= packetBytes.length)
			{
				return null;
			}
			hasMore = (packetBytes[index] & 0x80) == 0x80;
			byte blockPayloadType = (byte)(packetBytes[index] & 0x7F);
			payloadTypes.add(blockPayloadType);
			index++;
			if (hasMore)
			{
				// The offset and length need 3 more bytes after the payload-type byte.
				if (index + 3 > packetBytes.length)
				{
					return null;
				}
				byte[] blockHeaderBytes = BitAssistant.subArray(packetBytes, index, 2);
				// The offset is the top 14 bits of header bytes 1–2, so the pair is shifted right
				// by 2 across the byte boundary. For example, 0x01 0x04 gives 0x0041, which is 65.
				byte carryBits = (byte)((blockHeaderBytes[0] & 0x0003) << 6);
				blockHeaderBytes[0] = (byte)((blockHeaderBytes[0] >> 2) & 0x003F);
				blockHeaderBytes[1] = (byte)(carryBits | ((blockHeaderBytes[1] >> 2) & 0x003F));
				short timestampOffset = BitAssistant.toShortNetwork(blockHeaderBytes, 0);
				timestampOffsets.add(timestampOffset);
				// Header byte 2 is shared by the offset and the length fields, so index moves by
				// one here and by two after the length.
				index++;
				byte[] blockLengthBytes = BitAssistant.subArray(packetBytes, index, 2);
				// The length is the low 10 bits; the top 6 bits of its first byte belong to the offset.
				blockLengthBytes[0] &= 0x03;
				int blockLength = BitAssistant.toIntegerFromShortNetwork(blockLengthBytes, 0);
				blockLengths.add(blockLength);
				index += 2;
			}
		}
		// Payload phase. Non-final blocks take their declared lengths in order, and the final
		// block takes every remaining byte.
		ArrayList<RedBlock> blocks = new ArrayList<RedBlock>();
		for (int i = 0; i < payloadTypes.getCount(); i++)
		{
			byte blockPayloadType = payloadTypes.get(i);
			if (i == payloadTypes.getCount() - 1)
			{
				blocks.add(new RedBlock(blockPayloadType, _defaultTimestampOffset, BitAssistant.subArray(packetBytes, index)));
			}
			else
			{
				short timestampOffset = timestampOffsets.get(i);
				int blockLength = blockLengths.get(i);
				// A negative length, or one that runs past the remaining bytes, rejects the whole
				// packet.
				if (blockLength < 0 || blockLength > packetBytes.length - index)
				{
					return null;
				}
				blocks.add(new RedBlock(blockPayloadType, timestampOffset, BitAssistant.subArray(packetBytes, index, blockLength)));
				index += blockLength;
			}
		}
		return new RedPacket(blocks.toArray(new RedBlock[0]));
	}
	/**
	 * The final block's header has no offset field, so it is always given 0.
	 */
	private static short _defaultTimestampOffset = 0;

	private void setBlocks(RedBlock[] value)
	{
		_blocks = value;
	}
}

/*
 * Every operation first calls getInnerCodec, which chooses and builds the inner codec once, under
 * a lock, on first use. Encoding, decoding, key-frame queries and RTCP are forwarded unchanged;
 * packetize wraps each outgoing payload in a RED block and depacketize unwraps it again. If no
 * inner codec can be built, every call returns null or false, and destroy has nothing to release.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * The RED payload format (RFC 2198, "red", 90000 Hz, registered by VideoStream at class load).
 * RED carries no picture of its own: it wraps the packets of an inner codec, each as the single,
 * primary block of a RED packet, with no redundant blocks.
 *
 * The inner codec is the first other registration in VideoStream's registry (preferred ones
 * first) that has a static payload type, such as JPEG (26) after registerJpegCodec. A static
 * payload type is needed because the block header names the inner payload type and the codec is
 * not told what was negotiated. The encoder, packetizer and decoder instances all pick it the same
 * way.
 *
 * On receive, VideoStream has normally unwrapped RED packets already, so they reach the inner
 * codec's decoder directly; a packet that reaches this codec still wrapped is unwrapped here and
 * handed on.
 */
public class RedCodec extends VideoCodec
{
	/**
	 * Null until the first search finds a codec, and null for good if that search fails.
	 */
	private VideoCodec _innerCodec;
	/**
	 * The payload type written into and expected from every block header, taken from the chosen
	 * registration's static type.
	 */
	private byte _innerPayloadType;
	/**
	 * Ensures the registry is searched, and a failure logged, only once per instance.
	 */
	private boolean _innerSearched = false;
	/**
	 * Lets concurrent first calls, such as encode and decode on different threads, build a single
	 * inner codec.
	 */
	private Object _innerLock = new Object();

	/**
	 * Does no work here: the inner codec is chosen at first use, so registrations made between
	 * construction and that first use are still considered.
	 */
	public RedCodec()
	{
	}

	/**
	 * Creates the inner codec on first use. Returns null (logged once) if no registration fits.
	 */
	private VideoCodec getInnerCodec()
	{
		synchronized (_innerLock)
		{
			if (!_innerSearched)
			{
				// Set before the loop, so even a search in which every registration fails is not
				// repeated.
				_innerSearched = true;
				for (VideoRegistration registration : VideoStream.getRegistrations())
				{
					// Skips registrations with no static payload type (below 0) and any RED
					// registration, compared case-insensitively, so RED never wraps itself.
					if (registration.getStaticPayloadType() < 0 || VideoStream.getRedEncodingName().equalsIgnoreCase(registration.getEncodingName()))
					{
						continue;
					}
					try
					{
						// A registration whose codec cannot be built is logged and the loop moves
						// on to the next one.
						VideoCodec codec = registration.createCodec();
						codec.setPayloadType(registration.getStaticPayloadType());
						// Assigned only after creation and setPayloadType succeeded, so the
						// recorded type always belongs to the stored codec.
						_innerPayloadType = (byte)registration.getStaticPayloadType();
						_innerCodec = codec;
						Log.infoFormat("Using {0} inside RED.", new String[] { registration.getKey() });
						break;
					}
					catch (Exception ex)
					{
						Log.error(StringExtensions.format("Could not create video codec inside RED: {0}", registration.getKey()), ex);
					}
				}
				if (_innerCodec == null)
				{
					Log.error("RED has no codec to wrap. Register a video codec with a static payload type, e.g. with VideoStream.registerJpegCodec().");
				}
			}
			// Fixed after the first call: either the chosen codec or null.
			return _innerCodec;
		}
	}

	@Override
	public byte[] encode(VideoBuffer frame)
	{
		VideoCodec inner = getInnerCodec();
		if (inner == null)
		{
			// Without an inner codec nothing is encoded, and callers get null.
			return null;
		}
		return inner.encode(frame);
	}

	@Override
	public RTPPacket[] packetize(byte[] encodedFrame)
	{
		VideoCodec inner = getInnerCodec();
		if (inner == null)
		{
			return null;
		}
		// The inner codec produces the packets with its own timestamps and markers.
		RTPPacket[] packets = inner.packetize(encodedFrame);
		if (packets != null)
		{
			try
			{
				// Timestamp and marker stay as the inner codec set them; only the payload is
				// wrapped, as the primary (and only) block of a RED packet.
				for (RTPPacket packet : packets)
				{
					// Each packet's payload is replaced in place, so the returned array is the
					// inner codec's own array.
					packet.setPayload(new RedPacket(new RedBlock[] { new RedBlock(_innerPayloadType, (short)0, packet.getPayload()) }).getBytes());
				}
			}
			catch (Exception ex)
			{
				Log.error("Could not wrap video packets in RED.", ex);
				// Packets already rewrapped before the failure stay rewrapped, but the caller
				// receives null.
				return null;
			}
		}
		return packets;
	}

	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		VideoCodec inner = getInnerCodec();
		if (inner == null)
		{
			return null;
		}
		RedPacket redPacket = RedPacket.parse(packet.getPayload());
		// A payload that parse rejects (null) or that has no blocks yields no data.
		if (redPacket == null || ArrayExtensions.getLength(redPacket.getBlocks()) == 0)
		{
			return null;
		}
		// The primary block is the last one; earlier blocks would be redundant copies.
		RedBlock block = redPacket.getBlocks()[ArrayExtensions.getLength(redPacket.getBlocks()) - 1];
		// Example: with JPEG inside at 26, a block carrying type 96 is dropped.
		if (block.getPayloadType() != _innerPayloadType)
		{
			Log.debugFormat("Dropping RED block with payload type {0}; the inner codec has {1}.", new String[] { IntegerExtensions.toString(block.getPayloadType()), IntegerExtensions.toString(_innerPayloadType) });
			return null;
		}
		// Unwrapped in place, as VideoStream does.
		packet.setPayload(block.getPayload());
		packet.setPayloadType(block.getPayloadType());
		return inner.depacketize(packet);
	}

	@Override
	public VideoBuffer decode(byte[] data)
	{
		VideoCodec inner = getInnerCodec();
		if (inner == null)
		{
			return null;
		}
		return inner.decode(data);
	}

	@Override
	public boolean decoderNeedsKeyFrame()
	{
		VideoCodec inner = getInnerCodec();
		// With no inner codec this is false, so no key frame is ever requested.
		return inner != null && inner.decoderNeedsKeyFrame();
	}

	@Override
	public void processRTCP(RTCPPacket[] packets)
	{
		// RTCP is dropped silently when there is no inner codec.
		VideoCodec inner = getInnerCodec();
		if (inner != null)
		{
			inner.processRTCP(packets);
		}
	}

	@Override
	public void destroy()
	{
		VideoCodec inner;
		synchronized (_innerLock)
		{
			// Reads the field directly instead of calling getInnerCodec, so destroying a RED codec
			// that was never used does not build an inner codec just to destroy it.
			inner = _innerCodec;
		}
		if (inner != null)
		{
			// Called outside the lock, so the inner codec's teardown never holds up other threads
			// waiting on _innerLock.
			inner.destroyInternal();
		}
	}
}

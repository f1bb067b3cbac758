/*
 * Converts between encoded VP8 frames and RTP packets. Incoming packets feed an accumulator that
 * returns a frame once reassembled, while outgoing frames are split into VP8 packets wrapped in
 * RTP packets. A flag records packet loss since the last key frame.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

public class Vp8Padep extends VideoPadep
{
	private Vp8Accumulator _accumulator;
	
	public Vp8Padep()
	{
		_accumulator = new Vp8Accumulator();
	}

	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		// The accumulator returns null until a whole frame is assembled.
		byte[] encodedFrame = _accumulator.add(packet);
		if (encodedFrame != null)
		{
			if (isKeyFrame(encodedFrame))
			{
				// A key frame decodes on its own, so it clears the loss flag and skips purging
				// aged packets.
				this.setSequenceNumberingViolated(false);
				return encodedFrame;
			}

			// Discarded aged packets set the flag, which stays set until the next key frame.
			int agedPacketCount = _accumulator.clearAged();
			if (agedPacketCount > 0)
			{
				Log.debugFormat("{0} VP8 packets could not be reassembled and were discarded.", new String[] { IntegerExtensions.toString(agedPacketCount) });
				this.setSequenceNumberingViolated(true);
			}

			return encodedFrame;
		}
		else
		{
			return null;
		}
	}

	private boolean _sequenceNumberingViolated;
	public boolean getSequenceNumberingViolated()
	{
		return _sequenceNumberingViolated;
	}
	private void setSequenceNumberingViolated(boolean value)
	{
		_sequenceNumberingViolated = value;
	}

	/**
	 * Checks whether the encoded frame is a key frame.
	 * 
	 * @param   encodedFrame
	 *          The encoded frame bytes.
	 * @return
	 *          Whether the frame is a key frame.
	 */
	private static boolean isKeyFrame(byte[] encodedFrame)
	{
		if (encodedFrame != null && ArrayExtensions.getLength(encodedFrame) > 0)
		{
			// The lowest bit of the first byte is 0 for key frames.
			return (encodedFrame[0] & 1) == 0;
		}
		else
		{
			return false;
		}
	}

	@Override
	public RTPPacket[] packetize(byte[] encodedFrame, int clockRate)
	{
		try
		{
			Vp8Packet[] packets = Vp8Packet.packetize(encodedFrame);
			RTPPacket[] rtpPackets = new RTPPacket[ArrayExtensions.getLength(packets)];
			// One timestamp per frame, shared by all its packets.
			long timestamp = this.getNextTimestamp(clockRate);
			for (int n = 0; n < ArrayExtensions.getLength(packets); n++)
			{
				Vp8Packet packet = packets[n];
				RTPPacket rtpPacket = new RTPPacket(packet.getBytes());
				// Only the last packet is marked: three packets give false, false, true.
				rtpPacket.setMarker(n == ArrayExtensions.getLength(packets) - 1);
				rtpPacket.setTimestamp(timestamp);
				rtpPackets[n] = rtpPacket;
			}
			return rtpPackets;
		}
		catch (Exception ex)
		{
			// Any failure yields null, never a partial packet list.
			Log.error("Could not packetize VP8 frame.", ex);
			return null;
		}
	}
}

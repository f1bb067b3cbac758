/*
 * Turns a data message into RTP packets and reassembles incoming RTP packets into messages.
 * Incoming pieces are collected in a separate accumulator for each synchronization source, and a
 * message is emitted when a piece carries the end flag.
 */
package fm.icelink.webrtc;

import fm.HashMapExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

import java.util.HashMap;

public class GoogleDataPadep extends DataChannelPadep {

	public byte[] depacketize(RTPPacket packet) {
		//Parse a packet
		GoogleDataPacket dataPacket = GoogleDataPacket.parseBytes(packet.getPayload());
		if (dataPacket == null)
		{
			return null;
		}

		//Get the accumulator for the current SSRC
		GoogleDataAccumulator accumulator = null;
		// Keying by SSRC keeps fragments from different senders apart when their packets
		// interleave.
		String key = fm.LongExtensions.toString(packet.getSynchronizationSource());
		// The lock covers only the map lookup and insert; adding to an accumulator happens outside
		// it.
		synchronized (_accumulatorsLock)
		{
			fm.Holder<GoogleDataAccumulator> holder = new fm.Holder<GoogleDataAccumulator>(accumulator);
			if (HashMapExtensions.tryGetValue(_accumulators, key, holder))
			{
                accumulator = holder.getValue();
			}
			else
			{
				accumulator = new GoogleDataAccumulator();
				HashMapExtensions.getItem(_accumulators).put(key, accumulator);
			}
		}

		//Add the packet
		accumulator.add(dataPacket);

		//If ready, return the depacketized frame, otherwise null
		byte[] buffer = null;
		// Completion follows the end flag inside the payload, not the RTP marker. After that the
		// accumulator is reset so the next message starts empty.
		if (dataPacket.getEndOfPartition())
		{
			//Depacketize
			buffer = GoogleDataPacket.depacketize(accumulator.getPackets());
			accumulator.reset();
		}
		return buffer;
	}

	private HashMap<String, GoogleDataAccumulator> _accumulators = new HashMap<String, GoogleDataAccumulator>();

	private Object _accumulatorsLock = new Object();

	/**
	 * All RTP packets of one message share a single timestamp from getNextTimestamp, and only the
	 * last one carries the marker. Any exception is logged and gives null.
	 */
	public RTPPacket[] packetize(byte[] encodedFrame, int clockRate)
	{
		try
		{
			//Split frame into packets
			GoogleDataPacket[] packets = GoogleDataPacket.packetize(encodedFrame);

			//Timestamp next message
			long timestamp = getNextTimestamp(clockRate);

			//packetize packets into RTP packets
			RTPPacket[] rtpPackets = new RTPPacket[fm.ArrayExtensions.getLength(packets)];
			for (int i = 0; i < fm.ArrayExtensions.getLength(rtpPackets); i++)
			{
				GoogleDataPacket packet = packets[i];
				RTPPacket rtpPacket = new RTPPacket(packet.getBytes());
				rtpPacket.setMarker(i == (fm.ArrayExtensions.getLength(rtpPackets) - 1));
				rtpPacket.setTimestamp(timestamp);
				rtpPackets[i] = rtpPacket;
			}

			//Return packets
			return rtpPackets;
		}
		catch (Exception ex)
		{
			Log.error("Could not packetize Google-Data frame.", ex);
			return null;
		}
	}
}

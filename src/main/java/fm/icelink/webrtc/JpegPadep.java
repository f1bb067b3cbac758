/*
 * JPEG video adapter between encoded frames and RTP packets. Incoming packets go into one
 * accumulator, which is emptied into a frame when a packet carries the RTP marker.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.icelink.RTPPacket;

public class JpegPadep extends VideoPadep {

	public byte[] depacketize(RTPPacket packet) {
		JpegPacket jpegPacket = JpegPacket.parse(packet.getPayload());
		if (jpegPacket == null)
		{
			return null;
		}
		_accumulator.add(jpegPacket);
		byte[] buffer = null;
		// Here the RTP marker ends a frame, unlike the payload end flag used for data. Packets
		// from all sources go into the same accumulator.
		if (packet.getMarker())
		{
			buffer = JpegPacket.depacketize(_accumulator.getPackets());
			_accumulator.reset();
		}
		return buffer;
	}

	/**
	 * One accumulator for the whole instance, with no per-source key and no lock.
	 */
	private JpegAccumulator _accumulator = new JpegAccumulator();

	/**
	 * Every RTP packet of a frame gets the same timestamp, and only the last gets the marker.
	 * Failures are logged and give null.
	 */
	public RTPPacket[] packetize(byte[] encodedFrame, int clockRate)
	{
		try
		{
			//Split frame into packets
			JpegPacket[] packets = JpegPacket.packetize(encodedFrame);

			//Timestamp next message
			long timestamp = getNextTimestamp(clockRate);

			//Packetize packets into RTP packets
			RTPPacket[] rtpPackets = new RTPPacket[fm.ArrayExtensions.getLength(packets)];
			for (int i = 0; i < fm.ArrayExtensions.getLength(packets); i++)
			{
				JpegPacket packet = packets[i];
				RTPPacket rtpPacket = new RTPPacket(packet.getBytes());
				rtpPacket.setMarker(i == (fm.ArrayExtensions.getLength(packets) - 1));
				rtpPacket.setTimestamp(timestamp);
				rtpPackets[i] = rtpPacket;
			}

			//Return packets
			return rtpPackets;
		}
		catch (Exception ex)
		{
			Log.error("Could not packetize JPEG frame.", ex);
			return null;
		}
	}
}

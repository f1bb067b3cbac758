/*
 * Carries data-channel frames through RTP unchanged. depacketize returns the packet payload, and
 * packetize wraps each whole frame in one marked packet.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

public class BasicDataChannelPadep extends DataChannelPadep
{
	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		return packet.getPayload();
	}

	@Override
	public RTPPacket[] packetize(byte[] data, int clockRate)
	{
		try
		{
			ArrayList<RTPPacket> output = new ArrayList<RTPPacket>();

			RTPPacket packet = new RTPPacket(data);
			packet.setMarker(true);
			packet.setTimestamp(getNextTimestamp(clockRate));
			output.add(packet);

			return output.toArray(new RTPPacket[0]);
		}
		catch (Exception ex)
		{
			// Failures are logged and reported as a null return, so callers must check for null.
			Log.error("Could not packetize data frame.", ex);
			return null;
		}
	}
}

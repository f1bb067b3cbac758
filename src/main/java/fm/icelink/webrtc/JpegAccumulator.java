/*
 * Holds the JPEG fragments of the frame being assembled. The caller adds each fragment and copies
 * the fragments out with getPackets once the marker packet has arrived. It then resets, so the
 * next frame starts empty.
 */
package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * Collects the fragments of one JPEG frame in arrival order, until the RTP marker lets JpegPadep
 * join them.
 */
public class JpegAccumulator
{
	private ArrayList<JpegPacket> _packets = new ArrayList<JpegPacket>();

	public JpegAccumulator()
	{
	}

	/**
	 * Appends a fragment. No reordering is done (fragment offsets are not consulted), so fragments
	 * must arrive in sequence.
	 */
	public void add(JpegPacket packet)
	{
		_packets.add(packet);
	}

	/**
	 * Gets the fragments collected since the last reset, in arrival order.
	 */
	public JpegPacket[] getPackets()
	{
		// Returns a new array, so adding or resetting afterwards does not change what the caller
		// holds.
		return _packets.toArray(new JpegPacket[0]);
	}

	/**
	 * Discards the collected fragments, ready for the next frame.
	 */
	public void reset()
	{
		_packets.clear();
	}
}

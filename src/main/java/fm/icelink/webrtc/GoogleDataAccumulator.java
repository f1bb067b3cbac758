/*
 * Buffers the fragments of the data frame being assembled between calls. The caller adds each
 * fragment, reads the whole list once the frame is complete, and must reset before the next frame,
 * or the old fragments stay at the front.
 */
package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * Collects the fragments of one data frame in arrival order, until the end-of-partition fragment
 * lets GoogleDataPadep join them.
 */
public class GoogleDataAccumulator
{
	private ArrayList<GoogleDataPacket> _packets = new ArrayList<GoogleDataPacket>();

	public GoogleDataAccumulator()
	{
	}

	/**
	 * Appends a fragment. No reordering is done, so fragments must arrive in sequence.
	 */
	public void add(GoogleDataPacket packet)
	{
		_packets.add(packet);
	}

	/**
	 * Gets the fragments collected since the last reset, in arrival order.
	 */
	public GoogleDataPacket[] getPackets()
	{
		// Returns a new array, so adding or resetting afterwards does not change what the caller
		// holds.
		return _packets.toArray(new GoogleDataPacket[0]);
	}

	/**
	 * Discards the collected fragments, ready for the next frame.
	 */
	public void reset()
	{
		_packets.clear();
	}
}

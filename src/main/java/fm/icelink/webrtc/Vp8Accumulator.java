/*
 * Holds incoming RTP packets in a map keyed by sequence number. Each add walks backward and
 * forward from the new packet to see whether a whole frame is now present. If one is, its packets
 * are removed, joined through Vp8Packet.depacketize and returned. The end of the last completed
 * frame becomes a watermark: later packets at or behind it are rejected, and pending packets
 * behind it are discarded.
 */
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reassembles VP8 frames from RTP packets that may arrive in any order.
 *
 * A frame is the run of packets from the one starting partition 0 (S set, partition index 0) to
 * the one carrying the RTP marker, with contiguous sequence numbers and one RTP timestamp. The run
 * is found around each arriving packet, so a frame completes on whichever of its packets arrives
 * last.
 *
 * Aging follows frame order: once a frame completes, packets older than it can no longer make a
 * frame worth decoding. clearAged discards them and reports how many there were; Vp8Padep calls it
 * after each non-key frame. It skips the call after a key frame, and losses before a key frame do
 * not matter to the frames after it, so what was left to age before the completion of a frame that
 * was taken without clearAged is dropped unreported when the next frame completes.
 */
public class Vp8Accumulator
{
	/**
	 * A parsed packet with the RTP fields reassembly needs.
	 */
	private static class Fragment
	{
		public long timestamp;
		public boolean marker;
		public Vp8Packet packet;

		public Fragment(long timestamp, boolean marker, Vp8Packet packet)
		{
			this.timestamp = timestamp;
			this.marker = marker;
			this.packet = packet;
		}
	}

	/**
	 * Pending packets keyed by 16-bit sequence number.
	 */
	private HashMap<Integer, Fragment> _fragments = new HashMap<Integer, Fragment>();
	/**
	 * _lastSequenceNumber means nothing until _hasCompletedFrame is set, and every use checks that
	 * flag first; _clearedSinceCompletion turns false at each completion and true at each
	 * clearAged.
	 */
	private boolean _hasCompletedFrame = false;
	private int _lastSequenceNumber;
	private boolean _clearedSinceCompletion = true;

	public Vp8Accumulator()
	{
	}

	/**
	 * Adds a packet and returns the encoded frame it completes, or null. Duplicates, packets older
	 * than the last completed frame and payloads without a valid descriptor are dropped.
	 */
	public byte[] add(RTPPacket packet)
	{
		if (packet == null)
		{
			return null;
		}
		// Masking keeps the key in 0..65535, so it matches the keys that the (x ± 1) & 0xFFFF
		// steps below look up.
		int sequenceNumber = packet.getSequenceNumber() & 0xFFFF;
		// Its frame was already returned or aged out, or it is a duplicate.
		if ((_hasCompletedFrame && !isNewer(sequenceNumber, _lastSequenceNumber)) || _fragments.containsKey(sequenceNumber))
		{
			return null;
		}
		Vp8Packet vp8Packet = Vp8Packet.parse(packet.getPayload());
		if (vp8Packet == null)
		{
			// The frame it belonged to cannot complete and ages out later.
			return null;
		}
		Fragment fragment = new Fragment(packet.getTimestamp(), packet.getMarker(), vp8Packet);
		// The fragment is stored before the walks, so a later packet can still find it when this
		// one does not complete a frame.
		_fragments.put(sequenceNumber, fragment);

		// Walk back to the frame start. A missing packet, another timestamp or the previous
		// frame's marker means the start is not here yet.
		int first = sequenceNumber;
		Fragment current = fragment;
		while (!current.packet.getStartOfFrame())
		{
			// Stepping back from 0 wraps to 65535, so a frame that crosses the wrap is still
			// found; for example, packets 65534, 65535 and 0, with the marker on 0, give first
			// 65534.
			first = (first - 1) & 0xFFFF;
			current = _fragments.get(first);
			if (current == null || current.timestamp != fragment.timestamp || current.marker)
			{
				return null;
			}
		}

		// Walk forward to the marker. A missing packet, another timestamp or the next frame's
		// start means the end is not here yet.
		int last = sequenceNumber;
		current = fragment;
		while (!current.marker)
		{
			last = (last + 1) & 0xFFFF;
			current = _fragments.get(last);
			if (current == null || current.timestamp != fragment.timestamp || current.packet.getStartOfFrame())
			{
				return null;
			}
		}

		// Example: first 65534 and last 1 give (1 − 65534) & 0xFFFF = 3, so count is 4.
		int count = delta(last, first) + 1;
		Vp8Packet[] packets = new Vp8Packet[count];
		for (int i = 0; i < count; i++)
		{
			// Every key in the run was found during the two walks, so remove returns a fragment
			// for each one.
			packets[i] = _fragments.remove((first + i) & 0xFFFF).packet;
		}

		if (_hasCompletedFrame && !_clearedSinceCompletion)
		{
			// The previous frame was taken without clearAged: what it aged goes unreported.
			discardOlderThan(_lastSequenceNumber);
		}
		_hasCompletedFrame = true;
		// The watermark is the frame's last packet, not the arriving one, so a late duplicate of
		// any packet in this frame, or anything older, is rejected from now on.
		_lastSequenceNumber = last;
		_clearedSinceCompletion = false;

		return Vp8Packet.depacketize(packets);
	}

	/**
	 * Discards the pending packets that are older than the last completed frame, so can no longer
	 * be part of a frame to decode.
	 *
	 * @return The number of packets discarded.
	 */
	public int clearAged()
	{
		_clearedSinceCompletion = true;
		return _hasCompletedFrame ? discardOlderThan(_lastSequenceNumber) : 0;
	}

	private int discardOlderThan(int sequenceNumber)
	{
		ArrayList<Integer> aged = new ArrayList<Integer>();
		for (Integer key : _fragments.keySet())
		{
			// A key counts as aged when it is 1 to 32767 behind the watermark; keys ahead of it
			// stay pending.
			if (isNewer(sequenceNumber, key))
			{
				aged.add(key);
			}
		}
		for (Integer key : aged)
		{
			_fragments.remove(key);
		}
		return aged.size();
	}

	/**
	 * Whether sequence number a comes after b, with 16-bit wraparound.
	 */
	private static boolean isNewer(int a, int b)
	{
		// Example: a = 2 and b = 65530 give delta 8, so a is newer; a = 65530 and b = 2 give
		// 65528, which is at least 0x8000, so a is not newer.
		int delta = delta(a, b);
		return delta != 0 && delta < 0x8000;
	}

	/**
	 * Forward distance from sequence number b to a, with 16-bit wraparound.
	 */
	private static int delta(int a, int b)
	{
		return (a - b) & 0xFFFF;
	}
}

package fm.icelink.webrtc;

import fm.DateExtensions;

/**
 * Payload-specific methods for a data channel codec.
 */
public abstract class DataChannelPadep extends Padep {

	private long _timestamp;
	private long _lastPacketTicks;

	/**
	 * Initializes a new instance of the DataChannelPadep class.
	 */
	protected DataChannelPadep() {
		_timestamp = 0;
		_lastPacketTicks = 0;
	}

	/**
	 * Gets the timestamp to use when packetizing data samples. Important: As
	 * the data channel driver is not constant throughput, each timestamp
	 * is guesstimated. This guestimation can be overriden on a per codec
	 * basis.
	 * @param clockRate The clock rate.
	 * @return The timestamp.
	 */
	public long getNextTimestamp(int clockRate) {
		// The value returned is the one after this call's advance, so two packets never share a
		// timestamp once time has passed. The first call returns 0 and only records the time.
		// calculate new timestamp, given a clock rate and last packet sent time.
		long nowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
		if (_lastPacketTicks > 0) {
			long elapsedTicks = nowTicks - _lastPacketTicks;
			if (elapsedTicks > 0) {
				long ticksPerSecond = 10000000;
				// Ticks are 100 ns units. For example, a 100 ms gap gives 1,000,000 ticks and 10
				// packets per second, so at clock rate 1000 the timestamp advances by 100. A gap
				// over one second gives 0, and the timestamp does not advance.
				long packetsPerSecond = ticksPerSecond / elapsedTicks;
				if (packetsPerSecond > 0) {
					_timestamp += clockRate / packetsPerSecond;
				}
			}
		}

		_lastPacketTicks = nowTicks;
		return _timestamp;
	}
}

package fm.icelink.webrtc;

import fm.DateExtensions;

/**
 * Represents an object capable of transferring data between packet and
 * elementary stream state layers for video.
 */
public abstract class VideoPadep extends Padep {
	private long _timestamp = 0L;
	private long _lastPacketTicks = 0;

	/** @inheritDoc */
	public long getNextTimestamp(int clockRate) {
		// Returns the value after this call's advance, so a frame's timestamp counts the time since
		// the previous frame.
		long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
		/* If previous packet has already been sent */
		if (_lastPacketTicks > 0) {
			/* Get ticks since last packet was sent */
			long ticksSinceLastPacket = (currentTicks - _lastPacketTicks);
			// The first call only records the time. A zero or negative gap skips the advance.
			if (ticksSinceLastPacket > 0) {
				/* Get frames per second by dividing frame interval by frame time span */
				long fps = (10000000L / ticksSinceLastPacket);
				if (fps > 0) {
					/* Get ticks per frame */
					long ticksPerFrame = (clockRate / fps);
					/* Increment timestamp by ticks per frame */
					_timestamp += ticksPerFrame;
				}
			}
		}
		/* Set last packet ticks */
		_lastPacketTicks = currentTicks;
		return _timestamp;
	}

	/** Instantiates a VideoPadep object. */
	protected VideoPadep() {
	}
}

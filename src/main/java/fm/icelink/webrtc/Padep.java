/*
 * Declares both directions between RTP and elementary streams: packetize splits an encoded frame
 * into packets, depacketize returns data only once a frame is complete, and getNextTimestamp
 * supplies the next frame's timestamp at a given clock rate.
 */
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Represents an object capable of transferring data between packet and
 * elementary stream state layers.
 */
public abstract class Padep
{
    /**
     * Protected, so only subclasses create instances.
     */
    protected Padep()
    {
    }

    /**
     * Gets the payload of an RTP packet, or null while a frame is incomplete.
     */
    public abstract byte[] depacketize(RTPPacket packet);

    /**
     * Splits an encoded frame into RTP packets.
     */
    public abstract RTPPacket[] packetize(byte[] data, int clockRate);

    /**
     * Gets the timestamp to use for the next packetized frame.
     */
    public abstract long getNextTimestamp(int clockRate);
}

package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.LockedRandomizer;
import fm.Randomizer;
import fm.icelink.RTPPacket;

public class RenderProvider extends Dynamic
{
    /**
     * Renumbers and reorders RTP packets.
     */
    protected void randomizePackets(RTPPacket[] packets)
    {
        // Update sequence number.
        for (RTPPacket packet : packets)
        {
            packet.setSequenceNumber(_rtpSequenceNumber);
            _rtpSequenceNumber++;
            // RTP sequence numbers are 16 bits, so 65535 is followed by 0.
            if (_rtpSequenceNumber == 65536)
            {
                _rtpSequenceNumber = 0;
            }
        }

        // Randomize packet order.
        for (int i = ArrayExtensions.getLength(packets) - 1; i > 0; i--)
        {
            // Swaps position i with a random position in 0..i, giving a uniform shuffle.
            int n = _rtpRandomizer.next(i + 1);
            RTPPacket temp = packets[i];
            packets[i] = packets[n];
            packets[n] = temp;
        }
    }

    private Randomizer _rtpRandomizer;

    public RenderProvider()
    {
        _rtpRandomizer = new Randomizer();
        // Starts at a random value offset by 512. The counter persists, so later frames continue
        // the numbering.
        _rtpSequenceNumber = LockedRandomizer.next(64512) + 512;
    }

    // The next RTP sequence number.
    private int _rtpSequenceNumber;

    /**
     * Determines whether to drop a packet.
     * @param dropPacketProbability The drop packet probability.
     * @return true if the packet should be dropped, otherwise false.
     */
    protected boolean shouldDropPacket(int dropPacketProbability)
    {
        int next = _rtpRandomizer.next(0, 100);
        // With next in 0..99, a probability of 30 drops about 30% of packets, and 0 never drops.
        return dropPacketProbability > next;
    }
}

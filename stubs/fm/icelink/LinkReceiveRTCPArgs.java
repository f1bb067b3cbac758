// Stand-in for the maker's core library (package fm.icelink): arguments of Link's ReceiveRTCP event.
package fm.icelink;

public class LinkReceiveRTCPArgs {
    private final Stream _stream;
    private final RTCPPacket[] _packets;

    LinkReceiveRTCPArgs(Stream stream, RTCPPacket[] packets) {
        _stream = stream;
        _packets = packets;
    }

    /** The receiving side's negotiated stream. */
    public Stream getStream() {
        return _stream;
    }

    public RTCPPacket[] getPackets() {
        return _packets;
    }
}
